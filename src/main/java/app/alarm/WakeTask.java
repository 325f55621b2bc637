/*
 * Runs one of two notification actions for WakeService, chosen by mode. Mode 0 removes the wake
 * notification and asks the service's session channel to resume. Any other mode posts a
 * full-screen notification on the "wake_hit" channel that opens the assist screen. Both do nothing
 * while AssistActivity is visible. Both use id 9302, so the cancel removes exactly what the other
 * mode posted.
 */
package app.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import app.background.NotificationFactory;
import app.background.WidgetUtils;
import io.flutter.plugin.common.MethodChannel;
import press.newpoint.jarvis.jarvis_app.AssistActivity;
import press.newpoint.jarvis.jarvis_app.R;
import press.newpoint.jarvis.jarvis_app.WakeService;

public final class WakeTask implements Runnable {
    public final int mode;
    public final WakeService wakeService;

    public WakeTask(WakeService context, int mode) {
        this.mode = mode;
        this.wakeService = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Dismiss the wake notification and resume listening
                WakeService service = this.wakeService;
                if (AssistActivity.isRunning) return;
                NotificationManager nm = (NotificationManager) service.getSystemService(NotificationManager.class);
                nm.cancel(9302);
                MethodChannel session = service.session;
                if (session != null) {
                    // resume is sent with no arguments and no reply callback.
                    session.invokeMethod("resume", null, null);
                }
                return;
            default:
                // Post the full-screen wake notification
                Context context = this.wakeService;
                if (AssistActivity.isRunning) return;
                // The same pending intent serves as both the tap action and the full-screen
                // intent.
                PendingIntent pending = WidgetUtils.buildAssistPendingIntent(context, true);
                Notification.Builder builder = NotificationFactory.createWakeHitBuilder(context)
                        .setSmallIcon(R.drawable.ic_notify_wake_hit);
                // The title comes from preferences under "txt_tile_listen"; a missing or empty
                // value falls back to the built-in title below.
                String title = WidgetUtils.getWidgetPrefs(context).getString("txt_".concat("tile_listen"), null);
                if (title == null || title.length() == 0) {
                    title = "\u0421\u043a\u0430\u0437\u0430\u0442\u044c Yalmi";
                }
                Notification notif;
                // Auto-cancel removes the notification when it is tapped, and setTimeout removes
                // it after 15 seconds otherwise.
                notif = NotificationFactory.withAutoTimeout(builder
                        .setContentTitle(title)
                        .setContentIntent(pending)
                        .setFullScreenIntent(pending, true)
                        .setAutoCancel(true)).build();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(notif, "build(...)");
                NotificationManager nm2 = (NotificationManager) context.getSystemService(NotificationManager.class);
                nm2.notify(9302, notif);
                return;
        }
    }
}
