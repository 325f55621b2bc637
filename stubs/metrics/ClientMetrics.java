// Stand-in for datatransport's metrics report (ClientMetrics: time window, dropped-event counts, storage, app namespace) and its builder.
package metrics;

import java.util.List;

public class ClientMetrics {
    public final TimeWindow window;
    public final List logSourceMetricsList;
    public final GlobalMetrics globalMetrics;
    public final String appNamespace;

    public ClientMetrics(TimeWindow window, List logSourceMetricsList, GlobalMetrics globalMetrics, String appNamespace) {
        this.window = window;
        this.logSourceMetricsList = logSourceMetricsList;
        this.globalMetrics = globalMetrics;
        this.appNamespace = appNamespace;
    }

    /** The report's builder: the fields MethodDispatcher.apply fills. */
    public static class Builder {
        public Object appNamespace;
        public Object window;
        public Object logSourceMetricsList;
        public Object globalMetrics;
    }
}
