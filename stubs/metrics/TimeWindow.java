// Stand-in for datatransport's metrics time window (TimeWindow: start and end millis).
package metrics;

public class TimeWindow {
    public final long startMs;
    public final long endMs;

    public TimeWindow(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
