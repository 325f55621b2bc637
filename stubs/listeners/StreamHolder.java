// Stand-in for an event-stream handler (invented name): the active sink LazyProvider kind 1 cancels and clears.
package listeners;

public class StreamHolder {
    /** The current events.ActiveSink, or null. */
    public Object activeSink;
}
