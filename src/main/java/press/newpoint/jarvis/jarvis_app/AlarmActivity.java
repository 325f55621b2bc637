package press.newpoint.jarvis.jarvis_app;

import M1.d_2;

import N1.c;

import O1.b_2;

import X1.i_2;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import background.ActivityWindow;
import app.background.FocusController;
import app.background.MethodDispatcher;
import background.PilotHandler;
import background.WidgetState;

import channels.ChannelHandler;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import network.NetworkHandler;

import util.CollectionUtils;

/**
 * Alarm screen on the alarmMain entry point; each engine setup wires the network, pilot, calendar
 * and alarm channels.
 */
public final class AlarmActivity extends d_2 {
    public i_2 alarmChannel;
    public WidgetState ringer;
    public boolean snoozed;

    @Override
    public final String b() {
        return "alarmMain";
    }

    @Override
    public final void c(c flutterEngine) {
        w2.i_2.e(flutterEngine, "flutterEngine");
        // Plugins are registered here only while Plugins.registered is unset.
        if (!Plugins.registered) {
            CollectionUtils.registerPlugins(flutterEngine);
        }
        b_2 dartExecutor = flutterEngine.c;
        A1.g_2 binaryMessenger = dartExecutor.m;
        A1.g_2 binaryMessenger2 = dartExecutor.m;

        i_2 channel1 = new i_2(binaryMessenger, "jarvis/network", 0);
        Context applicationContext = getApplicationContext();
        w2.i_2.d(applicationContext, "getApplicationContext(...)");
        channel1.c(new NetworkHandler(applicationContext, 12));

        Context applicationContext2 = getApplicationContext();
        i_2 channel2 = new i_2(binaryMessenger2, "mira/pilot", 1);
        channel2.b(new PilotHandler(applicationContext2, false));

        new i_2(binaryMessenger2, "jarvis/calendar", 1).b(new ChannelHandler(this, 5));

        // The ringer is kept so onStop and onDestroy can stop it; the alarm handler gets the same
        // instance.
        WidgetState ringer = new WidgetState(this, 4);
        this.ringer = ringer;
        Context applicationContext3 = getApplicationContext();
        i_2 channel3 = new i_2(binaryMessenger2, "jarvis/alarm", 1);
        channel3.b(new MethodDispatcher(applicationContext3, this, ringer, 0));
        this.alarmChannel = channel3;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window setup runs before super.onCreate so the screen shows over the lock screen and
        // stays on.
        ActivityWindow.showOverLockScreen(this);
        ActivityWindow.dismissKeyguard(this);
        getWindow().addFlags(128);
        super.onCreate(savedInstanceState);
        FocusController.instanceRef = new WeakReference<>(this);
        // Removes the alarm notification that AlarmReceiver posts under the same id 7301.
        getSystemService(NotificationManager.class).cancel(7301);
    }

    @Override
    public final void onDestroy() {
        Reference ref = FocusController.instanceRef;
        AlarmActivity alarmActivity = ref != null ? (AlarmActivity) ref.get() : null;

        // Clears the shared reference only while it still points here, so a newer instance keeps
        // its own.
        if (alarmActivity == this) {
            FocusController.instanceRef = null;
        }
        WidgetState widgetState = this.ringer;
        if (widgetState != null) {
            widgetState.stop();
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        i_2 callback;
        w2.i_2.e(intent, "intent");
        super.onNewIntent(intent);
        setIntent(intent);
        Intent intent2 = getIntent();
        String mode = intent2 != null ? intent2.getStringExtra("mode") : null;
        // A missing mode counts as "ring"; ringing again clears the snoozed flag.
        if (mode == null) {
            mode = "ring";
        }
        if (mode.equals("ring")) {
            this.snoozed = false;
        }
        i_2 callback2 = this.alarmChannel;
        // Nothing is sent to Dart before c() has created the channel.
        if (callback2 != null) {
            Intent intentNow = getIntent();
            String modeString = "ring";
            if (intentNow != null) {
                String modeExtra = intentNow.getStringExtra("mode");
                if (modeExtra == null) {
                    modeExtra = modeString;
                }
                modeString = modeExtra;
            }
            callback = callback2;
            callback.a("newIntent", modeString, null);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        boolean isInteractive = getSystemService(PowerManager.class).isInteractive();
        // Only a real exit stops the ringer and tells Dart; a rotation or the screen turning off
        // does not.
        if (!isChangingConfigurations() && isInteractive) {
            WidgetState widgetState = this.ringer;
            if (widgetState != null) {
                widgetState.stop();
            }
            i_2 callback = this.alarmChannel;
            if (callback != null) {
                callback.a("left", null, null);
            }
        }
    }
}
