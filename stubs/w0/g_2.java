// Stand-in for datatransport's store function (run on a database or cursor) that MethodDispatcher.apply implements.
package w0;

public interface g_2 {
    Object apply(Object obj);
}
