/*
 * Static one-line wrappers around Android notification, job, service, StrictMode and widget calls
 * that all need API level 26 or later, so callers use them only behind an SDK check, as
 * UpdateInstaller.showUpdateNotification does. Channels and builders are paired by their string
 * id: a builder made with "updates", "wake" or "wake_hit" only shows its notifications once the
 * channel with the same id exists, created through the matching create...Channel method and
 * NotificationManager.
 */
package app.background;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.role.RoleManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.ServiceInfo;
import android.os.StrictMode;
import android.util.SizeF;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.Map;

import press.newpoint.jarvis.jarvis_app.R;
import press.newpoint.jarvis.jarvis_app.SettingsPush;
import press.newpoint.jarvis.jarvis_app.WakeService;

public abstract class NotificationFactory {

    public static Notification.Builder createUpdatesBuilder(Context ctx) {
        return new Notification.Builder(ctx, "updates");
    }

    /**
     * Low importance keeps notifications on this channel from making sound, unlike the
     * high-importance wake_hit channel below.
     */
    public static NotificationChannel createWakeChannel(String name) {
        return new NotificationChannel("wake", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder createWakeHitBuilder(Context ctx) {
        return new Notification.Builder(ctx, "wake_hit");
    }

    public static NotificationChannel createWakeHitChannel(String name) {
        // High importance allows heads-up display, which the full-screen notification
        // WakeNotificationTask posts on this channel needs.
        return new NotificationChannel("wake_hit", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static Notification.Builder withAutoTimeout(Notification.Builder builder) {
        // 15000 ms, so the system removes the posted notification after 15 seconds if it is still
        // showing.
        return builder.setTimeoutAfter(15000L);
    }

    public static Notification.Builder createJarvisBuilder(Context ctx) {
        return new Notification.Builder(ctx, "jarvis");
    }

    public static Notification.Builder createJarvisBuilderFromSettings(SettingsPush ctx) {
        return new Notification.Builder(ctx, "jarvis");
    }

    public static Notification.Builder createWakeBuilder(WakeService ctx) {
        return new Notification.Builder(ctx, "wake");
    }

    public static NotificationChannel createUpdatesChannel(String name) {
        return new NotificationChannel("updates", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static JobWorkItem createJobWorkItem(Intent intent) {
        return new JobWorkItem(intent);
    }

    public static void enqueueJobWorkItem(JobScheduler scheduler, JobInfo jobInfo, JobWorkItem work) {
        scheduler.enqueue(jobInfo, work);
    }

    public static void startForegroundServiceCompat(Context ctx, Intent intent) {
        ctx.startForegroundService(intent);
    }

    public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }

    public static boolean requestPinWidget(AppWidgetManager mgr, ComponentName provider) {
        // Passes null extras and a null success callback. The result only says whether the
        // launcher accepted the pin request, not that a widget was actually placed.
        return mgr.requestPinAppWidget(provider, null, null);
    }

    /** High importance: the alarm's full-screen notification rings on this channel. */
    public static NotificationChannel createAlarmChannel(String name) {
        return new NotificationChannel("alarm", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static Notification.Builder createAlarmBuilder(Context ctx) {
        return new Notification.Builder(ctx, "alarm");
    }

    public static NotificationChannel createJarvisChannel(String name) {
        return new NotificationChannel("jarvis", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createQuietChannel(String name) {
        return new NotificationChannel("quiet", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createLockChannel(String name) {
        return new NotificationChannel("lock", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder createLockBuilder(Context ctx) {
        return new Notification.Builder(ctx, "lock");
    }

    /**
     * API 29: starts the foreground with the types the manifest declares for the service; the
     * manifest declares none for WakeService (Debian's aapt cannot name the microphone type).
     */
    public static void startForegroundMicrophone(Service service, int id, Notification n) {
        service.startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
    }

    public static boolean isAssistantRoleHeld(RoleManager rm) {
        return rm.isRoleHeld(RoleManager.ROLE_ASSISTANT);
    }

    /** API 29: the usage-stats app op for the package, without throwing. */
    public static int unsafeCheckOp(AppOpsManager ops, int uid, String pkg) {
        return ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, pkg);
    }

    /** API 31: one widget layout per size, the launcher picks by the space it has. */
    public static RemoteViews fromSizes(Map<SizeF, RemoteViews> sizes) {
        return new RemoteViews(sizes);
    }

    public static void setRingWidth(RemoteViews v, float dp) {
        v.setViewLayoutWidth(R.id.wt_priority_ring, dp, TypedValue.COMPLEX_UNIT_DIP);
    }

    public static void setRingHeight(RemoteViews v, float dp) {
        v.setViewLayoutHeight(R.id.wt_priority_ring, dp, TypedValue.COMPLEX_UNIT_DIP);
    }

    /** API 31: an update of this app's own package installs without asking the user again. */
    public static void configureSessionParams(PackageInstaller.SessionParams p) {
        p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
