package app.alarm;

import android.app.KeyguardManager;

import press.newpoint.jarvis.jarvis_app.AssistActivity;
import recorder.LazyProvider;

/** Runs the pending assist work once the keyguard is dismissed, or closes the activity if dismissal fails. */
public final class AssistDismissCallback extends KeyguardManager.KeyguardDismissCallback {
    public final AssistActivity activity;
    public final LazyProvider callback;

    public AssistDismissCallback(AssistActivity activity, LazyProvider callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onDismissSucceeded() {
        // keepAlive is cleared on every outcome, so the activity never stays marked as
        // awaiting dismissal.
        activity.keepAlive = false;
        callback.invoke();
    }

    @Override
    public final void onDismissCancelled() {
        activity.keepAlive = false;
        // Cancel and error both finish and remove the task, and the pending callback never runs.
        activity.finishAndRemoveTask();
    }

    @Override
    public final void onDismissError() {
        activity.keepAlive = false;
        activity.finishAndRemoveTask();
    }
}
