// Stand-in for datatransport's guarded (transactional) work callback that MethodDispatcher.b implements.
package x0;

public interface b_2 {
    Object b();
}
