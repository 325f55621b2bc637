package app.alarm;

import collections.MapBuilder;
import methodchannel.ChannelClient;
import press.newpoint.jarvis.jarvis_app.AssistActivity;
import tuples.KeyValuePair;

/** Sends a reply over the assist activity's channel, if it has one. */
public final class ReplyTask implements Runnable {
    public final AssistActivity activity;
    public final String cid;
    public final String text;
    public final boolean locked;

    public ReplyTask(AssistActivity activity, String cid, String text, boolean locked) {
        this.activity = activity;
        this.cid = cid;
        this.text = text;
        this.locked = locked;
    }

    @Override
    public final void run() {
        final ChannelClient channel = activity.channel;
        // Without a channel the reply is dropped; nothing is queued or retried.
        if (channel == null) {
            return;
        }
        // The keys cid, text and locked must match what the handler for reply reads.
        channel.invoke(
                "reply",
                MapBuilder.build(new KeyValuePair[] {
                        new KeyValuePair("cid", cid),
                        new KeyValuePair("text", text),
                        new KeyValuePair("locked", Boolean.valueOf(locked))
                }),
                null
        );
    }
}
