package app.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import messaging.PlatformChannel;
import press.newpoint.jarvis.jarvis_app.MainActivity;
import runtime.NullCheck;

public final class TimeChangeReceiver extends BroadcastReceiver {
  public final MainActivity activity;

  public TimeChangeReceiver(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    NullCheck.checkParameterNotNull(context, "context");
    NullCheck.checkParameterNotNull(intent, "intent");
    // Any action other than the next-alarm change is reported as a zone change.
    String str = NullCheck.areEqual(intent.getAction(), "android.app.action.NEXT_ALARM_CLOCK_CHANGED") ? "alarmChanged" : "zoneChanged";
    PlatformChannel channel = this.activity.calendarChannel;
    // With no channel set, the event is dropped.
    if (channel != null) {
      channel.invoke(str, (Object) null, null);
    }
  }
}
