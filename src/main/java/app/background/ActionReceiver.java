/*
 * A broadcast receiver whose mode decides which activity type it acts on. In mode 0 it forwards
 * alarm and other broadcasts to the calendar method channel of a MainActivity as a named call. In
 * any other mode it finishes a WebViewActivity when the close action arrives.
 */
package app.background;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.urllauncher.WebViewActivity;

import press.newpoint.jarvis.jarvis_app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ActionReceiver extends BroadcastReceiver {
    /**
     * Mode 0 requires the activity to be a MainActivity and any other value a WebViewActivity,
     * because onReceive casts it to that type.
     */
    public final int mode;
    public final Activity activity;

    public ActionReceiver(Activity activity, int i) {
        super();
        this.mode = i;
        this.activity = activity;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                // Every action other than the next-alarm change is reported as zoneChanged.
                String str = Intrinsics.areEqual(intent.getAction(), "android.app.action.NEXT_ALARM_CLOCK_CHANGED") ? "alarmChanged" : "zoneChanged";
                MainActivity mainActivity = (MainActivity) this.activity;
                MethodChannel callback = mainActivity.calendarChannel;
                // The channel may not be set yet, and the broadcast is then dropped without a
                // call.
                if (callback != null) {
                    callback.invokeMethod(str, null, null);
                    return;
                }
                return;
            default:
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) this.activity).finish();
                    return;
                }
                return;
        }
    }
}
