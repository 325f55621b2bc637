// Stand-in for Firebase components' instance provider, as SoundPlayer.get reads it.
package inject;

public interface InstanceSource {
    Object get();
}
