// Stand-in for datatransport's dropped-event counts of one log source (LogSourceMetrics).
package metrics;

import java.util.List;

public class LogSourceMetrics {
    public final String logSource;
    public final List logEventDroppedList;

    public LogSourceMetrics(String logSource, List logEventDroppedList) {
        this.logSource = logSource;
        this.logEventDroppedList = logEventDroppedList;
    }
}
