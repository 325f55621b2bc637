// Stand-in for datatransport's transport context (invented name): the transport name BackgroundTask reads.
package app.events;

public class EventContext {
    public String transportName;
}
