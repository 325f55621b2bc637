/*
 * Transparent Flutter screen for the assistant, started at the Dart entrypoint assistMain, that
 * can appear over the lock screen. It wires pilot, alarm (without a ringer) and assist channels,
 * and installs its AssistReplyCallback as ReplyHandler.current. The static isRunning flag is true
 * between onCreate and onDestroy. While WakeService runs, that service is paused for this screen's
 * lifetime. The activity closes its task when stopped unless keepAlive is set.
 */
package press.newpoint.jarvis.jarvis_app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.alarm.LockScreenHelper;
import app.background.AssistReplyCallback;
import app.background.MethodDispatcher;
import app.background.PilotHandler;
import app.background.ReplyHandler;
import app.alarm.SoundPlayer;
import app.background.WidgetUtils;

import app.streams.PluginTaskHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public final class AssistActivity extends FlutterActivity {
    /**
     * Kept so that onDestroy can tell whether ReplyHandler.current still belongs to this instance.
     */
    public AssistReplyCallback assistCallback;
    public MethodChannel assistChannel;
    /**
     * Set from the "hands_free" extra on creation and on each new intent.
     */
    public boolean handsFree;
    /**
     * When true, onStop leaves the task open; nothing in this class sets it.
     */
    public boolean keepAlive;

    @Override
    public final String getDartEntrypointFunctionName() {
        return "assistMain";
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        Context context = getApplicationContext();
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "mira/pilot").setMethodCallHandler(new PilotHandler(context, false));
        // The null argument means this screen has no SoundPlayer of its own for alarm calls.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "jarvis/alarm").setMethodCallHandler(new MethodDispatcher(context, this, null, 0));
        MethodChannel callback = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "jarvis/assist");
        callback.setMethodCallHandler(new PluginTaskHandler(this, 3));
        // The jarvis/assist channel is kept as assistChannel; onNewIntent sends "again" on it.
        this.assistChannel = callback;
        AssistReplyCallback assistCallback = new AssistReplyCallback(this);
        this.assistCallback = assistCallback;
        // Replies are routed to this screen from here until onDestroy clears the handler.
        ReplyHandler.current = assistCallback;
    }

    @Override
    public final BackgroundMode getBackgroundMode() {
        return BackgroundMode.transparent;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LockScreenHelper.showOverLockAssist(this);
        super.onCreate(savedInstanceState);
        isRunning = true;
        Intent intent = getIntent();
        this.handsFree = intent != null && intent.getBooleanExtra("hands_free", false);
        // While WakeService runs, it gets "pause" here and "resume" in onDestroy.
        if (WakeService.running) {
            startService(new Intent(this, WakeService.class).setAction("pause"));
        }
        // Any notification posted under id 9302 is cleared when this screen opens.
        getSystemService(NotificationManager.class).cancel(9302);
    }

    @Override
    public final void onDestroy() {
        // Stops the shared player in WidgetUtils so that no playback outlives the screen.
        SoundPlayer mediaPlayer = WidgetUtils.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        isRunning = false;
        // The handler and its pending queues are cleared only if they still belong to this
        // instance, because a newer AssistActivity may already have installed its own.
        if (ReplyHandler.current == this.assistCallback) {
            ReplyHandler.current = null;
            ReplyHandler.pending.clear();
            ReplyHandler.pendingIds.clear();
        }

        if (WakeService.running) {
            startService(new Intent(this, WakeService.class).setAction("resume"));
        }

        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        this.handsFree = intent.getBooleanExtra("hands_free", false);
        MethodChannel callback = this.assistChannel;
        if (callback != null) {
            callback.invokeMethod("again", null, null);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Leaving the screen for any reason other than a finish or a rotation closes and removes
        // the task, so the next launch starts fresh.
        if (!isFinishing() && !isChangingConfigurations() && !this.keepAlive) {
            finishAndRemoveTask();
        }
    }

    /**
     * Volatile, so that reads from other threads see the latest lifecycle state.
     */
    public static volatile boolean isRunning;
}
