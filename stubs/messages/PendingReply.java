// Stand-in for a pending reply holder (invented name): the reply LazyProvider kind 6 completes.
package messages;

public class PendingReply {
    /** The channels.ReplyHandler. */
    public Object reply;
}
