/*
 * Foreground service that keeps an ongoing listening notification up and hosts its own Flutter
 * engine running the Dart entry point wakeMain. Start intents with action pause, resume or off
 * control the service and return early. Any other start re-posts the notification and, on first
 * start, builds the engine and the jarvis/wake method channel. The channel sends pause and resume
 * to Dart and routes Dart's calls to PluginTaskHandler. onDestroy clears the running flag and
 * pending callbacks, then tears the engine down.
 */
package press.newpoint.jarvis.jarvis_app;

import io.flutter.FlutterInjector;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.embedding.engine.dart.DartExecutor;

import io.flutter.embedding.engine.loader.FlutterLoader;

import io.flutter.plugin.common.MethodChannel;

import app.background.NotificationFactory;
import app.background.WidgetUtils;
import app.alarm.WakeTask;

import app.streams.PluginTaskHandler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public final class WakeService extends Service {

    /**
     * Static and volatile, so any thread reading it sees the latest value written by start or
     * destroy.
     */
    public static volatile boolean running;
    public final android.os.Handler mainHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    public final WakeTask pendingTask = new WakeTask(this, 0);
    public FlutterEngine engine;
    public MethodChannel session;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one with no action is treated as a plain start.
        String act = intent == null ? null : intent.getAction();
        if (act != null) switch (act) {
            case "pause":
                // Pause drops any pending run of pendingTask before telling Dart to pause; with no
                // engine yet, only the removal happens.
                mainHandler.removeCallbacks(pendingTask);
                if (session != null) session.invokeMethod("pause", null, null);
                return START_NOT_STICKY;
            case "resume":
                if (session != null) session.invokeMethod("resume", null, null);
                return START_NOT_STICKY;
            case "off":
                // off_by_user is written before stopSelf, and onDestroy then releases the engine.
                getSharedPreferences("jarvis_wake", MODE_PRIVATE)
                        .edit().putBoolean("off_by_user", true).apply();
                stopSelf();
                return START_NOT_STICKY;
            default:
                break;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(NotificationFactory.createWakeChannel(
                WidgetUtils.getTextOrDefault(this,
                        "channel_wake", "«Окей, Джарвис»")));
        nm.createNotificationChannel(NotificationFactory.createWakeHitChannel(
                WidgetUtils.getTextOrDefault(this,
                        "channel_wake_hit", "Yalmi слушает")));
        // Request codes 8 and 9 keep the open and off PendingIntents apart; the off intent returns
        // to this service with action off, handled above.
        PendingIntent open = PendingIntent.getActivity(this, 8,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent off = PendingIntent.getService(this, 9,
                new Intent(this, WakeService.class).setAction("off"),
                PendingIntent.FLAG_IMMUTABLE);
        Notification n = NotificationFactory.createWakeBuilder(this)
                .setSmallIcon(R.drawable.ic_notify_wake)
                .setContentTitle(WidgetUtils.getTextOrDefault(this,
                        "wake_title", "Жду «Окей, Джарвис»"))
                .setContentText(WidgetUtils.getTextOrDefault(this,
                        "wake_text",
                        "Микрофон включён, звук не покидает телефон"))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(
                        null, WidgetUtils.getTextOrDefault(this,
                        "wake_off", "Выключить"), off).build())
                .build();
        // Both branches post notification id 9301; API 29 and up go through
        // NotificationFactory.startForegroundMicrophone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) NotificationFactory.startForegroundMicrophone(this, 9301, n);
        else startForeground(9301, n);
        running = true;
        // Engine setup runs once per service instance, so repeated starts only refresh the
        // notification. Loader initialization must finish before the engine is created and the
        // bundle path is read.
        if (engine == null) {
            FlutterLoader loader = FlutterInjector.instance().flutterLoader();
            loader.startInitialization(getApplicationContext());
            loader.ensureInitializationComplete(getApplicationContext(), null);
            FlutterEngine eng = new FlutterEngine(getApplicationContext());
            MethodChannel sess = new MethodChannel(eng.getDartExecutor().getBinaryMessenger(), "jarvis/wake");
            // The handler is attached before the entry point runs, so the first calls from
            // wakeMain find it.
            sess.setMethodCallHandler(new PluginTaskHandler(this, 5));
            session = sess;
            eng.getDartExecutor().executeDartEntrypoint(new DartExecutor.DartEntrypoint(
                    loader.findAppBundlePath(), "wakeMain"));
            engine = eng;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // All posted callbacks, pendingTask included, are removed so none runs after teardown.
        mainHandler.removeCallbacksAndMessages(null);
        // Dart gets a last pause before the engine is destroyed; nulling engine lets a later start
        // build a new one.
        if (session != null) session.invokeMethod("pause", null, null);
        if (engine != null) engine.destroy();
        engine = null;
        super.onDestroy();
    }
}
