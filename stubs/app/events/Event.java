// Stand-in for datatransport's event type (invented name).
package app.events;

public class Event {
}
