package press.newpoint.jarvis.jarvis_app;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.alarm.SessionStore;
import app.alarm.TimeChangeReceiver;
import app.background.MethodDispatcher;
import app.background.MethodRouter;
import app.background.NetworkHandler;
import app.background.UpdateInstaller;
import app.streams.PluginTaskHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.lang.ref.WeakReference;

/**
 * The launcher screen on Dart's main entry point; each engine setup wires the alarm, calendar,
 * network and pilot channels and MethodRouter's seven kinds.
 */
public class MainActivity extends FlutterActivity {
    public static final int DEFAULT_MODE = 0;
    /** MethodRouter kinds 0 to 5 by channel; kind 6, the update methods, is registered apart. */
    public static final String[] ROUTER_CHANNELS = {"jarvis/clipboard", "jarvis/assistant",
            "jarvis/focus", "jarvis/usage", "jarvis/links", "jarvis/widgets"};
    public MethodChannel calendarChannel;
    public String pendingOpenTarget;
    public TimeChangeReceiver timeChangeReceiver;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        Context applicationContext = getApplicationContext();

        new MethodChannel(binaryMessenger, "jarvis/alarm").setMethodCallHandler(new MethodDispatcher(applicationContext, this, null, 0));
        MethodChannel calendar = new MethodChannel(binaryMessenger, "jarvis/calendar");
        calendar.setMethodCallHandler(new PluginTaskHandler(this, 4));
        // TimeChangeReceiver tells Dart about zone and alarm changes on this channel.
        this.calendarChannel = calendar;
        new EventChannel(binaryMessenger, "jarvis/network").setStreamHandler(new NetworkHandler(applicationContext));
        SessionStore.startSync(this, flutterEngine, true);

        for (int kind = 0; kind < ROUTER_CHANNELS.length; kind++) {
            new MethodChannel(binaryMessenger, ROUTER_CHANNELS[kind]).setMethodCallHandler(new MethodRouter(this, kind));
        }
        MethodChannel update = new MethodChannel(binaryMessenger, "jarvis/update");
        update.setMethodCallHandler(new MethodRouter(this, 6));
        // Install failures reach Dart on the update channel; confirmations start on this activity.
        UpdateInstaller.listener = update;
        UpdateInstaller.activityRef = new WeakReference<>(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The screen to open, if a notification or the assist screen asked for one; Dart reads it
        // once through takeOpen.
        this.pendingOpenTarget = intent != null ? intent.getStringExtra("jarvis_open") : null;
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED);
        TimeChangeReceiver receiver = new TimeChangeReceiver(this);
        this.timeChangeReceiver = receiver;
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        TimeChangeReceiver receiver = this.timeChangeReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            this.timeChangeReceiver = null;
        }
        // A later install failure is then stored for info's lastError instead of sent to this screen.
        if (UpdateInstaller.activityRef != null && UpdateInstaller.activityRef.get() == this) {
            UpdateInstaller.listener = null;
            UpdateInstaller.activityRef = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // An intent without a target keeps one that Dart has not taken yet.
        String open = intent.getStringExtra("jarvis_open");
        if (open != null) {
            this.pendingOpenTarget = open;
        }
    }
}
