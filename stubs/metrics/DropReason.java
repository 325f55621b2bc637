// Stand-in for datatransport's reasons for dropping events (LogEventDropped.Reason): the ones MethodDispatcher and PluginTaskHandler name.
package metrics;

public enum DropReason {
    REASON_UNKNOWN,
    MESSAGE_TOO_OLD,
    CACHE_FULL,
    PAYLOAD_TOO_BIG,
    MAX_RETRIES_REACHED,
    INVALID_PAYLOD,
    SERVER_ERROR
}
