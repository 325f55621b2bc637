// Stand-in for datatransport's uploader (Uploader): the fields MethodDispatcher.execute and PluginTaskHandler's
// type 16 read.
package scheduling;

import persistence.EventStore;

public class Uploader {
    public Object eventStore;
    public EventStore.Clock clock;
    /** The client health metrics store (a persistence.EventStore). */
    public Object store;
}
