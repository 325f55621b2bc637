// Stand-in for datatransport's global metrics (GlobalMetrics: the storage metrics).
package metrics;

public class GlobalMetrics {
    public final StorageMetrics storageMetrics;

    public GlobalMetrics(StorageMetrics storageMetrics) {
        this.storageMetrics = storageMetrics;
    }
}
