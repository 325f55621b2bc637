// Stand-in for datatransport's registry of transport backends: passed on by SoundPlayer.get, and looked up by name in
// BackgroundTask's event-scheduling branch.
package backends;

import app.transport.TransportFactory;

public interface BackendSet {
    /** The backend registered under the name, or null. */
    TransportFactory get(String name);
}
