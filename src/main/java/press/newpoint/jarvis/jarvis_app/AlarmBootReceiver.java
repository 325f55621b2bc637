/*
 * Receives system broadcasts and reschedules the next alarm for each one. After a time or timezone
 * change, it also refreshes the lock-screen widget. A timezone change additionally hands work to
 * ReceiverTask on a new thread, holding the broadcast open through goAsync.
 */
package press.newpoint.jarvis.jarvis_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alarm.ReceiverTask;
import app.background.FocusController;
import app.background.WidgetUtils;

import kotlin.jvm.internal.Intrinsics;

public final class AlarmBootReceiver extends BroadcastReceiver {
    public static final int DEFAULT_ID = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Runs first for every action, so a reboot or clock change recomputes the pending alarm
        // before any other step.
        FocusController.INSTANCE.scheduleNextAlarm(context);
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.TIMEZONE_CHANGED") || Intrinsics.areEqual(intent.getAction(), "android.intent.action.TIME_SET")) {
            WidgetUtils.updateLockScreen(context);
        }
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.TIMEZONE_CHANGED")) {
            // goAsync keeps the broadcast alive while ReceiverTask works on its own thread; the
            // PendingResult has to be finished when that work ends.
            PendingResult result = goAsync();
            new Thread(new ReceiverTask(context, result, 0)).start();
        }
    }
}
