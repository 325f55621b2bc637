// Stand-in for the marker type of DispatchRunnable's (Map.Entry, EntryMarker) constructor (invented name).
package registry;

public final class EntryMarker {
}
