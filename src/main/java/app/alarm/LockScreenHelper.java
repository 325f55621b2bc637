/*
 * Sets the flags that let the assist and alarm activities appear over the lock screen and let the
 * alarm turn the display on.
 */
package app.alarm;

import press.newpoint.jarvis.jarvis_app.AlarmActivity;
import press.newpoint.jarvis.jarvis_app.AssistActivity;

public abstract class LockScreenHelper {
    public static void showOverLockAssist(AssistActivity activity){
        activity.setShowWhenLocked(true);
    }

    public static void showOverLockAlarm(AlarmActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOnAlarm(AlarmActivity activity){
        activity.setTurnScreenOn(true);
    }

}
