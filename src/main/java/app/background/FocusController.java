/*
 * The alarm schedule, the wake state that follows an alarm, the focus timer with its outbox, the
 * authenticated POST to the app's server and the time-zone sync.
 *
 * Alarms are [{id, hour, minute, days, enabled}] under "alarms" in the "jarvis_alarms"
 * preferences, days running from 0 (Monday) to 6 (Sunday). An alarm without days rings once, at
 * its first time after it was saved unchanged ("armed"). The earliest occurrence, or an earlier
 * snooze_at, postponed_at or test_at, is kept as next_key/next_at and set with AlarmManager, and
 * AlarmReceiver fires only that key: "alarm/<id>/<date>" goes to its handled map, and
 * "<kind>/<at>" clears "<kind>_at".
 *
 * The focus session lives in the "focus" preferences under the keys MethodRouter's "state" reads.
 * Every pause moves endAt on, so endAt less the planned minutes is the start net of pauses; a
 * paused or ended session keeps the time it stopped in pausedAt. "result" turns the session into
 * an entry of the "outbox" array, which JobTask kind 6 posts to /api/focus/finish.
 */
package app.background;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.alarm.Occurrence;
import app.alarm.SessionStore;
import app.tasks.JobTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import press.newpoint.jarvis.jarvis_app.AlarmActivity;
import press.newpoint.jarvis.jarvis_app.AlarmReceiver;
import press.newpoint.jarvis.jarvis_app.MainActivity;
import press.newpoint.jarvis.jarvis_app.ProtocolActionReceiver;
import press.newpoint.jarvis.jarvis_app.R;

public final class FocusController {
    public static final FocusController INSTANCE = new FocusController();

    /** The alarm screen that is open, set and cleared by AlarmActivity. */
    public static volatile Reference<AlarmActivity> instanceRef;

    /** lock serialises outbox drains; outboxLock guards each read and rewrite of the outbox. */
    public static final Object lock = new Object(), outboxLock = new Object();

    /** The wake notification is the "wake" protocol's: tag "wake" and its id in 7400..7655. */
    private static final int WAKE_ID = 7400 + ("wake".hashCode() & 0xff);

    private FocusController() {
    }

