// Stand-in for a datatransport payload encoding (Encoding: its name).
package transport;

public class Encoding {
    public final String name;

    public Encoding(String name) {
        this.name = name;
    }
}
