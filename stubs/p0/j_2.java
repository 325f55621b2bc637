// Stand-in for datatransport's transport context (backend name, extras, priority).
package p0;

public class j_2 {
    public String a;
    public byte[] b;
    public m0.d_2 c;
}
