package app.background;

import android.content.Context;

/**
 * Sends the pending wake action to the app's server off the main thread; when that fails, the
 * wake-sync job is scheduled to retry it later.
 */
public final class WakeActionFlush implements Runnable {
    public final Context context;

    public WakeActionFlush(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        if (!WidgetUtils.sendPendingActions(this.context)) {
            WidgetUtils.scheduleWakeSync(this.context);
        }
    }
}
