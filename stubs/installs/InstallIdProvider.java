// Stand-in for Firebase's installation-id provider type (only passed to SoundPlayer's constructor; InstallIdService
// implements it).
package installs;

public interface InstallIdProvider {
}
