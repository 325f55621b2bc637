/*
 * Routes Firebase data messages by their kind field. Settings and widget values are saved, reply
 * sends a reply, update may post an update notice, and focus_start starts a focus session.
 * Protocol and protocol_done show or clear notifications per protocol name, and wake is handled on
 * its own path. In the pilot app each message must first match the stored session's account_id and
 * session_id. Protocol messages pass a staleness filter built on issued_at_ms and per-name
 * timestamps in jarvis_wake_actions. New tokens, sent ids and send errors go to Relay instances
 * that are created on first use.
 */
package press.newpoint.jarvis.jarvis_app;

import app.alarm.SessionStore;
import app.background.FocusController;
import app.background.NotificationFactory;
import app.background.ReplyHandler;
import app.background.UpdateInstaller;
import app.background.WidgetUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import relay.Relay;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SettingsPush extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        try {
            SessionStore store = SessionStore.instance;
            Map<String, String> data = msg.getData();
            // In the pilot app, a missing session or a mismatch in account_id or session_id drops
            // the message. getString throws if the stored session lacks a key, and the outer catch
            // rethrows that error.
            if (SessionStore.isPilotApp(this)) {
                JSONObject s = store.getSession(this);
                if (s == null
                        || !Intrinsics.areEqual(data.get("account_id"),
                        s.getString("account_id"))
                        || !Intrinsics.areEqual(data.get("session_id"),
                        s.getString("session_id")))
                    return;
            }
            // Bad settings JSON is logged and swallowed, so the later kind checks still run;
            // absent values become an empty object.
            if (Intrinsics.areEqual(msg.getData().get("kind"), "settings"))
                try {
                    String v = (String) msg.getData().get("values");
                    WidgetUtils.applySettings(this, new JSONObject(v == null ? "{}" : v));
                } catch (Exception e) {
                    android.util.Log.w("JarvisSettings", "settings push failed: "
                            + e.getMessage());
                }
            // A reply needs both a non-empty cid and non-empty text, and the handler returns here
            // either way.
            if (Intrinsics.areEqual(msg.getData().get("kind"), "reply")) {
                String cid = (String) msg.getData().get("cid");
                String body = (String) msg.getData().get("text");
                if (cid != null && !cid.isEmpty()
                        && body != null && !body.isEmpty())
                    ReplyHandler.INSTANCE.sendReply(this, cid, body);
                return;
            }
            if (Intrinsics.areEqual(msg.getData().get("kind"), "update")) {
                String raw = (String) msg.getData().get("code");
                // A code that is not a valid long becomes null and is ignored. For example, code
                // 12 against installed 11 qualifies, while 11 does not.
                Long latest = raw == null ? null : StringsKt.toLongOrNull(raw);
                if (latest != null && latest > getPackageManager()
                        .getPackageInfo(getPackageName(), 0).getLongVersionCode()) {
                    // getMyMemoryState fills in this process's importance, so the notice appears
                    // only while the app is not in the foreground.
                    ActivityManager.RunningAppProcessInfo info =
                            new ActivityManager.RunningAppProcessInfo();
                    ActivityManager.getMyMemoryState(info);
                    if (info.importance
                            != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        UpdateInstaller.showUpdateNotification(this,
                                WidgetUtils.getTextOrDefault(this,
                                        "update_available", "Доступно обновление"),
                                WidgetUtils.getTextOrDefault(this,
                                        "update_available_text",
                                        "Открой приложение, чтобы обновить"));
                    }
                }
            }
            if (Intrinsics.areEqual(msg.getData().get("kind"), "focus_start")) {
                // start_at is parsed first as an offset date-time; a parse failure is ignored and
                // leaves epoch null.
                Long epoch = null;
                Map<String, String> d = msg.getData();
                String since = (String) d.get("start_at");
                if (since != null) try {
                    epoch = java.time.OffsetDateTime.parse(since)
                            .toInstant().toEpochMilli();
                } catch (java.time.DateTimeException ignored) {
                }
                // The fallback reads start as local yyyy-MM-dd'T'HH:mm in the device's default
                // time zone; an absent start parses an empty string, which fails and is ignored.
                if (epoch == null) try {
                    java.text.SimpleDateFormat f =
                            new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm",
                                    java.util.Locale.US);
                    java.util.Date parsed = f.parse(
                            d.get("start") == null ? "" : (String) d.get("start"));
                    if (parsed != null) epoch = parsed.getTime();
                } catch (Exception ignored) {
                }
                // If neither field parses, the session starts now.
                long startMs = epoch != null ? epoch
                        : System.currentTimeMillis();
                String id = d.get("id") == null ? "" : (String) d.get("id");
                String task = d.get("task") == null ? "" : (String) d.get("task");
                String sph = d.get("sphere") == null ? "other"
                        : (String) d.get("sphere");
                String src = d.get("source") == null ? "chat"
                        : (String) d.get("source");
                // minutes stays 0 when it is absent or not an integer.
                int min = 0;
                if (d.get("minutes") != null) {
                    Integer parsed = StringsKt.toIntOrNull((String) d.get("minutes"));
                    if (parsed != null) min = parsed;
                }
                // The start is capped at the current time, so a future start_at is pulled back to
                // now.
                FocusController.startFocus(this, id, task, sph, src,
                        null, min, Math.min(startMs,
                                System.currentTimeMillis()), null);
            }
            if (Arrays.asList(new String[]{
                    "protocol", "protocol_done"})
                    .contains(msg.getData().get("kind"))) {
                Map<String, String> p = msg.getData();
                String issuedRaw = (String) p.get("issued_at_ms");
                // Filtering runs only when issued_at_ms parses as a long; otherwise the message
                // skips every staleness check below.
                if (issuedRaw != null) {
                    Long issued = StringsKt.toLongOrNull(issuedRaw);
                    if (issued != null) {
                        String expiresRaw = (String) p.get("expires_at_ms");
                        Long expires = expiresRaw != null
                                ? StringsKt.toLongOrNull(expiresRaw) : null;
                        long now = System.currentTimeMillis();
                        // expires_at_ms is optional; when present, a value at or before now drops
                        // the message.
                        if (expires != null && expires <= now) return;
                        String name = (String) p.get("name");
                        if (name == null) return;
                        SharedPreferences pm = getSharedPreferences(
                                "jarvis_wake_actions", MODE_PRIVATE);
                        if ("wake".equals(name)) {
                            // A wake issued at or before the stored occurred time is dropped.
                            // protocol_done is also dropped when issued before the since time in
                            // jarvis_wake.
                            if (issued <= pm.getLong("occurred", 0)) return;
                            if (Intrinsics.areEqual(p.get("kind"),
                                    "protocol_done")
                                    && issued < getSharedPreferences(
                                    "jarvis_wake", MODE_PRIVATE)
                                    .getLong("since", 0))
                                return;
                            if (Intrinsics.areEqual(p.get("kind"), "protocol")) {
                                SharedPreferences ap = getSharedPreferences(
                                        "jarvis_alarms", MODE_PRIVATE);
                                // A snooze or postponement that is still in the future suppresses
                                // a new wake protocol.
                                if (ap.getLong("snooze_at", 0) > now
                                        || ap.getLong("postponed_at", 0) > now)
                                    return;
                                // A wake whose issue day, computed in the stored zone, equals
                                // closed_day is dropped. ZoneId.of throws on a bad zone id, and
                                // the outer catch rethrows that error.
                                String closedDay = pm.getString("closed_day", null);
                                String closedZone = pm.getString("closed_zone", null);
                                if (closedDay != null && closedZone != null
                                        && java.time.Instant
                                        .ofEpochMilli(issued)
                                        .atZone(java.time.ZoneId.of(closedZone))
                                        .toLocalDate().toString()
                                        .equals(closedDay)) return;
                            }
                        }
                        // Per-name high-water mark: with 1000 stored, issued 1000 is dropped and
                        // 1001 is accepted. The mark is saved before any notification is built.
                        if (issued <= pm.getLong("push_" + name, 0)) return;
                        pm.edit().putLong("push_" + name, issued).apply();
                    }
                }
                if (Intrinsics.areEqual(msg.getData().get("kind"), "protocol")) {
                    Map<String, String> d = msg.getData();
                    String name = (String) d.get("name");
                    if (name == null) return;
                    // Wake gets its own notification; the photo option is detected by a plain
                    // substring match for "photo" with its quotes in the raw buttons string.
                    if ("wake".equals(name)) {
                        String st = (String) d.get("text");
                        String bt = (String) d.get("buttons");
                        FocusController.showWakeNotification(this,
                                st,
                                (bt == null ? "" : bt).contains("\"photo\""));
                        return;
                    }
                    WidgetUtils.createNotificationChannels(this);
                    // Each protocol name gets its own notification id in the 7400..7655 range.
                    PendingIntent back = PendingIntent.getActivity(this,
                            7400 + (name.hashCode() & 0xff),
                            new Intent(this, MainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE);
                    String text = d.get("text") == null ? "" : (String) d.get("text");
                    // A missing title falls back to a fixed default, and the text serves as both
                    // the collapsed and the expanded body.
                    Notification.Builder b = NotificationFactory.createJarvisBuilderFromSettings(this)
                            .setSmallIcon(R.drawable.ic_notify_alert)
                            .setContentTitle(d.get("title") == null
                                    ? "Yalmi" : (String) d.get("title"))
                            .setContentText(text)
                            .setStyle(new Notification.BigTextStyle().bigText(text))
                            .setContentIntent(back)
                            .setColor(getColor(R.color.accent));
                    // Missing or malformed buttons become an empty array, so the notification
                    // still posts with no actions.
                    JSONArray btns;
                    try {
                        String bs = (String) d.get("buttons");
                        btns = new JSONArray(bs == null ? "[]" : bs);
                    } catch (Exception e) {
                        btns = new JSONArray();
                    }
                    // At most three buttons are added. Non-object entries are skipped but still
                    // use up an index, so request codes stay tied to array positions.
                    int cnt = Math.min(btns.length(), 3);
                    for (int i = 0; i < cnt; i++) {
                        JSONObject bt = btns.optJSONObject(i);
                        if (bt == null) continue;
                        String act = bt.optString("act");
                        // Without a stored API base every button just reopens the app. Request
                        // codes are (7400 + low byte) * 10 + i, e.g. low byte 5 gives
                        // 74050..74052; the name as action keeps names that share a low byte
                        // apart, so each button keeps its own PendingIntent.
                        PendingIntent pi = getSharedPreferences(
                                "jarvis_api", MODE_PRIVATE)
                                .getString("base", null) == null ? back
                                : Intrinsics.areEqual(act, "photo")
                                ? PendingIntent.getActivity(this,
                                (7400 + (name.hashCode() & 0xff)) * 10 + i,
                                new Intent(this, AlarmActivity.class)
                                        .putExtra("mode", "photo")
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        | PendingIntent.FLAG_IMMUTABLE)
                                : PendingIntent.getBroadcast(this,
                                (7400 + (name.hashCode() & 0xff)) * 10 + i,
                                new Intent(this, ProtocolActionReceiver.class)
                                        .setAction(name)
                                        .putExtra("name", name)
                                        .putExtra("act", act),
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        | PendingIntent.FLAG_IMMUTABLE);
                        b.addAction(new Notification.Action.Builder(
                                null, bt.optString("label"), pi).build());
                    }
                    // The name tag and hashed id together identify the notification; protocol_done
                    // cancels it with the same pair.
                    getSystemService(NotificationManager.class)
                            .notify(name, 7400 + (name.hashCode() & 0xff),
                                    b.build());
                } else {
                    String n = (String) msg.getData().get("name");
                    if (n == null) return;
                    // With cancel_alarm "true", the alarm is cancelled, its postponement is
                    // removed and wake state is cleared. Otherwise wake state is cleared only when
                    // no snooze or postponement lies in the future.
                    if ("wake".equals(n)) {
                        boolean ca = Intrinsics.areEqual(
                                msg.getData().get("cancel_alarm"), "true");
                        if (ca) {
                            FocusController scheduler = FocusController.INSTANCE;
                            getSharedPreferences("jarvis_alarms", MODE_PRIVATE)
                                    .edit().remove("postponed_at").apply();
                            scheduler.cancelAlarm(this);
                        }
                        if (!ca) {
                            long t = System.currentTimeMillis();
                            SharedPreferences ap = getSharedPreferences(
                                    "jarvis_alarms", MODE_PRIVATE);
                            if (ap.getLong("snooze_at", 0) <= t
                                    && ap.getLong("postponed_at", 0) <= t)
                                FocusController.clearWakeState(this, true);
                        } else FocusController.clearWakeState(this, true);
                        return;
                    }
                    NotificationManager nm =
                            getSystemService(NotificationManager.class);
                    // The name tag is cancelled under both the hashed id and id 0.
                    nm.cancel(n, 7400 + (n.hashCode() & 0xff));
                    nm.cancel(n, 0);
                }
            }
            // Each key in values is stored as its optString text, in the keys' iteration order.
            // Bad JSON is logged and the rest is skipped.
            if (Intrinsics.areEqual(msg.getData().get("kind"), "widget")) try {
                String wv = (String) msg.getData().get("values");
                JSONObject vals = new JSONObject(wv == null ? "{}" : wv);
                Iterator<String> names = vals.keys();
                Map<String, String> out = new LinkedHashMap<>();
                for (Iterator it = names; it.hasNext();) {
                    String k = (String) it.next();
                    out.put(k, vals.optString(k));
                }
                WidgetUtils.saveWidgetData(this, out);
            } catch (Exception e) {
                android.util.Log.w("JarvisWidget", "widget push failed: "
                        + e.getMessage());
            }
        } catch (Throwable t) {
            // Any Throwable, including checked ones from getPackageInfo or JSON parsing, is
            // rethrown unchanged without a throws clause.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Each relay is created on its first use and reused afterwards.
        if (Relay.tokenRelay == null) {
            Relay.tokenRelay = new Relay();
        }
        Relay.tokenRelay.post(token);
    }

    @Override
    public void onMessageSent(String msgId) {
        if (Relay.sentRelay == null) {
            Relay.sentRelay = new Relay();
        }
        Relay.sentRelay.post(msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        if (Relay.errorRelay == null) {
            Relay.errorRelay = new Relay();
        }
        // Only the message id is posted; the exception is not passed on.
        Relay.errorRelay.post(msgId);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception pass as unchecked, and the method never
        // returns normally.
        throw (T) thrown;
    }
}
