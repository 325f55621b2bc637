// Stand-in for a lazily created value, as SoundPlayer.get reads it.
package lazyinit;

public interface LazySource {
    Object get();
}
