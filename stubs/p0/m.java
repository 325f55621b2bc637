// Stand-in for a datatransport encoded payload (encoding and bytes).
package p0;

public class m {
    public final m0.c a;
    public final byte[] b;

    public m(m0.c a, byte[] b) {
        this.a = a;
        this.b = b;
    }
}
