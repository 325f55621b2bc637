// Stand-in for datatransport's event store settings (EventStoreConfig); the default settings (DEFAULT) are not set by the stand-in.
package persistence;

public class EventStoreConfig {
    public static EventStoreConfig DEFAULT;

    public long maxStorageSizeInBytes;
    public int maxBlobByteSizePerRow;
    public long cleanUpAgeMillis;
}
