// Stand-in for the Google Play services API client settings: only the default.
package apicommon;

public class ClientSettings {
    public static final ClientSettings DEFAULT = new ClientSettings();
}
