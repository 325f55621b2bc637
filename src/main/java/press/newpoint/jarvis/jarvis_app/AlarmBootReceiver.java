package press.newpoint.jarvis.jarvis_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.background.ActionRunner;
import app.background.FocusController;
import app.background.WidgetUtils;

import w2.i_2;

public final class AlarmBootReceiver extends BroadcastReceiver {
    public static final int DEFAULT_ID = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        i_2.e(context, "ctx");
        i_2.e(intent, "intent");
        // Every broadcast this receiver gets reschedules the next alarm.
        FocusController.alarmInstance.scheduleNextAlarm(context);
        if (i_2.a(intent.getAction(), "android.intent.action.TIMEZONE_CHANGED") || i_2.a(intent.getAction(), "android.intent.action.TIME_SET")) {
            WidgetUtils.updateLockScreen(context);
        }
        if (i_2.a(intent.getAction(), "android.intent.action.TIMEZONE_CHANGED")) {
            // goAsync keeps the broadcast alive while ActionRunner works on its own thread; the
            // PendingResult has to be finished when that work ends.
            PendingResult result = goAsync();
            new Thread(new ActionRunner(context, result, 0)).start();
        }
    }
}
