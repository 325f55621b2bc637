/*
 * Either withdraws or posts the wake-hit notification for the wake service, both under id 9302.
 * mode 0 cancels that notification and sends resume to the service's session channel. Any other mode
 * posts a full-screen, auto-cancelling notification on the wake_hit channel that opens the intent
 * from WidgetUtils.buildAssistPendingIntent. Both branches do nothing while
 * AssistActivity.isRunning is true.
 */
package app.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import press.newpoint.jarvis.jarvis_app.AssistActivity;
import press.newpoint.jarvis.jarvis_app.TodayWidget;
import press.newpoint.jarvis.jarvis_app.WakeService;

public final class WakeNotificationTask implements Runnable {
    public final int mode;
    public final WakeService service;

    public WakeNotificationTask(WakeService wakeService, int mode) {
        this.mode = mode;
        this.service = wakeService;
    }

    @Override
    public final void run() {
        String title;
        int mode = this.mode;
        if (mode == 0) {
            WakeService wakeService = this.service;
            boolean active = WakeService.active;
            // While the assist screen is running, the notification is left as it is and no resume
            // event is sent.
            if (AssistActivity.isRunning) {
                return;
            }
            wakeService.getSystemService(NotificationManager.class).cancel(9302);
            MethodChannel callback = wakeService.session;
            if (callback != null) {
                callback.invokeMethod("resume", null, null);
                return;
            }
            return;
        }
        Context context = this.service;
        boolean active = WakeService.active;
        if (AssistActivity.isRunning) {
            return;
        }
        PendingIntent buildAssistPendingIntent = WidgetUtils.buildAssistPendingIntent(context, true);
        Notification.Builder smallIcon = NotificationFactory.createWakeHitBuilder(context).setSmallIcon(2131165310);
        List list = TodayWidget.WIDGET_KEYS;
        // The title comes from widget preferences under txt_tile_listen. A null or empty value
        // falls back to the built-in title.
        String string = WidgetUtils.getWidgetPrefs(context).getString("txt_" + "tile_listen", null);
        if (string != null) {
            if (string.length() <= 0) {
                string = null;
            }
            if (string == null) {
                string = "Сказать PlanMe";
            }
            title = string;
        } else {
            title = "Сказать PlanMe";
        }
        // The full-screen intent and the content intent are the same PendingIntent.
        // withAutoTimeout removes the notification after 15 seconds, and because it shares id 9302
        // a later mode-0 run also cancels it.
        Notification withAutoTimeout = NotificationFactory.withAutoTimeout(smallIcon.setContentTitle(title).setContentIntent(buildAssistPendingIntent).setFullScreenIntent(buildAssistPendingIntent, true).setAutoCancel(true)).build();
        context.getSystemService(NotificationManager.class).notify(9302, withAutoTimeout);
    }
}
