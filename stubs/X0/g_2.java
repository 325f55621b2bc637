// Stand-in for Firebase's app instance (obfuscated name): lookup by name and delete, as JobTask kind 13 calls them.
package X0;

public abstract class g_2 {
    public static g_2 e(String name) {
        throw new UnsupportedOperationException("stand-in");
    }

    public abstract void b();
}
