// Stand-in for datatransport's upload work scheduler (only passed on by SoundPlayer.get).
package scheduling;

public interface UploadScheduler {
}
