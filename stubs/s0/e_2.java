// Stand-in for datatransport's dropped-event counts of one log source.
package s0;

import java.util.List;

public class e_2 {
    public static int c;

    public final String a;
    public final List b;

    public e_2(String a, List b) {
        this.a = a;
        this.b = b;
    }
}
