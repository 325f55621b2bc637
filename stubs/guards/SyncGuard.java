// Stand-in for datatransport's store synchronization guard (only passed on by SoundPlayer.get).
package guards;

public interface SyncGuard {
}