    public synchronized void save(Context ctx, String json, boolean localEdit) throws JSONException {
        // An empty json clears the alarms; anything but an array of valid alarms throws.
        String stored = json.trim().isEmpty() ? "[]" : json;
        JSONArray alarms = new JSONArray(stored);
        SharedPreferences prefs = ctx.getSharedPreferences("jarvis_alarms", 0);
        JSONArray previous = new JSONArray(alarmsJson(ctx));
        Map<String, String> previousById = new LinkedHashMap<>();
        for (int i = 0; i < previous.length(); i++) {
            JSONObject alarm = previous.optJSONObject(i);
            if (alarm != null) previousById.put(String.valueOf(alarm.optInt("id")), alarm.toString());
        }
        JSONObject armedBefore = new JSONObject(prefs.getString("armed", "{}"));
        JSONObject armed = new JSONObject();
        long now = System.currentTimeMillis();
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);
            String id = String.valueOf(alarm.getInt("id"));
            int hour = alarm.getInt("hour");
            int minute = alarm.getInt("minute");
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                throw new JSONException("alarm " + id + ": bad time " + hour + ":" + minute);
            }
            JSONArray days = alarm.optJSONArray("days");
            for (int k = 0; days != null && k < days.length(); k++) {
                int day = days.getInt(k);
                if (day < 0 || day > 6) throw new JSONException("alarm " + id + ": bad day " + day);
            }
            // An alarm saved unchanged keeps the time it was armed at.
            armed.put(id, alarm.toString().equals(previousById.get(id)) ? armedBefore.optLong(id, now) : now);
        }
        SharedPreferences.Editor editor = prefs.edit().putString("alarms", stored).putString("armed", armed.toString());
        // A local edit stays pending until acknowledgeAlarmEdit; alarms from the server replace it.
        if (localEdit) {
            editor.putBoolean("edit_pending", true);
        } else {
            editor.remove("edit_pending");
        }
        editor.apply();
        scheduleNextAlarm(ctx);
    }

    public static String alarmsJson(Context ctx) {
        String alarms = ctx.getSharedPreferences("jarvis_alarms", 0).getString("alarms", null);
        return alarms != null ? alarms : "[]";
    }

    public synchronized void scheduleNextAlarm(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("jarvis_alarms", 0);
            long now = System.currentTimeMillis();
            JSONObject handled = new JSONObject(prefs.getString("handled", "{}"));
            JSONObject armed = new JSONObject(prefs.getString("armed", "{}"));
            // The day the user is already up rings no more repeating alarms.
            String closedDay = ctx.getSharedPreferences("jarvis_wake_actions", 0).getString("closed_day", null);
            ZoneId zone = ZoneId.systemDefault();
            LocalDate today = LocalDate.now(zone);
            List<Occurrence> candidates = new ArrayList<>();
            JSONArray alarms = new JSONArray(alarmsJson(ctx));
            for (int i = 0; i < alarms.length(); i++) {
                JSONObject alarm = alarms.optJSONObject(i);
                if (alarm == null || !alarm.optBoolean("enabled", true)) continue;
                int id = alarm.optInt("id");
                LocalTime time = LocalTime.of(alarm.optInt("hour"), alarm.optInt("minute"));
                Set<Integer> days = new HashSet<>();
                JSONArray dayArray = alarm.optJSONArray("days");
                for (int k = 0; dayArray != null && k < dayArray.length(); k++) {
                    days.add(dayArray.optInt(k));
                }
                if (days.isEmpty()) {
                    if (!armed.has(String.valueOf(id))) continue;
                    ZonedDateTime armedAt = Instant.ofEpochMilli(armed.optLong(String.valueOf(id))).atZone(zone);
                    LocalDate date = time.isAfter(armedAt.toLocalTime()) ? armedAt.toLocalDate() : armedAt.toLocalDate().plusDays(1);
                    candidates.add(occurrence(id, date, time, zone, true));
                } else {
                    for (int k = 0; k <= 7; k++) {
                        LocalDate date = today.plusDays(k);
                        if (days.contains(date.getDayOfWeek().getValue() - 1) && !date.toString().equals(closedDay)) {
                            candidates.add(occurrence(id, date, time, zone, false));
                        }
                    }
                }
            }
            for (String kind : new String[]{"snooze", "postponed", "test"}) {
                long at = prefs.getLong(kind + "_at", 0L);
                if (at > 0) candidates.add(new Occurrence(-1, at, kind + "/" + at, true));
            }
            Occurrence next = null;
            for (Occurrence candidate : candidates) {
                if (candidate.at > now && !handled.has(candidate.key) && (next == null || candidate.at < next.at)) {
                    next = candidate;
                }
            }
            AlarmManager manager = ctx.getSystemService(AlarmManager.class);
            Intent fire = new Intent(ctx, AlarmReceiver.class).setAction("press.newpoint.jarvis.ALARM_FIRE");
            if (next == null) {
                PendingIntent scheduled = PendingIntent.getBroadcast(ctx, 0, fire, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (scheduled != null) {
                    manager.cancel(scheduled);
                    scheduled.cancel();
                }
                prefs.edit().remove("next_key").remove("next_at").apply();
                return;
            }
            fire.putExtra("occurrence", next.key).putExtra("alarm_id", next.alarmId);
            prefs.edit().putString("next_key", next.key).putLong("next_at", next.at).apply();
            PendingIntent show = PendingIntent.getActivity(ctx, 3, new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.setAlarmClock(new AlarmManager.AlarmClockInfo(next.at, show),
                    PendingIntent.getBroadcast(ctx, 0, fire, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    private static Occurrence occurrence(int id, LocalDate date, LocalTime time, ZoneId zone, boolean oneOff) {
        return new Occurrence(id, date.atTime(time).atZone(zone).toInstant().toEpochMilli(), "alarm/" + id + "/" + date, oneOff);
    }

    /** Drops the snooze and, when it is today's, the next alarm ring, then schedules what follows. */
    public synchronized void cancelAlarm(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("jarvis_alarms", 0);
            String key = prefs.getString("next_key", null);
            SharedPreferences.Editor editor = prefs.edit().remove("snooze_at");
            if (key != null && key.startsWith("alarm/") && key.endsWith("/" + LocalDate.now())) {
                JSONObject handled = new JSONObject(prefs.getString("handled", "{}"));
                editor.putString("handled", handled.put(key, System.currentTimeMillis()).toString());
            }
            editor.apply();
            scheduleNextAlarm(ctx);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public static Map<String, Object> status(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("jarvis_alarms", 0);
        String key = prefs.getString("next_key", null);
        String[] parts = key != null ? key.split("/") : new String[0];
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("next_at", key != null ? Long.valueOf(prefs.getLong("next_at", 0L)) : null);
        status.put("next_key", key);
        status.put("alarm_id", parts.length == 3 && parts[0].equals("alarm") ? Integer.valueOf(parts[1]) : null);
        return status;
    }

    public static void createAlarmChannel(Context ctx) {
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(
                NotificationFactory.createAlarmChannel(WidgetUtils.getTextOrDefault(ctx, "channel_alarm", "Будильник")));
    }

    /** The ringing alarm's full-screen notification, which AlarmReceiver posts as 7301. */
    public static void cancelFocusNotification(Context ctx) {
        ctx.getSystemService(NotificationManager.class).cancel(7301);
    }

    public static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Starts the wake, or updates it: the user is asked to confirm being up or to snooze. A null
     * text shows the snooze time while one is pending; a null photo keeps the wake's own flag, and
     * with it the confirmation is a photo on the alarm screen.
     */
    public static void showWakeNotification(Context ctx, String text, Boolean photo) {
        SharedPreferences wake = ctx.getSharedPreferences("jarvis_wake", 0);
        long now = System.currentTimeMillis();
        if (!wake.getBoolean("active", false)) {
            wake.edit().putBoolean("active", true).putLong("since", now).putBoolean("photo", Boolean.TRUE.equals(photo)).apply();
        } else if (photo != null) {
            wake.edit().putBoolean("photo", photo).apply();
        }
        boolean withPhoto = wake.getBoolean("photo", false);
        long snoozeAt = ctx.getSharedPreferences("jarvis_alarms", 0).getLong("snooze_at", 0L);
        if (text == null) {
            text = snoozeAt > now
                    ? WidgetUtils.getTextOrDefault(ctx, "rise_snoozed", "Будильник отложен до") + " "
                            + DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(snoozeAt).atZone(ZoneId.systemDefault()))
                    : WidgetUtils.getTextOrDefault(ctx, "rise_text", "Подтверди, что встал, или отложи будильник");
        }
        Intent screen = new Intent(ctx, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (withPhoto) screen.putExtra("mode", "photo");
        PendingIntent open = PendingIntent.getActivity(ctx, WAKE_ID, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent snooze = PendingIntent.getBroadcast(ctx, WAKE_ID * 10,
                new Intent(ctx, ProtocolActionReceiver.class).putExtra("name", "wake").putExtra("act", "snooze"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent up = withPhoto ? open : PendingIntent.getBroadcast(ctx, WAKE_ID * 10 + 1,
                new Intent(ctx, ProtocolActionReceiver.class).putExtra("name", "wake").putExtra("act", "up"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        WidgetUtils.createNotificationChannels(ctx);
        Notification notification = NotificationFactory.createJarvisBuilder(ctx)
                .setSmallIcon(R.drawable.icon_stat_jarvis)
                .setContentTitle(WidgetUtils.getTextOrDefault(ctx, "rise_title", "Ты встал?"))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(ctx.getColor(R.color.accent))
                .addAction(new Notification.Action.Builder(null, WidgetUtils.getTextOrDefault(ctx, "rise_snooze", "Отложить"), snooze).build())
                .addAction(new Notification.Action.Builder(null, withPhoto
                        ? WidgetUtils.getTextOrDefault(ctx, "rise_photo", "Фото")
                        : WidgetUtils.getTextOrDefault(ctx, "rise_up", "Встал"), up).build())
                .build();
        ctx.getSystemService(NotificationManager.class).notify("wake", WAKE_ID, notification);
    }

    public static void notifySnoozed(Context ctx) {
        if (ctx.getSharedPreferences("jarvis_wake", 0).getBoolean("active", false)) {
            showWakeNotification(ctx, null, null);
        }
    }

    /**
     * Ends the wake. assistant is true when it ends outside the alarm screen's own flow (a
     * notification button, the server, dismiss or wakeStop): the ringing screen and its
     * notification go too.
     */
    public static void clearWakeState(Context ctx, boolean assistant) {
        ctx.getSharedPreferences("jarvis_wake", 0).edit().putBoolean("active", false).apply();
        ctx.getSystemService(NotificationManager.class).cancel("wake", WAKE_ID);
        if (assistant) {
            cancelFocusNotification(ctx);
            runOnMain(() -> {
                Reference<AlarmActivity> ref = instanceRef;
                AlarmActivity activity = ref != null ? ref.get() : null;
                if (activity != null) {
                    activity.snoozed = true;
                    activity.finishAndRemoveTask();
                }
            });
        }
    }

    public static synchronized Object startFocus(Context ctx, String id, String task, String sphere, String source,
                                                 String ref, int minutes, long startAt, String selection) {
        // The outbox and the server tell sessions apart by id, so each session gets one.
        String sessionId = id.isEmpty() ? UUID.randomUUID().toString() : id;
        long endAt = startAt + minutes * 60000L;
        ctx.getSharedPreferences("focus", 0).edit()
                .putString("status", "running").putString("id", sessionId).putString("task", task)
                .putString("sphere", sphere).putString("source", source).putString("ref", ref)
                .putInt("planned", minutes).putString("selection", selection)
                .putLong("start", startAt).putLong("endAt", endAt).putLong("pausedAt", 0L)
                .apply();
        Map<String, Object> started = new LinkedHashMap<>();
        started.put("id", sessionId);
        started.put("start", startAt);
        started.put("endAt", endAt);
        return started;
    }

    public static synchronized void pauseFocus(Context ctx) {
        SharedPreferences focus = ctx.getSharedPreferences("focus", 0);
        if ("running".equals(focus.getString("status", "idle"))) {
            focus.edit().putString("status", "paused").putLong("pausedAt", System.currentTimeMillis()).apply();
        }
    }

    public static synchronized void resumeFocus(Context ctx) {
        SharedPreferences focus = ctx.getSharedPreferences("focus", 0);
        if ("paused".equals(focus.getString("status", "idle"))) {
            long paused = System.currentTimeMillis() - focus.getLong("pausedAt", 0L);
            focus.edit().putString("status", "running").putLong("endAt", focus.getLong("endAt", 0L) + paused)
                    .putLong("pausedAt", 0L).apply();
        }
    }

    /** Stops the clock; the session waits for its result. */
    public static synchronized void endFocus(Context ctx) {
        SharedPreferences focus = ctx.getSharedPreferences("focus", 0);
        String status = focus.getString("status", "idle");
        if ("running".equals(status)) {
            focus.edit().putString("status", "ended").putLong("pausedAt", System.currentTimeMillis()).apply();
        } else if ("paused".equals(status)) {
            focus.edit().putString("status", "ended").apply();
        }
    }

    /** Drops the session; nothing reaches the outbox. */
    public static synchronized void cancelFocus(Context ctx) {
        ctx.getSharedPreferences("focus", 0).edit().putString("status", "idle")
                .remove("id").remove("task").remove("sphere").remove("source").remove("ref").remove("planned")
                .remove("selection").remove("start").remove("endAt").remove("pausedAt").apply();
    }

    public static int elapsedMinutes(Context ctx) {
        SharedPreferences focus = ctx.getSharedPreferences("focus", 0);
        String status = focus.getString("status", "idle");
        if ("idle".equals(status)) return 0;
        long stop = "running".equals(status) ? System.currentTimeMillis() : focus.getLong("pausedAt", 0L);
        long start = focus.getLong("endAt", 0L) - focus.getInt("planned", 0) * 60000L;
        return (int) Math.max(0L, (stop - start) / 60000L);
    }

    /** Ends the session and queues it, with its outcome, for /api/focus/finish. */
    public static synchronized void recordFocusOutcome(Context ctx, String outcome, boolean closed, List<String> closedRefs) {
        SharedPreferences focus = ctx.getSharedPreferences("focus", 0);
        if ("idle".equals(focus.getString("status", "idle"))) return;
        endFocus(ctx);
        try {
            JSONObject entry = new JSONObject()
                    .put("id", focus.getString("id", ""))
                    .put("task", focus.getString("task", ""))
                    .put("sphere", focus.getString("sphere", "other"))
                    .put("source", focus.getString("source", "free"))
                    .put("ref", focus.getString("ref", null))
                    .put("selection", focus.getString("selection", null))
                    .put("planned", focus.getInt("planned", 0))
                    .put("actual", elapsedMinutes(ctx))
                    .put("started_at", Instant.ofEpochMilli(focus.getLong("start", 0L)).toString())
                    .put("ended_at", Instant.ofEpochMilli(focus.getLong("pausedAt", 0L)).toString())
                    .put("timezone", ZoneId.systemDefault().getId())
                    .put("outcome", outcome)
                    .put("closed", closed)
                    .put("closed_refs", new JSONArray(closedRefs));
            synchronized (outboxLock) {
                JSONArray outbox = readOutbox(ctx);
                outbox.put(entry);
                focus.edit().putString("outbox", outbox.toString()).apply();
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
        cancelFocus(ctx);
    }

    public static JSONArray readOutbox(Context ctx) {
        String outbox = ctx.getSharedPreferences("focus", 0).getString("outbox", null);
        try {
            return new JSONArray(outbox != null ? outbox : "[]");
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /** Retires a session: it leaves the outbox and the server is told to cancel it. */
    public static void cancelFocusSession(Context ctx, String id) {
        synchronized (outboxLock) {
            JSONArray outbox = readOutbox(ctx);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < outbox.length(); i++) {
                JSONObject entry = outbox.optJSONObject(i);
                if (entry != null && !id.equals(entry.optString("id"))) kept.put(entry);
            }
            ctx.getSharedPreferences("focus", 0).edit().putString("outbox", kept.toString()).apply();
        }
        try {
            new Thread(new JobTask(ctx.getApplicationContext(), new JSONObject().put("id", id), 5)).start();
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public static HttpURLConnection openPostConnection(Context ctx, int connectTimeoutMs, int readTimeoutMs,
                                                       String path, String token) throws IOException {
        String base = ctx.getSharedPreferences("jarvis_api", 0).getString("base", null);
        URL url = new URL((base != null && !base.isEmpty() ? base : SessionStore.BASE_URL) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    /**
     * Posts body with the session's token and hands onResponse the status and the answer's body
     * (the error body from 400 on). Without a token nothing is sent; a failed request is only
     * logged, and onResponse is not called.
     */
    public static void postJson(Context ctx, String path, JSONObject body, Function2<Object, Object, ?> onResponse) {
        SessionStore auth = SessionStore.instance;
        String token = auth.getAccessToken(ctx);
        if (token == null) return;
        try {
            HttpURLConnection connection = openPostConnection(ctx, 5000, 10000, path, token);
            try {
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                if (status == 401) auth.expireSession(ctx, token);
                InputStream answer = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                onResponse.invoke(status, answer);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w("JarvisApi", path + " failed: " + e.getMessage());
        }
    }

    /**
     * Tells the server the device's time zone. True when that is done or there is nothing to do
     * (the zone was already sent, no session, or the server refuses it); false when it should be
     * tried again.
     */
    public boolean syncTimeZone(Context ctx) {
        String zone = ZoneId.systemDefault().getId();
        SharedPreferences prefs = ctx.getSharedPreferences("jarvis_wake_actions", 0);
        if (zone.equals(prefs.getString("synced_zone", null))) return true;
        if (SessionStore.instance.getAccessToken(ctx) == null) return true;
        Integer status;
        try {
            status = WidgetUtils.postWakeRequest(ctx, "/api/device/timezone", new JSONObject().put("timezone", zone).toString());
        } catch (JSONException e) {
            throw rethrow(e);
        }
        if (status == null) return false;
        if (200 <= status && status < 300) {
            prefs.edit().putString("synced_zone", zone).apply();
            return true;
        }
        return 400 <= status && status < 500;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
