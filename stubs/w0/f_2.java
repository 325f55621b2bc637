// Stand-in for datatransport's store function that records the next upload time of a transport context.
package w0;

public final class f_2 implements g_2 {
    public final long a;
    public final contexts.EventContext b;

    public f_2(long a, contexts.EventContext b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public Object apply(Object obj) {
        throw new UnsupportedOperationException("stand-in");
    }
}
