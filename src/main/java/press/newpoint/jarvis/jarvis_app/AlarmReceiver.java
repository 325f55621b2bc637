/*
 * Handles the ALARM_FIRE broadcast. Under a lock on FocusController.INSTANCE, it checks that the
 * occurrence matches the one stored as next in jarvis_alarms and is due, then records it as fired.
 * It then reschedules, posts an insistent full-screen notification and tries to open AlarmActivity
 * directly. An occurrence that fails the check only triggers rescheduling. Any throwable,
 * including checked JSON exceptions, is rethrown unchecked.
 */
package press.newpoint.jarvis.jarvis_app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.background.FocusController;
import app.background.NotificationFactory;
import app.background.WidgetUtils;

import java.util.Iterator;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            Intrinsics.checkNotNullParameter(context, "ctx");
            Intrinsics.checkNotNullParameter(intent, "intent");
            String action = intent.getAction();
            // The hashCode test is only a quick filter and equals decides. Any other action does
            // nothing.
            if (action != null && action.hashCode() == 916139770 && action.equals("press.newpoint.jarvis.ALARM_FIRE")) {
                String occurrence = intent.getStringExtra("occurrence");
                // Occurrences prefixed "test/" skip the wake notification later on.
                boolean isTest = occurrence != null && occurrence.startsWith("test/");
                FocusController focusController = FocusController.INSTANCE;
                // A break out of this block skips all firing work and falls through to plain
                // rescheduling; a successful fire returns at the end of the block.
                fire: {
                    synchronized (focusController) {
                        SharedPreferences prefs = context.getSharedPreferences("jarvis_alarms", Context.MODE_PRIVATE);
                        String occurrenceKey = intent.getStringExtra("occurrence");
                        if (occurrenceKey == null) {
                            break fire;
                        }
                        long now = System.currentTimeMillis();
                        String nextKey = prefs.getString("next_key", null);
                        // The key must equal the stored next_key, and next_at may be at most one
                        // second ahead. For example, now+800 passes but now+1500 does not. A
                        // missing next_at reads as 0, which is always due.
                        if (!occurrenceKey.equals(nextKey) || prefs.getLong("next_at", 0L) > now + 1000) {
                            break fire;
                        }
                        // fired_at only ever grows. For example, with a previous value of 5000 and
                        // a clock reading of 4000, it becomes 5001.
                        SharedPreferences.Editor editor = prefs.edit().remove("next_key").remove("next_at")
                                .putLong("fired_at", Math.max(now, prefs.getLong("fired_at", 0L) + 1L));
                        // The first path segment gives the kind: "alarm/..." yields "alarm" and
                        // "test/x" yields "test".
                        String firstSegment = occurrenceKey.split("/", -1)[0];
                        if (firstSegment.equals("alarm")) {
                            String handledJson = prefs.getString("handled", "{}");
                            if (handledJson == null) {
                                handledJson = "{}";
                            }
                            // The handled map is a JSON object mapping each occurrence key to the
                            // time in milliseconds at which it fired.
                            JSONObject handled = new JSONObject(handledJson);
                            JSONObject kept = new JSONObject();
                            Iterator<String> keysIt = handled.keys();
                            Intrinsics.checkNotNullExpressionValue(keysIt, "keys(...)");
                            // Keep only entries handled within the last 35 days.
                            while (keysIt.hasNext()) {
                                String key = keysIt.next();
                                long handledAt = handled.optLong(key);
                                // 3024000000 ms is 35 × 86400000, so entries at or older than 35
                                // days are dropped. optLong returns 0 for non-numeric values, so
                                // those entries are dropped as well.
                                if (handledAt > now - 3024000000L) {
                                    kept.put(key, handledAt);
                                }
                            }
                            // The current occurrence is added after pruning, so it is always kept.
                            kept.put(occurrenceKey, now);
                            // fired_id is -1 when the intent has no alarm_id.
                            editor.putString("handled", kept.toString()).putInt("fired_id", intent.getIntExtra("alarm_id", -1));
                        } else {
                            // Other kinds clear their own "<kind>_at" entry, for example
                            // "test_at". A test fire also resets fired_id to -1.
                            editor.remove(firstSegment.concat("_at"));
                            if (firstSegment.equals("test")) {
                                editor.putInt("fired_id", -1);
                            }
                        }
                        // apply updates the in-memory preferences at once, so scheduleNextAlarm
                        // below already sees next_key removed.
                        editor.apply();
                    }
                    FocusController.INSTANCE.scheduleNextAlarm(context);
                    // The alarm channel is created before the notification below is built and
                    // posted.
                    FocusController.createAlarmChannel(context);
                    Intent activityIntent = new Intent(context, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    PendingIntent pendingActivity = PendingIntent.getActivity(context, 2, activityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    // The title and text come from the stored alarm_title and alarm_text, with the
                    // built-in strings as fallbacks.
                    Notification.Builder builder = NotificationFactory.createAlarmBuilder(context);
                    builder.setSmallIcon(R.drawable.icon_stat_jarvis);
                    builder.setContentTitle(WidgetUtils.getTextOrDefault(context, "alarm_title", "PlanMe \u0431\u0443\u0434\u0438\u0442"));
                    builder.setContentText(WidgetUtils.getTextOrDefault(context, "alarm_text", "\u0414\u043e\u0431\u0440\u043e\u0435 \u0443\u0442\u0440\u043e. \u041e\u0442\u043a\u0440\u043e\u0439, \u0447\u0442\u043e\u0431\u044b \u0432\u0441\u0442\u0430\u0442\u044c \u0438\u043b\u0438 \u043e\u0442\u043b\u043e\u0436\u0438\u0442\u044c."));
                    builder.setCategory("alarm");
                    builder.setFullScreenIntent(pendingActivity, true);
                    builder.setContentIntent(pendingActivity);
                    builder.setOngoing(true);
                    builder.setColor(context.getColor(R.color.accent));
                    Notification notification = builder.build();
                    Intrinsics.checkNotNullExpressionValue(notification, "build(...)");

                    // The insistent flag repeats the sound until the notification is handled. Id
                    // 7301 is the one AlarmActivity cancels.
                    notification.flags |= Notification.FLAG_INSISTENT;
                    context.getSystemService(NotificationManager.class).notify(7301, notification);
                    if (!isTest) {
                        FocusController.showWakeNotification(context, null, null);
                    }
                    // The full-screen intent already covers the case where a direct start is
                    // refused, so a failure here is only logged.
                    try {
                        context.startActivity(new Intent(context, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
                    } catch (Exception e) {
                        Log.w("JarvisAlarm", "direct start blocked: " + e.getMessage());
                    }
                    return;
                }
                // Not the expected occurrence: only reschedule.
                focusController.scheduleNextAlarm(context);
            }
        } catch (Throwable undeclared) {
            // Passes any throwable up unchanged, without wrapping it or declaring it.
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as it is.
        throw (T) thrown;
    }
}
