// Stand-in for datatransport's event store (only passed on by SoundPlayer.get).
package events;

public interface EventQueue {
}
