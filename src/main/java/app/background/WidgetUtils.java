/*
 * Gathers the static helpers the background side of the app shares: queuing wake actions and
 * posting them to the server, applying pushed settings, creating notification channels and the
 * lock-screen day card, and drawing home-screen widgets. Widget data flows one way: saveWidgetData
 * writes strings into the "jarvis_widget" preferences, then rebuilds every placed widget and the
 * lock card, and each builder reads those strings back. Wake actions flow the same way:
 * recordWakeAction stores a single JSON action under "pending" in "jarvis_wake_actions", and
 * sendPendingActions later posts it through postWakeRequest. The two lock objects keep a send and
 * a new record from interleaving, so a freshly written action is never removed by a send of an
 * older one.
 */
package app.background;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.alarm.SessionStore;
import app.alarm.SoundPlayer;

import press.newpoint.jarvis.jarvis_app.AssistActivity;
import press.newpoint.jarvis.jarvis_app.ContentWatcher;
import press.newpoint.jarvis.jarvis_app.DayWidget;
import press.newpoint.jarvis.jarvis_app.EveningReceiver;
import press.newpoint.jarvis.jarvis_app.MainActivity;
import press.newpoint.jarvis.jarvis_app.ProgressWidget;
import press.newpoint.jarvis.jarvis_app.R;
import press.newpoint.jarvis.jarvis_app.SettingsPush;
import press.newpoint.jarvis.jarvis_app.TodayWidget;
import press.newpoint.jarvis.jarvis_app.WakeSyncJob;

/**
 * Abstract and holding only static members, so callers use it through the class name rather than
 * through an instance.
 */
