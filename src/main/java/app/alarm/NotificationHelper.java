/*
 * Thin static wrappers around platform calls for notification channels and builders, job work
 * items, starting a foreground service, StrictMode and widget pinning. Each builder posts to a
 * channel by id, so the id must match a channel created with the same name: here "wake" and
 * "updates" are created at low importance and "wake_hit" at high importance.
 */
package app.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.StrictMode;

import jobs.WorkEngine;
import press.newpoint.jarvis.jarvis_app.WakeService;

public abstract class NotificationHelper {

    public static NotificationChannel createWakeChannel(String name) {
        // Importance 2 is IMPORTANCE_LOW, which shows notifications without sound.
        return new NotificationChannel("wake", name, 2);
    }

    public static Notification.Builder wakeHitBuilder(Context context) {
        return new Notification.Builder(context, "wake_hit");
    }

    public static NotificationChannel createWakeHitChannel(String name) {
        // Importance 4 is IMPORTANCE_HIGH, which lets a wake hit make a sound and appear on
        // screen.
        return new NotificationChannel("wake_hit", name, 4);
    }

    public static Notification.Builder setTimeout(Notification.Builder builder) {
        // The posted notification is removed automatically after 15000 milliseconds, that is 15
        // seconds.
        return builder.setTimeoutAfter(15000L);
    }

    public static Notification.Builder jarvisBuilder(Context context) {
        return new Notification.Builder(context, "jarvis");
    }

    public static Notification.Builder wakeBuilder(WakeService context) {
        return new Notification.Builder(context, "wake");
    }

    public static NotificationChannel createUpdatesChannel(String name) {
        return new NotificationChannel("updates", name, 2);
    }

    public static JobWorkItem newWorkItem(Intent intent) {
        return new JobWorkItem(intent);
    }

    public static IBinder getBinder(WorkEngine binderWrapper) {
        return binderWrapper.getBinder();
    }

    public static void enqueueWork(JobScheduler scheduler, JobInfo job, JobWorkItem item) {
        scheduler.enqueue(job, item);
    }

    public static void startForeground(Context context, Intent intent) {
        // The started service must itself call startForeground within the platform's time limit.
        context.startForegroundService(intent);
    }

    public static void allowUnbufferedIo(StrictMode.ThreadPolicy.Builder builder) {
        // Enables detection of unbuffered I/O on the given policy builder.
        builder.detectUnbufferedIo();
    }

    public static boolean requestPinWidget(AppWidgetManager manager, ComponentName provider) {
        // Asks the launcher to pin the widget, with no extra options and no success callback;
        // returns false when pinning is not supported.
        return manager.requestPinAppWidget(provider, null, null);
    }

    public static Notification.Builder updatesBuilder(Context context) {
        return new Notification.Builder(context, "updates");
    }
}
