// Stand-in for datatransport's guarded (transactional) work callback under its other name, which app.executors.WorkExecutor takes: see guards.GuardedWork.
package x0;

public interface b_2 extends guards.GuardedWork {
}