public abstract class WidgetUtils {
    /**
     * Does nothing without an access token, or when a job with id 7551 is already pending, so
     * repeated calls do not replace the queued job or reset its backoff. The job needs any
     * network, backs off exponentially from 30 seconds and is persisted across reboots.
     */
    public static void scheduleWakeSync(Context ctx) {
        if (SessionStore.instance.getAccessToken(ctx) == null)
            return;
        var js = ctx.getSystemService(JobScheduler.class);
        if (js.getPendingJob(7551) != null)
            return;
        js.schedule(new JobInfo.Builder(7551,
                new ComponentName(ctx, WakeSyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .build());
    }

    /**
     * pendingLock serialises whole send attempts; actionLock guards only the write and the removal
     * of the "pending" key, so recordWakeAction can store a new action while a slow post is still
     * in flight.
     */
    public static final Object pendingLock = new Object(),
            actionLock = new Object();

    /**
     * Returns true when nothing is left to retry and false when the caller should try again.
     * Traced outcomes: nothing stored gives true; no token, a failed request or a 5xx gives false;
     * 200 or 400 removes the sent action; any other 4xx reports true but leaves the stored action
     * in place.
     */
    public static boolean sendPendingActions(Context context) {
        var ok = false;
        synchronized (pendingLock) {
            var prefs = context.getSharedPreferences("jarvis_wake_actions", 0);
            var pending = prefs.getString("pending", null);

            // An empty queue counts as success.
            if (pending == null) return true;

            Integer code = null;

            // Without a token, code stays null and the method returns false.
            if (SessionStore.instance.getAccessToken(context) != null) {
                code = postWakeRequest(context, "/api/device/alarm", pending);
            }

            if (code != null) {
                // Both 200 and 400 are final answers, so the action is dropped either way rather
                // than retried.
                if (code == 200 || code == 400) {
                    synchronized (actionLock) {
                        // only drop the action that was actually sent
                        if (Intrinsics.areEqual(prefs.getString("pending", null), pending))
                            prefs.edit().remove("pending").apply();

                        // If recordWakeAction stored a newer action during the post, the
                        // comparison above fails, the key survives and ok is false, so the newer
                        // action is sent on the next attempt.
                        ok = !prefs.contains("pending");
                    }
                } else if (401 <= code && code < 500) {
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * Returns the HTTP status, or null when there is no token, when anything in the request
     * throws, or when the session token changed while the request ran.
     */
    public static Integer postWakeRequest(Context context, String path, String body) {
        var auth = SessionStore.instance;
        var token = auth.getAccessToken(context);

        if (token == null) return null;

        try {
            HttpURLConnection connection = FocusController.openPostConnection(context, 3000, 5000, path, token);
            try {
                try (OutputStream stream = connection.getOutputStream()) {
                    // The body is sent as UTF-8 bytes, and try-with-resources closes the stream
                    // before the response code is read.
                    stream.write(body.getBytes(StandardCharsets.UTF_8));
                }

                var rsp = connection.getResponseCode();

                // A 401 expires the session belonging to the token that was used, not whatever
                // token is current.
                if (rsp == 401) auth.expireSession(context, token);

                // A 401 is reported even though expireSession has just run, so callers always see
                // the rejection.
                Integer responseCode = rsp;

                // an answer for a session that was replaced meanwhile is discarded
                if (rsp != 401 && !Intrinsics.areEqual(auth.getAccessToken(context), token))
                    responseCode = null;

                return responseCode;
            } finally {
                // Disconnecting in finally releases the connection on success and when reading the
                // response throws.
                connection.disconnect();
            }
        } catch (Exception ex) {
            // Every exception, including timeouts and I/O errors, becomes a warning log and a null
            // result, which callers treat as retry.
            Log.w("JarvisProtocol", "confirm failed: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Applies a server snapshot key by key; a key that is missing leaves the matching local
     * setting unchanged. Alarms are replaced only when the JSON text differs from the stored copy,
     * voice only with a non-empty string, and the lock-screen flag only when it changes, which
     * also refreshes the card.
     */
    public static void applySettings(SettingsPush service, JSONObject snap) throws JSONException {
        JSONArray alarms = snap.optJSONArray("alarms");

        if (alarms != null) {
            var alarmInstance = FocusController.INSTANCE;

            // While "edit_pending" is set, server alarms are ignored so a local edit is not
            // overwritten; the comparison is on the JSON text, so a different key order or spacing
            // also counts as a change.
            if (!service.getSharedPreferences("jarvis_alarms", 0).getBoolean("edit_pending", false)
                    && !Intrinsics.areEqual(alarms.toString(), FocusController.alarmsJson(service))) {
                String json = alarms.toString();

                alarmInstance.save(service, json, false);
            }
        }
        // JSONObject.isNull is true for a missing key as well as a JSON null, so both skip this
        // block; an empty string is skipped just below.
        if (!snap.isNull("voice")) {
            String voice = snap.optString("voice", "");

            String nonEmptyVoice = voice.length() > 0 ? voice : null;

            if (nonEmptyVoice != null)
                service.getSharedPreferences("jarvis_alarms", 0).edit().putString("voice", nonEmptyVoice).apply();
        }
        if (snap.has("focus_nudge")) {
            // optBoolean falls back to false when the value is not a boolean.
            var nudge = snap.optBoolean("focus_nudge", false);

            service.getSharedPreferences("focus", 0).edit().putBoolean("nudge",
                    nudge).apply();
        }
        if (snap.has("lock_screen")) {
            var lock = snap.optBoolean("lock_screen");

            // Compared with the stored flag using the same default of true that updateLockScreen
            // uses, so only a real change writes and refreshes the card.
            if (lock != WidgetUtils.getWidgetPrefs(service).getBoolean("lock_on", true)) {
                var enabled = snap.optBoolean("lock_screen");

                WidgetUtils.getWidgetPrefs(service).edit().putBoolean("lock_on", enabled).apply();

                WidgetUtils.updateLockScreen(service);
            }
        }
    }

    /**
     * Channel names and descriptions come from getTextOrDefault, so server-supplied text replaces
     * the built-in defaults; creating a channel that already exists only updates its name and
     * description on Android.
     */
    public static void createNotificationChannels(Context ctx) {
        var mgr = ctx.getSystemService(NotificationManager.class);

        NotificationChannel jarvis = NotificationFactory.createJarvisChannel(getTextOrDefault(ctx, "channel_jarvis", "PlanMe"));
        jarvis.setDescription(getTextOrDefault(ctx,
                "channel_jarvis_desc", "Напоминания и сообщения PlanMe"));

        mgr.createNotificationChannel(jarvis);

        NotificationChannel quiet = NotificationFactory.createQuietChannel(getTextOrDefault(ctx, "channel_quiet", "Тихие напоминания"));

        mgr.createNotificationChannel(quiet);
    }

    /**
     * NEW_TASK is required when starting an activity from a widget or notification context, and
     * SINGLE_TOP reuses an instance already on top; "hands_free" carries the voice flag.
     */
    public static Intent buildAssistIntent(Context context, boolean voice) {
        var assistIntent = new Intent(context, AssistActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("hands_free", voice);

        return assistIntent;
    }

    public static PendingIntent buildAssistPendingIntent(Context c, boolean voice) {
        // Request codes 7 and 8 keep the two variants as separate PendingIntents; extras do not
        // count in intent equality, so with one shared code FLAG_UPDATE_CURRENT would make the
        // last call overwrite the other's "hands_free" value.
        var pendingIntent = PendingIntent.getActivity(c, !voice ? 7 : 8,
                buildAssistIntent(c, voice),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    /**
     * Shows or removes the ongoing day card with id 9201. It is posted only when lock_on is true,
     * the clock is inside the daily window, the headline is non-empty and lock_day equals today's
     * date; every other path cancels the card.
     */
    public static void updateLockScreen(Context context) {
        var store = getWidgetPrefs(context);

        // One-time cleanup of broadcasts to EveningReceiver with request codes 0 and 1.
        // FLAG_NO_CREATE returns null when no such PendingIntent exists, so this never creates a
        // new one.
        if (!store.getBoolean("legacy_bedtime_cancelled", false)) {
            var am = context.getSystemService(AlarmManager.class);

            for (int id = 0; id < 2; id++) {
                PendingIntent pi = PendingIntent.getBroadcast(context, id,
                        new Intent(context, EveningReceiver.class),
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pi != null) {
                    am.cancel(pi);
                }
            }

            // Set after the loop whether or not anything was found, so the cleanup runs at most
            // once per preference file.
            store.edit().putBoolean("legacy_bedtime_cancelled", true).apply();
        }
        if (!getWidgetPrefs(context).getBoolean("lock_on", true)) {
            cancelLockNotification(context);
            return;
        }
        var calendar = Calendar.getInstance();
        // Minutes since midnight, e.g. 07:15 gives 7*60+15 = 435, inside the 360 to 1350 window.
        var minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60
                + calendar.get(Calendar.MINUTE);

        // the lock screen card is shown from 06:00 until 22:30
        if (360 <= minutes && minutes < (22 * 60 + 30)) {
            var prefs = getWidgetPrefs(context);
            var headline = prefs.getString("lock_headline", "");

            String headlineText = headline != null ? headline : "";

            // lock_day must match LocalDate.toString(), the yyyy-MM-dd form of today's date, so a
            // card saved on an earlier day is not shown.
            if (headlineText.length() != 0 && Intrinsics.areEqual(prefs.getString("lock_day", ""), LocalDate.now()
                    .toString())) {
                // Collects the values stored under next, goal and moment in that order, skipping
                // missing and blank ones.
                Iterable fieldKeys = ArraysKt.asList(new String[]{"next", "goal", "moment"});

                List<String> fieldValues = new ArrayList<>();

                for (Object key : fieldKeys) {
                    String rawValue = prefs.getString((String) key, null);
                    String value = (rawValue == null || StringsKt.isBlank(rawValue)) ? null : rawValue;

                    if (value != null) fieldValues.add(value);
                }

                String title = getTextOrDefault(context, "lock_day_title", "");
                var zone = ZoneId.systemDefault();
                // Epoch millis of 22:30 today in the system zone, the same end as the display
                // window, used for the timeout below.
                var dayEnd = LocalDate.now(zone).atTime(22, 30)
                        .atZone(zone).toInstant().toEpochMilli();

                Collection headlineLines = CollectionsKt.listOf(headlineText);

                List<Object> bodyLines = new ArrayList<>(headlineLines.size() + fieldValues.size());
                bodyLines.addAll(headlineLines);
                bodyLines.addAll(fieldValues);

                // Headline first, then each field, with a blank line between: headline "A" and
                // next "B" give "A\n\nB".
                String body = String.join("\n\n", (List) bodyLines);

                var mgr = context.getSystemService(NotificationManager.class);

                // The channel is rebuilt on every update with no badge, sound or vibration and
                // public lock-screen visibility.
                NotificationChannel lock = NotificationFactory.createLockChannel(getTextOrDefault(context, "channel_lock", "Экран блокировки"));
                lock.setDescription(getTextOrDefault(context,
                        "channel_lock_desc", "Тихая карточка дня"));

                lock.setShowBadge(false);
                lock.setSound(null, null);
                lock.enableVibration(false);
                lock.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                mgr.createNotificationChannel(lock);

                // Ongoing and alert-once, so repeated notify calls with the same id update the
                // card silently. The timeout is the time left until 22:30, at least 1 ms; at 22:00
                // it is 1,800,000 ms.
                Notification.Builder builder = NotificationFactory.createLockBuilder(context)
                        .setSmallIcon(2131165308)
                        .setColor(context.getColor(2131034183))
                        .setContentTitle(title)
                        .setContentText(headlineText)
                        .setContentIntent(buildAssistPendingIntent(context, false))
                        .setSubText(getTextOrDefault(context, "say_to", "Сказать PlanMe"))
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .setLocalOnly(true)
                        .setOngoing(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setTimeoutAfter(Math.max(1L, dayEnd - System.currentTimeMillis()));

                Notification notification = builder.build();

                // Uses the same id 9201 that cancelLockNotification cancels.
                context.getSystemService(NotificationManager.class).notify(9201, notification);
                return;
            }
        }
        // Reached outside the window, with an empty headline, or when the stored day is not today.
        cancelLockNotification(context);
    }

    /**
     * Below API 31 only the full layout is returned. From 31 on, two size-keyed variants are
     * passed on, the compact one at 240x200 and the full one at 240x420, so the launcher can pick
     * one for the widget's size.
     */
    public static RemoteViews buildDayViews(Context context) {
        if (Build.VERSION.SDK_INT < 31) return buildTodayViews(context, false);
        var medium = new Pair<>(new SizeF(240.0f, 200.0f), buildTodayViews(context, true));
        var large = new Pair<>(new SizeF(240.0f, 420.0f), buildTodayViews(context, false));
        return NotificationFactory.fromSizes(MapsKt.mapOf(medium, large));
    }

    /**
     * Cancels the lock card posted by updateLockScreen under the same id.
     */
    public static void cancelLockNotification(Context context) {
        context.getSystemService(NotificationManager.class).cancel(9201);
    }

    /**
     * Returns null when hero_level is not an integer or progress_on is "0", and callers then hide
     * the ring. Otherwise it draws a square bitmap: a track circle, a progress arc, two guide
     * rings, one beam per category and the level number in the centre.
     */
    public static Bitmap buildProgressBitmap(Context context, int dpSize) {
        var prefs = getWidgetPrefs(context);
        var levelRaw = prefs.getString("hero_level", "");
        Integer level = StringsKt.toIntOrNull(levelRaw != null ? levelRaw : "");
        if (level == null || Intrinsics.areEqual(prefs.getString("progress_on", "1"), "0")) return null;

        // dp to pixels, truncated: 150 dp at density 2.0 gives 300 px.
        int size = (int) (dpSize * context.getResources().getDisplayMetrics().density);

        var fracRaw = prefs.getString("hero_frac", "");
        var fracText = fracRaw != null ? fracRaw : "";
        Float frac;
        try {
            // A hero_frac that does not parse becomes 0, which still shows the minimum arc below.
            frac = StringsKt.toFloatOrNull(fracText) != null ? Float.parseFloat(fracText) : null;
        } catch (NumberFormatException ex) {
            frac = null;
        }

        float frac_result = frac != null ? frac : 0.0f;
        var spheres = prefs.getString("spheres", "");
        // Each comma-separated entry is split again into a name and a count; entries whose second
        // part is not an integer are dropped.
        List sphereEntries = StringsKt.split(spheres != null ? spheres : "", new char[]{','},
                false, 0);

        List<Pair<String, Integer>> sphereRows = new ArrayList<>();

        for (Object entry : sphereEntries) {
            List parts = StringsKt.split((String) entry, new char[]{}, false, 0);
            Pair<String, Integer> row;

            Integer count = parts.size() < 2 ? null : StringsKt.toIntOrNull((String) parts.get(1));

            if (count != null) {
                row = new Pair<>((String) parts.get(0), count);
            } else {
                row = null;
            }

            if (row != null) sphereRows.add(row);
        }

        // With duplicate names the later entry wins, since toMap keeps the last pair for a key.
        Map rawCounts = MapsKt.toMap(sphereRows);

        // Drawing walks this fixed category list, not the stored entries, so unknown names in
        // prefs are ignored and missing categories default to a count of 1.
        final List categories = GoalCategories.categoryNames;

        final var bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        final var canvas = new Canvas(bmp);

        final var f = (float) size;

        final var c = f / 2.0f;

        // For a 300 px bitmap: c = 150, stroke = 16.5 and r = 133.5, so the stroke stays inside
        // the bitmap edge.
        var stroke = 0.055f * f;
        var r = c - stroke;

        var circle = new RectF(c - r, c - r, c + r, c + r);

        var paint = new Paint(1);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);

        paint.setColor(context.getColor(2131034226));

        canvas.drawCircle(c, c, r, paint);

        // Clamped to 0..1, and the sweep is at least 3% (10.8 degrees), so a zero fraction still
        // shows a dot; the arc starts at -90 degrees, the top, and runs clockwise.
        final var fraction = frac_result < 0.0f ? 0.0f : frac_result > 1.0f ? 1.0f : frac_result;

        var sweep = 360.0f * Math.max(fraction, 0.03f);
        var arc = new Paint(1);

        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setStrokeCap(Paint.Cap.ROUND);

        arc.setColor(context.getColor(2131034184));

        canvas.drawArc(circle, -90.0f, sweep, false, arc);

        // center is the radius of the inner core area and outer the radius where nodes may end;
        // for 300 px these are 57 and 133.5 - 26.4 = 107.1.
        final var center = 0.19f * f;
        var outer = r - stroke * 1.6f;

        var track = new Paint(1);

        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(Math.max(1.0f, 0.004f * f));

        track.setColor(context.getColor(2131034227));

        for (Object tier : ArraysKt.asList(new Double[]{2.0, 5.0})) {
            // Radius for level n is center + (outer - center) * ((1 - 0.8^n) * 0.66 + 0.34); tier
            // 2 gives a fraction of about 0.578 and tier 5 about 0.784.
            float ring = (outer - center)
                    * (float) ((1 - Math.pow(0.8, ((Number) tier).doubleValue())) * 0.66 + 0.34) + center;

            canvas.drawCircle(c, c, ring, track);
        }
        final var sphereCount = categories.size();

        Map counts = rawCounts;

        for (int ix = 0; ix < sphereCount; ix++) {
            final var sphere = (String) categories.get(ix);

            Number number = (Number) counts.get(sphere);
            // A missing count defaults to 1, giving exponent 0 and the innermost position at 34%
            // of the span; using shelf - 1 places a count of 3 on the tier-2 ring and a count of 6
            // on the tier-5 ring.
            var shelf = number != null ? number.intValue() : 1;

            Map colorIds = GoalCategories.categoryColors;

            Object colorId = colorIds.get(sphere);

            // A category with no colour entry throws, which aborts the whole bitmap rather than
            // skipping that category.
            if (colorId == null && !colorIds.containsKey(sphere)) {
                throw new NoSuchElementException("Key " + sphere + " is missing in the map.");
            }

            var tint = context.getColor(((Number) colorId).intValue());

            // spheres are spread evenly around the circle, starting at the top
            var shelf_angle = (-1.5707963267948966) + (ix * 2 * 3.141592653589793 / sphereCount);

            var cos = (float) Math.cos(shelf_angle);
            var sin = (float) Math.sin(shelf_angle);
            float node_r = (outer - center) * (float) ((1 - Math.pow(0.8, shelf - 1.0)) * 0.66 + 0.34) + center;
            var x1 = c + (cos * center);
            var y1 = c + (sin * center);
            var x2 = c + (cos * node_r);
            var y2 = c + (sin * node_r);

            var beam = new Paint(1);

            beam.setStrokeWidth(0.03f * f);
            beam.setStrokeCap(Paint.Cap.ROUND);

            int tr = Color.red(tint);
            int tg = Color.green(tint);
            int tb = Color.blue(tint);

            // The beam fades from a faint tint (alpha 40) at the core to the full tint at the
            // node.
            beam.setShader(new LinearGradient(x1, y1, x2, y2, Color.argb(40, tr, tg, tb), tint,
                    Shader.TileMode.CLAMP));

            canvas.drawLine(x1, y1, x2, y2, beam);

            var halo = new Paint(1);

            halo.setColor(Color.argb(46, tr, tg, tb));

            // A translucent halo (alpha 46) at 4% of the size, under a solid dot at 2.2%.
            canvas.drawCircle(x2, y2, 0.04f * f, halo);

            var blob = new Paint(1);

            blob.setColor(tint);

            canvas.drawCircle(x2, y2, 0.022f * f, blob);

        }

        var core = new Paint(1);

        core.setColor(context.getColor(2131034234));
        // The core disc is slightly smaller than the inner radius, so the inner beam ends are left
        // visible.
        canvas.drawCircle(c, c, center * 0.92f, core);

        var label = new Paint(1);

        label.setColor(context.getColor(2131034235));
        label.setTextAlign(Paint.Align.CENTER);
        label.setTextSize(0.17f * f);
        label.setTypeface(Typeface.create(Typeface.DEFAULT, 1));

        // level cannot be null here, because a null level returned earlier.
        String num = String.valueOf(level.intValue());

        // ascent is negative and descent positive, so subtracting half their sum centres the
        // text's glyph box vertically on c.
        float baseline = c - ((label.ascent() + label.descent()) / 2.0f);

        canvas.drawText(num, c, baseline, label);
        return bmp;
    }

    /**
     * Draws the ring at 150 dp. The caption is a fallback prompt when there is no bitmap,
     * otherwise the label, a space and the level, so an empty label leaves a leading space.
     * Request code 2 keeps this click intent apart from codes 0 and 1 used by the other widgets.
     */
    public static RemoteViews buildProgressViews(Context context) {
        var prefs = getWidgetPrefs(context);
        var views = new RemoteViews(context.getPackageName(), R.layout.widget_progress);
        var bmp = buildProgressBitmap(context, 150);
        if (bmp != null) views.setImageViewBitmap(R.id.wp_ring, bmp);
        var levelRaw = prefs.getString("hero_level", "");
        var level = levelRaw != null ? levelRaw : "";
        var labelRaw = prefs.getString("lbl_level", "");

        var label = labelRaw != null ? labelRaw : "";
        var text = bmp == null ? "Открой приложение" : (label.length() == 0 ? "" : label) + " " + level;

        views.setTextViewText(R.id.wp_caption, text);

        var pi = PendingIntent.getActivity(context, 2,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.wp_root, pi);
        return views;
    }

    /**
     * Stores one action as the only pending entry, replacing any earlier one, then applies its
     * local effects. The action must be empty, or "postpone" or "snooze" with an until in the
     * future; anything else fails the check. Any throwable, including JSONException, is rethrown
     * unchanged through rethrow.
     */
    public static void recordWakeAction(Context ctx, String action, long until, boolean assistant) {
        try {
            var action_result = action;
            var until_result = until;
            final var currentTimeMillis = System.currentTimeMillis();
            final var field = new String[]{"postpone", "snooze"};

            var allowedUntil = SetsKt.setOf(field);
            if (!(action_result.equals("") ||
                    (allowedUntil.contains(action_result) && until_result > currentTimeMillis))) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            // Each record gets a fresh random UUID and the current instant and zone id in ISO
            // form; until is added only when positive.
            var json = new JSONObject().put("",
                            UUID.randomUUID().toString()).put("action", action_result)
                    .put("occurred_at", Instant.ofEpochMilli(currentTimeMillis).toString())
                    .put("timezone", ZoneId.systemDefault().getId());

            if (until_result > 0) {
                json.put("until", Instant.ofEpochMilli(until_result).toString());
            }
            // occurred keeps the raw millis beside the JSON.
            final var e = ctx.getSharedPreferences("jarvis_wake_actions", 0).edit()
                    .putString("pending", json.toString()).putLong("occurred",
                            currentTimeMillis);

            // An empty action records the zone and local day it happened on; any other action
            // clears both.
            if (action.equals("")) {
                var zone = ZoneId.systemDefault();
                e.putString("closed_zone", zone.getId())
                        .putString("closed_day", Instant.ofEpochMilli(currentTimeMillis)
                                .atZone(zone).toLocalDate().toString());
            } else {
                e.remove("closed_day").remove("closed_zone");
            }

            // Written under actionLock, so it cannot fall between sendPendingActions' compare and
            // remove.
            synchronized (actionLock) {
                e.apply();
            }

            var alarmInstance = FocusController.INSTANCE;

            switch (action) {
                // Empty action: clears any postponement, reschedules the next alarm and clears the
                // wake state.
                case "" -> {
                    ctx.getSharedPreferences("jarvis_alarms", 0).edit().remove("postponed_at").apply();
                    alarmInstance.scheduleNextAlarm(ctx);
                    FocusController.clearWakeState(ctx, assistant);
                }
                case "snooze" -> {
                    // Players and the ringing activity are stopped on the main thread; snoozed is
                    // set on the activity before its ringer is stopped.
                    FocusController.runOnMain(() -> {
                        var ringing = alarmPlayer;
                        if (ringing != null) ringing.stop();
                        var ref = FocusController.instanceRef;
                        var activity = ref != null ? ref.get() : null;
                        if (activity != null) {
                            activity.snoozed = true;
                            if (activity.ringer != null) activity.ringer.stop();
                        }
                    });
                    FocusController.cancelFocusNotification(ctx);
                    // snooze_at is saved before rescheduling, so scheduleNextAlarm reads the new
                    // time.
                    ctx.getSharedPreferences("jarvis_alarms", 0).edit().putLong("snooze_at", until).apply();
                    alarmInstance.scheduleNextAlarm(ctx);
                    FocusController.showWakeNotification(ctx, null, null);
                }
                case "postpone" -> {
                    // Postpone clears the wake state first, then saves postponed_at and
                    // reschedules.
                    FocusController.clearWakeState(ctx, assistant);
                    ctx.getSharedPreferences("jarvis_alarms", 0).edit().putLong("postponed_at", until).apply();
                    alarmInstance.scheduleNextAlarm(ctx);
                }
                default -> {
                }
            }
        } catch (Throwable th) {
            // Throws the caught throwable itself; the throw keyword only tells the compiler this
            // path ends.
            throw rethrow(th);
        }
    }

    /**
     * Only keys listed in TodayWidget.widgetKeys and present in the map are written, with null
     * values stored as ""; keys absent from the map keep their old values. day defaults to today,
     * while lock_headline and lock_day are always overwritten, with "" when absent, which hides
     * the lock card.
     */
    public static void saveWidgetData(Context context, Map<String, String> keys) {
        final var e = getWidgetPrefs(context).edit();
        final var map = keys;

        List<String> presentKeys = new ArrayList<>();
        for (Object key : TodayWidget.widgetKeys) {
            if (map.containsKey((String) key)) presentKeys.add((String) key);
        }

        for (var key : presentKeys) {
            var stored = map.get(key);
            final var value = stored != null ? stored : "";

            e.putString(key, value);
        }

        final var rawDay = map.get("day");
        final var day = rawDay != null ? rawDay : LocalDate.now().toString();

        e.putString("day", day);

        final var rawLockHeadline = map.get("lock_headline");
        final var lockHeadline = rawLockHeadline != null ? rawLockHeadline : "";

        e.putString("lock_headline", lockHeadline);

        final var rawLockDay = map.get("lock_day");
        final var lockDay = rawLockDay != null ? rawLockDay : "";

        e.putString("lock_day", lockDay);

        // commit writes to disk before returning, unlike apply, so the new values are stored
        // before the widgets are rebuilt.
        e.commit();

        var manager = AppWidgetManager.getInstance(context);

        var widget_ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, TodayWidget.class));

        // TodayWidget instances get buildSummaryViews, DayWidget instances buildDayViews and
        // ProgressWidget instances buildProgressViews; providers with no placed widgets return
        // empty id arrays and are skipped.
        for (var update_id : widget_ids) {
            manager.updateAppWidget(update_id, buildSummaryViews(context));
        }
        var widget_ids2 = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, DayWidget.class));

        for (var update_id2 : widget_ids2) {
            manager.updateAppWidget(update_id2, buildDayViews(context));
        }
        var widget_ids3 = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, ProgressWidget.class));

        for (var update_id3 : widget_ids3) {
            manager.updateAppWidget(update_id3, buildProgressViews(context));
        }
        // The lock card is refreshed last, so it picks up the new headline and day.
        updateLockScreen(context);
    }

    /**
     * The label is always set; the row is GONE (8) when value is empty and VISIBLE (0) otherwise,
     * so value must not be null.
     */
    public static void setRowViews(RemoteViews views, int rowId, int labelId, int valueId,
                                   String label, String value) {
        views.setTextViewText(labelId, label);
        views.setTextViewText(valueId, value);
        views.setViewVisibility(rowId, value.length() == 0 ? 8 : 0);
    }

    /**
     * Reads the secure setting that lists enabled accessibility services as flattened component
     * names; true only when one entry names this package and the ContentWatcher class. A missing
     * setting and entries that fail to unflatten count as not enabled.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        var enabled = Settings.Secure.getString(context.getContentResolver(),
                "enabled_accessibility_services");

        if (enabled == null) return false;

        List raw = StringsKt.split(enabled,
                new char[]{}, false, 0);

        for (Object service : raw) {
            ComponentName name = ComponentName.unflattenFromString((String) service);
            if (name != null && Intrinsics.areEqual(name.getPackageName(), context.getPackageName())
                    && Intrinsics.areEqual(name.getClassName(), ContentWatcher.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when closedAt is in the future, more than three hours (10,800,000 ms) ago, or
     * usage access is not granted. It then scans usage events from 21:00 of the previous day until
     * closedAt or 06:00 of closedAt's day, whichever is earlier, looking for an unlocked session
     * of at least ten minutes in which another app came to the front. Example: unlock at 23:00,
     * another app resumed at 23:02, screen off at 23:15 gives true.
     */
    public static boolean wasRecentlyUsed(Context ctx, long closedAt) {
        final var start = System.currentTimeMillis();
        var stats = closedAt > start || start - closedAt > 10800000L;

        if (stats) return false;
        var ops = ctx.getSystemService(AppOpsManager.class);
        // Mode 0 is AppOpsManager.MODE_ALLOWED; before API 29 the usage-stats op is checked by its
        // string name.
        var granted = (Build.VERSION.SDK_INT < 29 ?
                ops.checkOpNoThrow("android:get_usage_stats", Process.myUid(),
                        ctx.getPackageName()) : NotificationFactory.unsafeCheckOp(ops, Process.myUid(),
                ctx.getPackageName())) == 0;

        if (!granted) return false;

        final var id = ZoneId.systemDefault();
        var zoned = Instant.ofEpochMilli(closedAt).atZone(id);
        var day = zoned.toLocalDate();
        var dayZoned = day.atStartOfDay(zoned.getZone());

        var queryStart = dayZoned.minusHours(3L).toInstant().toEpochMilli();
        // For closedAt at 08:00 the end is capped at 06:00; for closedAt at 05:00 it is 05:00.
        var queryEnd = Math.min(closedAt, dayZoned.plusHours(6L).toInstant().toEpochMilli());

        // Windows shorter than ten minutes are not scanned.
        if (queryEnd - queryStart < 600000) {
            return false;
        }

        var event = ctx.getSystemService(UsageStatsManager.class).queryEvents(queryStart, queryEnd);

        if (event == null) return false;
        // One Event object is reused and refilled by getNextEvent on every pass.
        var evt = new UsageEvents.Event();
        long screenOnAt = 0L;
        var foreignForeground = false;

        // looks for an unlock of at least ten minutes during which another app came to the front
        while (event.hasNextEvent()) {
            event.getNextEvent(evt);

            switch (evt.getEventType()) {
                case UsageEvents.Event.ACTIVITY_RESUMED -> {
                    // Only counts while a session is open, and resumes of this app's own
                    // activities never count.
                    if (screenOnAt != 0 && !Intrinsics.areEqual(evt.getPackageName(), ctx.getPackageName()))
                        foreignForeground = true;
                }
                // Screen off or keyguard shown ends the session, returning true if it qualified,
                // and resets the state otherwise.
                case UsageEvents.Event.SCREEN_NON_INTERACTIVE, UsageEvents.Event.KEYGUARD_SHOWN -> {
                    if (foreignForeground && screenOnAt != 0
                            && evt.getTimeStamp() - screenOnAt >= 600000) return true;
                    screenOnAt = 0L;
                    foreignForeground = false;
                }
                case UsageEvents.Event.KEYGUARD_HIDDEN -> {
                    // Only the first unlock starts a session; further hidden events do not move
                    // its start.
                    if (screenOnAt == 0) {
                        screenOnAt = evt.getTimeStamp();
                    }
                }
                default -> {
                }
            }
        }

        // A session still open when the events run out counts if it lasted ten minutes up to
        // queryEnd.
        return foreignForeground && screenOnAt != 0
                && queryEnd - screenOnAt >= 600000;
    }

    /**
     * Mode 0 is MODE_PRIVATE; widget values, lock-card data and text overrides all share this
     * file.
     */
    public static SharedPreferences getWidgetPrefs(Context context) {
        return context.getSharedPreferences("jarvis_widget", 0);
    }

    /**
     * The cast to T is erased at runtime, so the original throwable, checked or not, is thrown
     * without wrapping; the RuntimeException return type lets callers write "throw rethrow(th)".
     * It never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Override texts are stored under "txt_" plus the key, e.g. "txt_say_to"; a missing or empty
     * value gives the fallback.
     */
    public static String getTextOrDefault(Context ctx, String key, String fallback) {
        var sp = getWidgetPrefs(ctx);
        var rawTxt = sp.getString("txt_" + key, null);

        if (rawTxt != null && rawTxt.length() > 0) return rawTxt;
        return fallback;
    }

    /**
     * compact selects the smaller variant: the ring is 72 dp instead of 96, the goal and next
     * values are blanked so their rows hide, and the last row is refilled when there is no moment.
     * The refresh button opens MainActivity with request code 1.
     */
    public static RemoteViews buildTodayViews(Context ctx, boolean compact) {
        var prefs = getWidgetPrefs(ctx);
        var views = new RemoteViews(ctx.getPackageName(), R.layout.widget_today);

        var rawDate = prefs.getString("date", "");

        views.setTextViewText(R.id.wt_date, rawDate != null ? rawDate : "");

        var rawUpdated = prefs.getString("updated", "");
        views.setTextViewText(R.id.wt_updated, rawUpdated != null ? rawUpdated : "");

        var rawHeadline = prefs.getString("headline", "");

        var headline = rawHeadline != null ? rawHeadline : "";
        // An empty headline shows the built-in prompt to open the app.
        headline = headline.length() == 0 ? "Открой приложение, чтобы обновить" : headline;

        views.setTextViewText(R.id.wt_headline, headline);

        var progress = prefs.getString("", "");

        var raw_progress = progress != null ? progress : "";
        progress = raw_progress.length() == 0 ? "" : raw_progress;

        views.setTextViewText(R.id.wt_caption, progress);

        var rawPlan = prefs.getString("plan", "");

        var plan = rawPlan != null ? rawPlan : "";

        views.setTextViewText(R.id.wt_plan, plan);

        var bmpSize = compact ? 72 : 96;
        var progressBmp = buildProgressBitmap(ctx, bmpSize);

        // The ring view is hidden when no bitmap is drawn, i.e. with no valid level or progress
        // switched off.
        views.setViewVisibility(R.id.wt_priority_ring, progressBmp == null ? 8 : 0);

        if (progressBmp != null) views.setImageViewBitmap(R.id.wt_priority_ring,
                progressBmp);

        // From API 31 the ring view is sized to the same dp value the bitmap was drawn for.
        if (Build.VERSION.SDK_INT >= 31) {
            float ringSize = bmpSize;

            NotificationFactory.setRingWidth(views, ringSize);
            NotificationFactory.setRingHeight(views, ringSize);
        }

        var raw_deadline = prefs.getString("lbl_deadline", "");

        var lbl_deadline = raw_deadline != null ? raw_deadline : "";
        lbl_deadline = lbl_deadline.length() == 0 ? "" : lbl_deadline;

        var deadline_val = prefs.getString("deadline", "");

        var deadline = deadline_val != null ? deadline_val : "";

        setRowViews(views, R.id.wt_meta_deadline, R.id.wt_meta_deadline_label,
                R.id.wt_meta_deadline_value, lbl_deadline, deadline);

        var focus_prefs = prefs.getString("", "");
        var raw_focus = focus_prefs != null ? focus_prefs : "";
        var lbl_focus = raw_focus.length() == 0 ? "" : raw_focus;

        // Forcing goal to "" in compact mode makes setRowViews hide the row.
        var goal_val = compact ? "" : prefs.getString("goal",
                "");
        var goal = goal_val != null ? goal_val : "";

        setRowViews(views, R.id.wt_meta_goal, R.id.wt_meta_goal_label,
                R.id.wt_meta_goal_value, lbl_focus, goal);

        var next_focus = prefs.getString("", "");

        var raw_next = next_focus != null ? next_focus : "";
        var lbl_next = raw_next.length() == 0 ? "" : raw_next;

        var next_val = compact ? "" : prefs.getString("",
                "");
        var next = next_val != null ? next_val : "";

        setRowViews(views, R.id.wt_meta_next, R.id.wt_meta_next_label,
                R.id.wt_meta_next_value, lbl_next, next);

        var moment_val = prefs.getString("moment", "");

        var moment = moment_val != null ? moment_val : "";
        var collapse = compact;

        // the compact layout reuses the last row when there is no moment to show
        if (collapse && moment.length() == 0) {

            var no_label = "";
            var label_val = prefs.getString("", no_label);

            var raw_label = label_val != null ? label_val : no_label;
            var row_label = raw_label.length() == 0 ? no_label : raw_label;
            var no_value = "";
            var value_val = prefs.getString("", no_value);

            var row_value = value_val != null ? value_val : no_value;

            setRowViews(views,
                    R.id.wt_meta_next,
                    R.id.wt_meta_next_label,
                    R.id.wt_meta_next_value,
                    row_label,
                    row_value);
        }

        views.setTextViewText(R.id.wt_moment_text, moment);

        // The moment pill is hidden when the moment is empty.
        views.setViewVisibility(R.id.wt_moment_pill,
                moment.length() == 0 ? 8 : 0);

        views.setOnClickPendingIntent(R.id.wt_refresh_button,
                PendingIntent.getActivity(ctx,
                        1,
                        new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        views.setOnClickPendingIntent(R.id.wt_assist_button,
                buildAssistPendingIntent(ctx, false));

        // Content description for the assist button, so accessibility services can read it.
        var say_txt = getTextOrDefault(ctx,
                "say_to",
                "Сказать " + "PlanMe");

        views.setContentDescription(R.id.wt_assist_button, say_txt);
        return views;
    }


    /**
     * Fills the widget_day layout. The headline is set only when non-empty; otherwise no action is
     * recorded and the layout's own text stays. The rows, goal and moment views hide when empty,
     * and the open button uses request code 0.
     */
    public static RemoteViews buildSummaryViews(Context context) {
        var prefs = getWidgetPrefs(context);
        var views = new RemoteViews(context.getPackageName(),
                R.layout.widget_day);

        var focus = prefs.getString("headline", null);

        if (focus != null) {
            focus = focus.length() > 0 ? focus : null;
            if (focus != null) views.setTextViewText(R.id.wd_headline, focus);
        }
        var rawRows = prefs.getString("rows", "");
        var rows = rawRows != null ? rawRows : "";

        views.setTextViewText(R.id.wd_rows, rows);

        views.setViewVisibility(R.id.wd_rows, rows.length() == 0 ? 8 : 0);

        var rawUpdated = prefs.getString("updated", "");
        var updated = rawUpdated != null ? rawUpdated : "";

        views.setTextViewText(R.id.wd_updated, updated);

        var goal_val = prefs.getString("goal", "");
        var goal = goal_val != null ? goal_val : "";


        views.setTextViewText(R.id.wd_goal, goal);

        views.setViewVisibility(R.id.wd_goal_pill, goal.length() == 0 ? 8 : 0);

        var rawMoment = prefs.getString("moment", "");
        var moment = rawMoment != null ? rawMoment : "";


        views.setTextViewText(R.id.wd_moment, moment);

        views.setViewVisibility(R.id.wd_moment_pill, moment.length() == 0 ? 8 : 0);

        views.setOnClickPendingIntent(R.id.wd_open, PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        views.setOnClickPendingIntent(R.id.wd_assist,
                buildAssistPendingIntent(context, false));

        var say_txt = getTextOrDefault(context,
                "say_to", "Сказать " + "PlanMe");

        views.setContentDescription(R.id.wd_assist, say_txt);
        return views;
    }

    /**
     * Snoozing stops this player on the main thread when it is non-null.
     */
    public static SoundPlayer alarmPlayer;
    public static SoundPlayer mediaPlayer;
}
