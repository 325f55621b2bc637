// Stand-in for datatransport's uploader (Uploader): the fields MethodDispatcher.execute reads.
package scheduling;

import persistence.EventStore;

public class Uploader {
    public Object eventStore;
    public EventStore.Clock clock;
}
