/*
 * Handles taps on protocol notification buttons by reading the protocol name and chosen act, with
 * goAsync keeping the broadcast open for background work. Wake choices are recorded at once and
 * then handed to ReceiverTask; every other protocol goes to ProtocolTask.
 */
package press.newpoint.jarvis.jarvis_app;

import app.alarm.ReceiverTask;
import app.background.WidgetUtils;
import app.dispatch.ProtocolTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ProtocolActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String name = intent.getStringExtra("name");
        String act = intent.getStringExtra("act");
        if (name == null || act == null) { return; }
        BroadcastReceiver.PendingResult result = goAsync();
        Context app = ctx.getApplicationContext();
        if ("wake".equals(name)) {
            // Any act other than snooze is recorded as up, with time 0; snooze stores now plus
            // 600000 ms, ten minutes ahead.
            boolean snooze = "snooze".equals(act);
            WidgetUtils.recordWakeAction(app, snooze ? "snooze" : "up",
                    snooze ? System.currentTimeMillis() + 600000L : 0, true);
            new Thread(new ReceiverTask(app, result, 1)).start();
            return;
        }
        new Thread(new ProtocolTask(app, name, act, result, 1)).start();
    }
}
