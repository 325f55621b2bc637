// Stand-in for datatransport's count of events dropped for one reason.
package s0;

public class d_2 {
    public final long a;
    public final metrics.DropReason b;

    public d_2(long a, metrics.DropReason b) {
        this.a = a;
        this.b = b;
    }
}
