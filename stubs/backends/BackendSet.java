// Stand-in for datatransport's registry of transport backends (only passed on by SoundPlayer.get).
package backends;

public interface BackendSet {
}
