// Stand-in for datatransport's event store settings; the default settings (f) are not set by the stand-in.
package w0;

public class a_2 {
    public static a_2 f;

    public long a;
    public int e;
}
