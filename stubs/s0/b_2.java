// Stand-in for datatransport's global metrics (the storage metrics).
package s0;

public class b_2 {
    public final f_2 a;

    public b_2(f_2 a) {
        this.a = a;
    }
}
