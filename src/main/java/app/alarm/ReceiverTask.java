/*
 * Runs a broadcast receiver's follow-up work and then finishes its PendingResult. Kind 0 syncs the
 * time zone through FocusController, and any other kind sends pending actions. In each case a
 * false result schedules the wake-sync job. result.finish sits in finally, so the broadcast is
 * released even when the work throws.
 */
package app.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;

import app.background.FocusController;
import app.background.WidgetUtils;

import kotlin.jvm.internal.Intrinsics;

public final class ReceiverTask implements Runnable {
    public final int kind;
    public final BroadcastReceiver.PendingResult pendingResult;
    public final Context context;

    public ReceiverTask(Context context, BroadcastReceiver.PendingResult result, int kind) {
        this.kind = kind;
        this.context = context;
        this.pendingResult = result;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        BroadcastReceiver.PendingResult result = this.pendingResult;
        Context context = this.context;
        switch (kind) {
            case 0:
                try {
                    FocusController controller = FocusController.INSTANCE;
                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // The application context is passed because it outlives the broadcast. A false
                    // return from syncTimeZone falls back to the scheduled wake sync.
                    if (!controller.syncTimeZone(applicationContext)) {
                        WidgetUtils.scheduleWakeSync(context);
                    }
                } finally {
                    result.finish();
                }

                break;
            default:

                // Flush the pending protocol action.
                try {

                    if (!WidgetUtils.sendPendingActions(context)) {
                        // The action could not be flushed: schedule the wake-sync job.
                        WidgetUtils.scheduleWakeSync(context);
                    }
                } finally {
                    result.finish();
                }

                break;
        }
    }
}
