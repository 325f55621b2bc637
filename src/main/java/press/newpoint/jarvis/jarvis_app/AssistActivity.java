package press.newpoint.jarvis.jarvis_app;

import B2.f_2;

import M1.d_2;

import N1.c;

import X1.i_2;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import background.ActivityWindow;
import app.background.MethodDispatcher;
import background.PilotHandler;
import app.background.ReplyHandler;
import background.WidgetState;
import app.background.WidgetUtils;

import channels.ChannelHandler;

import util.CollectionUtils;

public final class AssistActivity extends d_2 {
    public f_2 assistCallback;
    public i_2 alarmChannel;
    public boolean handsFree;
    public boolean keepAlive;

    @Override
    public final String b() {
        return "assistMain";
    }

    @Override
    public final void c(c flutterEngine) {
        w2.i_2.e(flutterEngine, "flutterEngine");
        if (!Plugins.registered) {
            CollectionUtils.registerPlugins(flutterEngine);
        }
        Context context = getApplicationContext();
        new i_2(flutterEngine.c.m, "mira/pilot", 1).b(new PilotHandler(context, false));
        Context context2 = getApplicationContext();
        new i_2(flutterEngine.c.m, "jarvis/alarm", 1).b(new MethodDispatcher(context2, this, null, 0));
        i_2 callback = new i_2(flutterEngine.c.m, "jarvis/assist", 1);
        callback.b(new ChannelHandler(this, 4));
        // The jarvis/assist channel is kept as alarmChannel; onNewIntent sends "again" on it.
        this.alarmChannel = callback;
        f_2 assistCallback = new f_2(this, 3);
        this.assistCallback = assistCallback;
        ReplyHandler replyHandler = ReplyHandler.INSTANCE;
        // ReplyHandler.current points at this activity's callback until onDestroy clears it.
        ReplyHandler.current = assistCallback;
    }

    @Override
    public final int f() {
        return 2;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        ActivityWindow.keepScreenAwake(this);
        super.onCreate(bundle);
        // Set after super.onCreate and cleared in onDestroy; AssistTile reads it.
        isRunning = true;
        Intent intent = getIntent();
        // A missing intent or extra means hands-free is off.
        this.handsFree = intent != null && intent.getBooleanExtra("hands_free", false);
        // While wake is paused, WakeService gets "pause" here and "resume" in onDestroy.
        if (WakeService.paused) {
            startService(new Intent((Context) this, (Class<?>) WakeService.class).setAction("pause"));
        }
        getSystemService(NotificationManager.class).cancel(9302);
    }

    @Override
    public final void onDestroy() {
        WidgetState widgetState = WidgetUtils.secondaryState;
        if (widgetState != null) {
            widgetState.stop();
        }
        isRunning = false;
        ReplyHandler replyHandler = ReplyHandler.INSTANCE;
        // The shared callback and pending replies are cleared only if no newer instance has
        // replaced them.
        if (ReplyHandler.current == this.assistCallback) {
            ReplyHandler.current = null;
            ReplyHandler.pending.clear();
        }

        boolean z = WakeService.paused;
        if (z) {
            startService(new Intent((Context) this, (Class<?>) WakeService.class).setAction("resume"));
        }

        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        w2.i_2.e(intent, "intent");
        super.onNewIntent(intent);
        this.handsFree = intent.getBooleanExtra("hands_free", false);
        i_2 callback = this.alarmChannel;
        if (callback != null) {
            callback.a("again", null, null);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Leaving the screen ends the task unless keepAlive is set, it is a rotation, or it is
        // already finishing.
        if (!isFinishing() && !isChangingConfigurations() && !this.keepAlive) {
            finishAndRemoveTask();
        }
    }

    public static volatile boolean isRunning;
}
