package press.newpoint.jarvis.jarvis_app;

import app.background.WidgetUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the evening alarms that older versions set; WidgetUtils.updateLockScreen cancels them.
 * One that still fires refreshes the lock-screen card.
 */
public final class EveningReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WidgetUtils.updateLockScreen(context);
    }
}
