/*
 * Full-screen Flutter screen for a ringing alarm, started at the Dart entrypoint alarmMain.
 * configureFlutterEngine wires channels for network events, pilot, calendar and alarm calls, and
 * creates the SoundPlayer that the alarm dispatcher shares. onCreate lets the window show over the
 * lock screen, keeps the screen on, records this instance in FocusController.instanceRef and
 * cancels alarm notification 7301. onNewIntent and onStop report to Dart over jarvis/alarm, which
 * exists only after configureFlutterEngine. onStop and onDestroy stop the ringer.
 */
package press.newpoint.jarvis.jarvis_app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import app.alarm.LockScreenHelper;
import app.alarm.SoundPlayer;
import app.background.FocusController;
import app.background.MethodDispatcher;
import app.background.NetworkHandler;
import app.background.PilotHandler;
import app.streams.PluginTaskHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class AlarmActivity extends FlutterActivity {
    /**
     * Null until configureFlutterEngine runs; carries "newIntent" and "left" to Dart.
     */
    public MethodChannel alarmChannel;
    /**
     * The same player is handed to MethodDispatcher, so Dart calls and lifecycle stops act on one
     * instance.
     */
    public SoundPlayer ringer;
    /**
     * Cleared when a "ring" intent arrives; nothing else in this class sets it.
     */
    public boolean snoozed;

    @Override
    public final String getDartEntrypointFunctionName() {
        return "alarmMain";
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        // Generated plugins are registered before the custom channels below share the same
        // messenger.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        DartExecutor dartExecutor = flutterEngine.getDartExecutor();
        BinaryMessenger binaryMessenger = dartExecutor.getBinaryMessenger();

        EventChannel networkChannel = new EventChannel(binaryMessenger, "jarvis/network");
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        networkChannel.setStreamHandler(new NetworkHandler(applicationContext));

        MethodChannel pilotChannel = new MethodChannel(binaryMessenger, "mira/pilot");
        pilotChannel.setMethodCallHandler(new PilotHandler(applicationContext, false));

        new MethodChannel(binaryMessenger, "jarvis/calendar").setMethodCallHandler(new PluginTaskHandler(this, 4));

        // Kept in a field so that onStop and onDestroy can stop the same player the dispatcher
        // drives.
        SoundPlayer ringer = new SoundPlayer(this, 4);
        this.ringer = ringer;
        MethodChannel alarmChannel = new MethodChannel(binaryMessenger, "jarvis/alarm");
        alarmChannel.setMethodCallHandler(new MethodDispatcher(applicationContext, this, ringer, 0));
        this.alarmChannel = alarmChannel;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The lock-screen and screen-on setup runs before super.onCreate builds the Flutter view.
        LockScreenHelper.showOverLockAlarm(this);
        LockScreenHelper.turnScreenOnAlarm(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // A weak reference lets the static holder point here without keeping a destroyed activity
        // alive.
        FocusController.instanceRef = new WeakReference<>(this);
        // The notification that AlarmReceiver posts under this id is removed once the screen is
        // up.
        getSystemService(NotificationManager.class).cancel(7301);
    }

    @Override
    public final void onDestroy() {
        Reference<AlarmActivity> ref = FocusController.instanceRef;
        AlarmActivity alarmActivity = ref != null ? ref.get() : null;

        // The holder is cleared only if it still refers to this instance, because a newer
        // AlarmActivity may already have replaced it.
        if (alarmActivity == this) {
            FocusController.instanceRef = null;
        }
        SoundPlayer ringer = this.ringer;
        if (ringer != null) {
            ringer.stop();
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the new extras. A missing
        // "mode" counts as "ring".
        setIntent(intent);
        Intent current = getIntent();
        String mode = current != null ? current.getStringExtra("mode") : null;
        if (mode == null) {
            mode = "ring";
        }
        // A "ring" intent resets snoozed; any other mode, such as "snooze", leaves it as it is.
        if (mode.equals("ring")) {
            this.snoozed = false;
        }
        MethodChannel callback = this.alarmChannel;
        // Nothing is sent to Dart before configureFlutterEngine has created the channel.
        if (callback != null) {
            Intent intentNow = getIntent();
            String modeString = "ring";
            if (intentNow != null) {
                String modeExtra = intentNow.getStringExtra("mode");
                if (modeExtra == null) {
                    modeExtra = modeString;
                }
                modeString = modeExtra;
            }
            // Passes the mode string to Dart, which is "ring" when the intent has no extra.
            callback.invokeMethod("newIntent", modeString, null);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // When the screen is still on, the user has left the alarm, so ringing stops and Dart gets
        // "left". When the screen has just turned off, or during a configuration change such as a
        // rotation, ringing continues.
        boolean isInteractive = getSystemService(PowerManager.class).isInteractive();
        if (!isChangingConfigurations() && isInteractive) {
            SoundPlayer ringer = this.ringer;
            if (ringer != null) {
                ringer.stop();
            }
            MethodChannel callback = this.alarmChannel;
            if (callback != null) {
                callback.invokeMethod("left", null, null);
            }
        }
    }
}
