// Stand-in for a disposable library object (invented name), as DispatchRunnable's default branch disposes it.
package cleanup;

public interface Disposer {
    void dispose();
}
