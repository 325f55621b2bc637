// Stand-in for datatransport's task that reschedules uploads for stored contexts: the fields PluginTaskHandler reads.
package scheduling;

public class RescheduleTask {
    public Object store;
    public UploadScheduler scheduler;
}
