// Stand-in for datatransport's store synchronization guard (SynchronizationGuard): the type of the guard fields;
// the store, persistence.EventStore, implements it.
package guards;

public interface SyncGuard {
}
