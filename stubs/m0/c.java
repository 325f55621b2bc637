// Stand-in for a datatransport payload encoding (its name).
package m0;

public class c {
    public final String a;

    public c(String a) {
        this.a = a;
    }
}
