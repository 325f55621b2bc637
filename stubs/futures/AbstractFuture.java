// Stand-in for AndroidX's AbstractFuture (androidx.concurrent.futures): the null marker, the value setter and
// the completion step that JobTask kind 12 calls.
package futures;

public abstract class AbstractFuture {
    /** Stored in place of a null value. */
    public static final Object NULL = new Object();

    /** Sets a future's value when it still holds the expected one. */
    public static final AtomicHelper ATOMIC_HELPER = (future, expect, update) -> {
        throw new UnsupportedOperationException("stand-in");
    };

    /** Runs the listeners of a completed future. */
    public static void complete(AbstractFuture future) {
        throw new UnsupportedOperationException("stand-in");
    }

    public interface AtomicHelper {
        boolean casValue(AbstractFuture future, Object expect, Object update);
    }
}
