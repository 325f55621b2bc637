/*
 * Forwards system broadcasts to the activity's calendar channel. A next-alarm-clock change becomes
 * "alarmChanged", and every other received action becomes "zoneChanged". Nothing is sent while the
 * channel is null.
 */
package app.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;
import press.newpoint.jarvis.jarvis_app.MainActivity;

public final class TimeChangeReceiver extends BroadcastReceiver {
  public final MainActivity activity;

  public TimeChangeReceiver(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    String method = Intrinsics.areEqual(intent.getAction(), "android.app.action.NEXT_ALARM_CLOCK_CHANGED") ? "alarmChanged" : "zoneChanged";
    MethodChannel channel = this.activity.calendarChannel;
    if (channel != null) {
      // No arguments and no result callback are passed, so the Flutter side is only told that
      // something changed.
      channel.invokeMethod(method, null, null);
    }
  }
}
