/*
 * Carries one reply to the Flutter side by calling "reply" with a three-entry map of cid, text and
 * the locked flag, passing no result handler.
 */
package app.alarm;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import press.newpoint.jarvis.jarvis_app.AssistActivity;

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
        // The channel is read once into a local, so the null check and the call use the same
        // reference even if the field changes in between. With no channel the reply is dropped.
        final MethodChannel channel = activity.assistChannel;
        if (channel == null) {
            return;
        }
        channel.invokeMethod(
                "reply",
                MapsKt.mapOf(new Pair[] {
                        new Pair("cid", cid),
                        new Pair("text", text),
                        new Pair("locked", Boolean.valueOf(locked))
                }),
                null
        );
    }
}
