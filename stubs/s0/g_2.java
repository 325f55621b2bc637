// Stand-in for datatransport's metrics time window (start and end millis).
package s0;

public class g_2 {
    public final long a;
    public final long b;

    public g_2(long a, long b) {
        this.a = a;
        this.b = b;
    }
}
