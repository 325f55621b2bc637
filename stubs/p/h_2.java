// Stand-in for a library's abstract future (obfuscated name): the null marker, the value setter and the
// completion step that JobTask kind 12 calls.
package p;

public abstract class h_2 {
    /** Stored in place of a null value. */
    public static final Object o = new Object();

    /** Sets a future's value when it still holds the expected one. */
    public static final Helper n = (future, expect, update) -> {
        throw new UnsupportedOperationException("stand-in");
    };

    /** Runs the listeners of a completed future. */
    public static void c(h_2 future) {
        throw new UnsupportedOperationException("stand-in");
    }

    public interface Helper {
        boolean f(h_2 future, Object expect, Object update);
    }
}
