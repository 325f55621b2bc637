// Stand-in for datatransport's mapping of priorities to stored numbers.
package z0;

public final class a_2 {
    public static int a(m0.d_2 priority) {
        throw new UnsupportedOperationException("stand-in");
    }
}
