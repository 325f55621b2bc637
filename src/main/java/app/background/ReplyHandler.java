/*
 * The assist screen's chat: the outbox of messages it sends (prefs "jarvis_say", key "queue"),
 * sent to the app's server by SayJob (job 7311), and the replies that come back by push. A reply
 * whose cid the open screen sent and still waits for goes to that screen through `current`; any
 * other reply is kept in the prefs under "replies" for later. The screen may give a cid up
 * (`unclaim`): a reply it was handed for that cid, still held in `pending`, is kept in the prefs
 * too. `synchronized (INSTANCE)` guards the queue and the replies.
 */
package app.background;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import app.alarm.SessionStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import press.newpoint.jarvis.jarvis_app.SayJob;

public final class ReplyHandler {
    public static final ReplyHandler INSTANCE = new ReplyHandler();
    public static volatile AssistReplyCallback current;
    /** Replies handed to the open screen ({cid, text}); the screen clears them when it ends. */
    public static final List<JSONObject> pending = Collections.synchronizedList(new ArrayList<>());
    public static final Set<String> pendingIds = ConcurrentHashMap.newKeySet();
    public static final AtomicBoolean syncRunning = new AtomicBoolean(false);

    private static final int MAX_ENTRIES = 20;

    private ReplyHandler() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("jarvis_say", 0);
    }

    private static JSONArray readArray(Context ctx, String key) {
        String raw = prefs(ctx).getString(key, null);
        if (raw == null) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public JSONArray loadQueue(Context ctx) {
        return readArray(ctx, "queue");
    }

    public static void saveQueue(Context ctx, JSONArray queue) {
        prefs(ctx).edit().putString("queue", queue.toString()).apply();
    }

    public static void scheduleSync(Context ctx) {
        if (SessionStore.instance.getAccessToken(ctx) == null)
            return;
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js.getPendingJob(SayJob.JOB_ID) != null)
            return;
        js.schedule(new JobInfo.Builder(SayJob.JOB_ID,
                new ComponentName(ctx, SayJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .build());
    }

    /** The screen no longer waits for cid: a reply it was handed for it is kept for later. */
    public static void unclaim(Context ctx, String cid) {
        synchronized (INSTANCE) {
            JSONObject held = null;
            synchronized (pending) {
                for (JSONObject reply : pending) {
                    if (cid.equals(reply.optString("cid"))) held = reply;
                }
                if (held != null) pending.remove(held);
            }
            if (held != null) keep(ctx, cid, held.optString("text"));
        }
    }

    /** Sends the queued messages in order; false when one of them could not be sent now. */
    public boolean process(Context ctx) {
        syncRunning.set(true);
        try {
            if (SessionStore.instance.getAccessToken(ctx) == null) return false;
            JSONArray queue;
            synchronized (this) {
                queue = loadQueue(ctx);
            }
            Set<String> sent = new HashSet<>();
            boolean ok = true;
            for (int i = 0; i < queue.length(); i++) {
                JSONObject entry = queue.optJSONObject(i);
                if (entry == null) continue;
                // The entry is what "send" queued: {text, cid, chat}.
                Integer code = WidgetUtils.postWakeRequest(ctx, "/api/chat/send", entry.toString());
                // 400 is the server refusing the message for good: it leaves the queue too
                if (code != null && (code == 200 || code == 400)) {
                    sent.add(entry.optString("cid"));
                } else {
                    ok = false;
                    break;
                }
            }
            if (!sent.isEmpty()) {
                synchronized (this) {
                    JSONArray current = loadQueue(ctx), left = new JSONArray();
                    for (int i = 0; i < current.length(); i++) {
                        JSONObject entry = current.optJSONObject(i);
                        if (entry != null && !sent.contains(entry.optString("cid"))) left.put(entry);
                    }
                    saveQueue(ctx, left);
                }
            }
            return ok;
        } finally {
            syncRunning.set(false);
        }
    }

    public JSONArray readPending(Context ctx) {
        synchronized (this) {
            return loadQueue(ctx);
        }
    }

    public void sendReply(Context ctx, String cid, String text) {
        synchronized (this) {
            AssistReplyCallback callback = current;
            if (callback != null && pendingIds.remove(cid)) {
                try {
                    pending.add(new JSONObject().put("cid", cid).put("text", text));
                } catch (JSONException ignored) {
                }
                callback.invoke(cid, text);
                return;
            }
            keep(ctx, cid, text);
        }
    }

    /** Keeps a reply no screen took, the newest 20; a later reply for the same cid replaces it. */
    private static void keep(Context ctx, String cid, String text) {
        JSONArray replies = readArray(ctx, "replies"), kept = new JSONArray();
        for (int i = 0; i < replies.length(); i++) {
            JSONObject reply = replies.optJSONObject(i);
            if (reply != null && !cid.equals(reply.optString("cid"))) kept.put(reply);
        }
        try {
            kept.put(new JSONObject().put("cid", cid).put("text", text));
        } catch (JSONException ignored) {
        }
        while (kept.length() > MAX_ENTRIES) {
            kept.remove(0);
        }
        prefs(ctx).edit().putString("replies", kept.toString()).apply();
    }
}
