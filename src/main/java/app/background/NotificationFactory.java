/*
 * Static one-line wrappers around Android notification, job, service, StrictMode and widget calls
 * that all need API level 26 or later, so callers use them only behind an SDK check, as
 * UpdateInstaller.showUpdateNotification does. Channels and builders are paired by their string
 * id: a builder made with "updates", "wake" or "wake_hit" only shows its notifications once the
 * channel with the same id exists, created through the matching create...Channel method and
 * NotificationManager.
 */
package app.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.StrictMode;

import app.binder.BinderHolder;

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

    public static IBinder binderOf(BinderHolder holder) {
        return holder.getBinder();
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
}
