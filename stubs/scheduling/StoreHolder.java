// Stand-in for a datatransport object holding the event store: the field PluginTaskHandler reads.
package scheduling;

public class StoreHolder {
    public Object store;
}
