// Stand-in for datatransport's reasons for dropping events: only the one PluginTaskHandler names.
package metrics;

public enum DropReason {
    MESSAGE_TOO_OLD
}
