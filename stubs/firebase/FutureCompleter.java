// Stand-in for the completer of Firebase's DelegatingScheduledFuture (obfuscated in the build): the members
// JobTask kind 12 uses.
package firebase;

public abstract class FutureCompleter {
    /** The DelegatingScheduledFuture the completer completes. */
    public Object future;

    /** Fails the future with the given exception. */
    public abstract void setException(Throwable e);
}
