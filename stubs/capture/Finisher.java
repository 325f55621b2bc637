// Stand-in for a library object (invented name) that LazyProvider's default branch finishes.
package capture;

public interface Finisher {
    void finish();
}
