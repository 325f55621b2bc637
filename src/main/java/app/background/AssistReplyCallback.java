package app.background;

import android.app.KeyguardManager;

import app.alarm.ReplyTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import press.newpoint.jarvis.jarvis_app.AssistActivity;

/** The open assist screen's reply callback: hands (cid, text) to the screen on its UI thread. */
public final class AssistReplyCallback implements Function2<String, String, Unit> {
    public final AssistActivity activity;

    public AssistReplyCallback(AssistActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(String cid, String text) {
        boolean locked = activity.getSystemService(KeyguardManager.class).isKeyguardLocked();
        activity.runOnUiThread(new ReplyTask(activity, cid, text, locked));
        return Unit.INSTANCE;
    }
}
