package app.background;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import press.newpoint.jarvis.jarvis_app.AlarmActivity;

/**
 * One object carries a selector and three operands. apply and b switch on selector. o ignores
 * selector and treats target as a Context, data as the host activity and extra as the screen's own
 * player, which may be null.
 */
public final class MethodDispatcher implements X1.n_2, x0.b_2, w0.g_2 {

    public final int selector;

    public final Object target;

    public final Object data;

    public final Object extra;

    /**
     * The selector is the last argument, while the operands keep their order as target, data,
     * extra.
     */
    public MethodDispatcher(Object obj, Object obj2, Object obj3, int i) {
        this.selector = i;
        this.target = obj;
        this.data = obj2;
        this.extra = obj3;
    }

    /**
     * Selector 4 takes an events Cursor and fills the list in data. Selector 5 takes the
     * SQLiteDatabase, stores one event and returns its row id or -1. Any other selector takes a
     * Cursor of transport name, reason code and count rows, and returns a metrics snapshot.
     */
    @Override
    public Object apply(Object obj) {
        int i = this.selector;
        Object target = this.target;
        Object data = this.data;
        Object extra = this.extra;
        s0.c cacheFull = s0.c.CACHE_FULL;
        switch (i) {
            case 4:
                w0.i_2 eventStore = (w0.i_2) target;
                ArrayList loadedEvents = (ArrayList) data;
                p0.j_2 loadContext = (p0.j_2) extra;
                Cursor eventCursor = (Cursor) obj;
                // Column layout: 0 id, 1 transport name, 2 and 3 longs, 4 encoding, 5 inline
                // payload, 6 code, 7 inline flag, 8 to 13 optional fields.
                while (eventCursor.moveToNext()) {
                    long eventId = eventCursor.getLong(0);
                    boolean inline = eventCursor.getInt(7) != 0;
                    p0.h_2 builder = new p0.h_2();
                    builder.f = new HashMap<>();
                    String transportName = eventCursor.getString(1);
                    // A null transport name throws and aborts the loop. Events already added stay
                    // in loadedEvents.
                    if (transportName == null) {
                        throw new NullPointerException("Null transportName");
                    }
                    builder.a = transportName;
                    builder.d = eventCursor.getLong(2);
                    builder.e = eventCursor.getLong(3);
                    if (inline) {
                        String encodingName = eventCursor.getString(4);
                        // A missing encoding falls back to w0.i_2.n.
                        m0.c encoding = encodingName == null ? w0.i_2.n : new m0.c(encodingName);
                        byte[] inlinePayload = eventCursor.getBlob(5);
                        builder.c = new p0.m(encoding, inlinePayload);
                    } else {
                        String encodingName = eventCursor.getString(4);
                        m0.c encoding = encodingName == null ? w0.i_2.n : new m0.c(encodingName);
                        // Payloads that were too big to store inline are stored as ordered chunks
                        Cursor payloadCursor = eventStore.a()
                                .query("event_payloads", new String[]{"bytes"}, "event_id = ?",
                                        new String[]{String.valueOf(eventId)}, null, null, "sequence_num");
                        // Two passes: the chunk lengths are summed first so the payload is
                        // allocated once at its exact size. If there are no chunk rows, the
                        // payload is a zero-length array.
                        byte[] payload;
                        try {
                            ArrayList chunks = new ArrayList();
                            int totalLength = 0;
                            while (payloadCursor.moveToNext()) {
                                byte[] chunk = payloadCursor.getBlob(0);
                                chunks.add(chunk);
                                totalLength += chunk.length;
                            }
                            payload = new byte[totalLength];
                            int offset = 0;
                            for (int index = 0; index < chunks.size(); index++) {
                                byte[] chunk = (byte[]) chunks.get(index);
                                System.arraycopy(chunk, 0, payload, offset, chunk.length);
                                offset += chunk.length;
                            }
                        } finally {
                            // Closed in finally so the cursor is released even if reading a chunk
                            // throws.
                            payloadCursor.close();
                        }
                        builder.c = new p0.m(encoding, payload);
                    }
                    // NULL columns leave the builder field unset rather than storing a default.
                    if (!eventCursor.isNull(6)) {
                        builder.b = eventCursor.getInt(6);
                    }
                    if (!eventCursor.isNull(8)) {
                        builder.g = eventCursor.getInt(8);
                    }
                    if (!eventCursor.isNull(9)) {
                        builder.h = eventCursor.getString(9);
                    }
                    if (!eventCursor.isNull(10)) {
                        builder.i = eventCursor.getBlob(10);
                    }
                    if (!eventCursor.isNull(11)) {
                        builder.j = eventCursor.getBlob(11);
                    }
                    if (!eventCursor.isNull(12)) {
                        // Length-prefixed list of experiment ids
                        byte[] packedIds = eventCursor.getBlob(12);
                        ArrayList experimentIds;
                        if (packedIds != null && packedIds.length != 0) {
                            // Each entry is a 4-byte big-endian length (ByteBuffer's default
                            // order) followed by that many bytes, written by selector 5. An empty
                            // or null blob yields a null list, not an empty one.
                            ByteBuffer buffer = ByteBuffer.wrap(packedIds);
                            experimentIds = new ArrayList();
                            while (buffer.hasRemaining()) {
                                int idLength = buffer.getInt();
                                // A length larger than the bytes left ends parsing, and the ids
                                // read before it are kept.
                                if (idLength > buffer.remaining()) {
                                    break;
                                }
                                byte[] experimentId = new byte[idLength];
                                buffer.get(experimentId);
                                experimentIds.add(experimentId);
                            }
                        } else {
                            experimentIds = null;
                        }
                        builder.k = experimentIds;
                    }
                    if (!eventCursor.isNull(13)) {
                        builder.l = eventCursor.getString(13);
                    }
                    p0.i_2 loadedEvent = builder.b();
                    loadedEvents.add(new w0.b_2(eventId, loadContext, loadedEvent));
                }
                return null;
            case 5:
                w0.i_2 insertStore = (w0.i_2) target;
                p0.i_2 event = (p0.i_2) data;
                p0.j_2 eventContext = (p0.j_2) extra;
                SQLiteDatabase database = (SQLiteDatabase) obj;
                // Database size is page_count * page_size. For example, 2500 pages of 4096 bytes
                // make 10240000 bytes. At or above config.a, the event is not written and counts
                // as one cache-full drop for its transport name.
                SQLiteStatement pageCountStatement = insertStore.a().compileStatement("PRAGMA page_count");
                SQLiteStatement pageSizeStatement = insertStore.a().compileStatement("PRAGMA page_size");
                long databaseSize = pageCountStatement.simpleQueryForLong() * pageSizeStatement.simpleQueryForLong();
                w0.a_2 config = insertStore.l;
                // Stays -1 when the event is dropped, so callers can tell a drop apart from a real
                // row id.
                Long rowId = -1L;
                if (databaseSize >= config.a) {
                    insertStore.e(1L, cacheFull, event.a);
                } else {
                    m0.d_2 priority = eventContext.c;
                    String backendName = eventContext.a;
                    byte[] contextExtras = eventContext.b;
                    // Reuses an existing transport_contexts row when one is found. Otherwise a new
                    // row is inserted with next_request_ms 0.
                    Long contextId = w0.i_2.b(database, eventContext);
                    if (contextId != null) {
                        rowId = contextId;
                    } else {
                        ContentValues contextValues = new ContentValues();
                        contextValues.put("backend_name", backendName);
                        contextValues.put("priority", Integer.valueOf(z0.a_2.a(priority)));
                        contextValues.put("next_request_ms", 0);
                        if (contextExtras != null) {
                            contextValues.put("extras", Base64.encodeToString(contextExtras, 0));
                        }
                        rowId = Long.valueOf(database.insert("transport_contexts", null, contextValues));
                    }
                    long contextRowId = rowId.longValue();
                    p0.m payloadMessage = event.c;
                    int maxInline = config.e;
                    byte[] payload = payloadMessage.b;
                    // Payloads up to maxInline bytes go into the events row. Larger ones leave an
                    // empty inline payload and are split into event_payloads rows below.
                    boolean inline = payload.length <= maxInline;
                    ContentValues eventValues = new ContentValues();
                    eventValues.put("context_id", Long.valueOf(contextRowId));
                    eventValues.put("transport_name", event.a);
                    eventValues.put("timestamp_ms", Long.valueOf(event.d));
                    eventValues.put("uptime_ms", Long.valueOf(event.e));
                    eventValues.put("payload_encoding", payloadMessage.a.a);
                    eventValues.put("code", event.b);
                    eventValues.put("num_attempts", 0);
                    eventValues.put("inline", Boolean.valueOf(inline));
                    eventValues.put("payload", inline ? payload : new byte[0]);
                    eventValues.put("product_id", event.g);
                    eventValues.put("pseudonymous_id", event.h);
                    eventValues.put("experiment_ids_clear_blob", event.i);
                    eventValues.put("experiment_ids_encrypted_blob", event.j);
                    List experimentIds = event.k;
                    // Packed format is a 4-byte big-endian length followed by the id bytes,
                    // repeated for each id, which is the format selector 4 parses. Example: ids of
                    // 3 and 5 bytes pack into 2*4 + 3 + 5 = 16 bytes. A null or empty list is
                    // stored as an empty blob, which the reader turns back into null.
                    byte[] packedIds = new byte[0];
                    if (experimentIds != null) {
                        byte[][] ids = (byte[][]) experimentIds.toArray(new byte[0][]);
                        int packedLength = ids.length * 4;
                        for (byte[] id : ids) {
                            packedLength += id.length;
                        }
                        ByteBuffer packedBuffer = ByteBuffer.allocate(packedLength);
                        for (byte[] id : ids) {
                            packedBuffer.putInt(id.length);
                            packedBuffer.put(id);
                        }
                        packedIds = packedBuffer.array();
                    }
                    eventValues.put("experiment_ids_encrypted_list_blob", packedIds);
                    eventValues.put("pseudonymous_id_update_receiver_class_name", event.l);
                    long eventRowId = database.insert("events", null, eventValues);
                    if (!inline) {
                        // Split the payload into chunks of at most maxInline bytes
                        int chunkCount = (int) Math.ceil((double) payload.length / maxInline);
                        for (int sequence = 1; sequence <= chunkCount; sequence++) {
                            byte[] chunk = Arrays.copyOfRange(payload, (sequence - 1) * maxInline, Math.min(sequence * maxInline, payload.length));
                            ContentValues chunkValues = new ContentValues();
                            chunkValues.put("event_id", Long.valueOf(eventRowId));
                            chunkValues.put("sequence_num", Integer.valueOf(sequence));
                            chunkValues.put("bytes", chunk);
                            database.insert("event_payloads", null, chunkValues);
                        }
                    }
                    for (Object item : Collections.unmodifiableMap(event.f).entrySet()) {
                        Map.Entry metadata = (Map.Entry) item;
                        ContentValues metadataValues = new ContentValues();
                        metadataValues.put("event_id", Long.valueOf(eventRowId));
                        metadataValues.put("name", (String) metadata.getKey());
                        metadataValues.put("value", (String) metadata.getValue());
                        database.insert("event_metadata", null, metadataValues);
                    }
                    rowId = Long.valueOf(eventRowId);
                }
                return rowId;
            default:
                w0.i_2 metricsStore = (w0.i_2) target;
                HashMap droppedByTransport = (HashMap) data;
                s1.A_2 metricsBuilder = (s1.A_2) extra;
                Cursor droppedCursor = (Cursor) obj;
                metricsStore.getClass();
                // Codes 0 to 6 map to reasons. Any other code is logged and counted as
                // REASON_UNKNOWN.
                while (droppedCursor.moveToNext()) {
                    String droppedTransport = droppedCursor.getString(0);
                    int reasonCode = droppedCursor.getInt(1);
                    s0.c reason = s0.c.REASON_UNKNOWN;
                    if (reasonCode != 0) {
                        if (reasonCode == 1) {
                            reason = s0.c.MESSAGE_TOO_OLD;
                        } else if (reasonCode == 2) {
                            reason = cacheFull;
                        } else if (reasonCode == 3) {
                            reason = s0.c.PAYLOAD_TOO_BIG;
                        } else if (reasonCode == 4) {
                            reason = s0.c.MAX_RETRIES_REACHED;
                        } else if (reasonCode == 5) {
                            reason = s0.c.INVALID_PAYLOD;
                        } else if (reasonCode == 6) {
                            reason = s0.c.SERVER_ERROR;
                        } else {
                            t0.a_2.c("SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN", reasonCode);
                        }
                    }
                    long droppedCount = droppedCursor.getLong(2);
                    // Groups counts per transport name in cursor order. Iteration over the HashMap
                    // below has no defined transport order.
                    if (!droppedByTransport.containsKey(droppedTransport)) {
                        droppedByTransport.put(droppedTransport, new ArrayList());
                    }
                    ((List) droppedByTransport.get(droppedTransport)).add(new s0.d_2(droppedCount, reason));
                }
                for (Object item : droppedByTransport.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    int defaultCount = s0.e_2.c;
                    new ArrayList();
                    s0.e_2 droppedSource = new s0.e_2((String) entry.getKey(), Collections.unmodifiableList((List) entry.getValue()));
                    ((ArrayList) metricsBuilder.l).add(droppedSource);
                }
                long now = metricsStore.j.c();
                SQLiteDatabase metricsDatabase = metricsStore.a();
                // Reads the single global state row. The reporting window runs from the last
                // metrics upload to now.
                metricsDatabase.beginTransaction();
                s0.g_2 timeWindow = null;
                try {
                    Cursor uploadCursor = metricsDatabase.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]);
                    try {
                        uploadCursor.moveToNext();
                        long lastUpload = uploadCursor.getLong(0);
                        timeWindow = new s0.g_2(lastUpload, now);
                    } finally {
                        uploadCursor.close();
                    }
                    metricsDatabase.setTransactionSuccessful();
                } finally {
                    metricsDatabase.endTransaction();
                }
                metricsBuilder.k = timeWindow;
                SQLiteStatement metricsPageCount = metricsStore.a().compileStatement("PRAGMA page_count");
                SQLiteStatement metricsPageSize = metricsStore.a().compileStatement("PRAGMA page_size");
                long storageSize = metricsPageCount.simpleQueryForLong() * metricsPageSize.simpleQueryForLong();
                // The limit comes from w0.a_2.f, not from this store's own config in
                // metricsStore.l.
                long maxStorage = w0.a_2.f.a;
                s0.f_2 storageMetrics = new s0.f_2(storageSize, maxStorage);
                metricsBuilder.m = new s0.b_2(storageMetrics);
                metricsBuilder.j = (String) metricsStore.m.get();
                return new s0.a_2((s0.g_2) metricsBuilder.k, Collections.unmodifiableList((ArrayList) metricsBuilder.l), (s0.b_2) metricsBuilder.m, (String) metricsBuilder.j);
        }
    }

    @Override
    public Object b() {
        // Selector 2 stores one event and then schedules its transport context. Any other selector
        // records a failed upload attempt for the listed events.
        switch (this.selector) {
            case 2:
                u0.a_2 scheduler = (u0.a_2) this.target;
                p0.j_2 transportContext = (p0.j_2) this.data;
                p0.i_2 event = (p0.i_2) this.extra;
                w0.i_2 store = (w0.i_2) scheduler.d;
                store.getClass();
                m0.d_2 priority = transportContext.c;
                String eventName = event.a;
                String destination = transportContext.a;
                String tag = t0.a_2.f("SQLiteEventStore");
                if (Log.isLoggable(tag, 3)) {
                    Log.d(tag, "Storing event with priority=" + priority + ", name=" + eventName + " for destination " + destination);
                }
                // Runs selector 5 through the store. A dropped event returns -1, not null, so
                // scheduling below still happens for it.
                Long insertedId = (Long) store.c(new MethodDispatcher(store, event, transportContext, 5));
                insertedId.getClass();
                scheduler.a.a(transportContext, 1, false);
                return null;
            default:
                v0.i_2 uploader = (v0.i_2) this.target;
                ArrayList failedEvents = (ArrayList) this.data;
                p0.j_2 uploadContext = (p0.j_2) this.extra;
                w0.i_2 uploadStore = (w0.i_2) uploader.c_2;
                uploadStore.getClass();
                // With no failed events, the UPDATE is skipped entirely. The final store call
                // below still runs.
                if (failedEvents.iterator().hasNext()) {
                    String update = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + w0.i_2.g(failedEvents);
                    SQLiteDatabase database = uploadStore.a();
                    database.beginTransaction();
                    try {
                        SQLiteStatement updateStatement = database.compileStatement(update);
                        updateStatement.execute();
                        // Events that failed too often are counted as dropped and deleted
                        Cursor exhaustedCursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name", null);
                        try {
                            while (exhaustedCursor.moveToNext()) {
                                uploadStore.e(exhaustedCursor.getInt(0), s0.c.MAX_RETRIES_REACHED, exhaustedCursor.getString(1));
                            }
                        } finally {
                            exhaustedCursor.close();
                        }
                        database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                }
                long now = uploader.g.c();
                uploadStore.c(new w0.f_2(now, uploadContext));
                return null;
        }
    }

    @Override
    public void o(C0.q_2 call, W1.i_2 result) throws JSONException {
        Context context = (Context) this.target;
        M1.d_2 hostActivity = (M1.d_2) this.data;
        WidgetState widgetState = (WidgetState) this.extra;
        w2.i_2.e(call, "call");
        String method = (String) call.j;
        // A null method name becomes "" and falls through to the not-implemented reply.
        switch (method != null ? method : "") {
            case "acknowledgeAlarmEdit":
                AlarmSyncManager ackManager = AlarmSyncManager.INSTANCE;
                w2.i_2.b(context);
                Object ackJsonArg = call.l("json");
                w2.i_2.b(ackJsonArg);
                String ackJson = (String) ackJsonArg;
                synchronized (ackManager) {
                    // edit_pending is cleared only if the acknowledged JSON still equals the
                    // stored alarms. A save made in between keeps the flag set. Comparison and
                    // removal happen under the manager's lock.
                    if (AlarmSyncManager.storedAlarmsJson(context).equals(ackJson)) {
                        context.getSharedPreferences("jarvis_alarms", 0).edit().remove("edit_pending").apply();
                    }
                }
                result.c(null);
                break;
            case "alarmEditPending":
                w2.i_2.b(context);
                result.c(Boolean.valueOf(context.getSharedPreferences("jarvis_alarms", 0).getBoolean("edit_pending", false)));
                break;
            case "chime":
                WidgetState chimePlayer;
                // Without a screen player, the shared alarm player is created on first use and
                // reused afterwards.
                if (widgetState == null) {
                    w2.i_2.b(context);
                    chimePlayer = ConfigStore.alarmPlayer;
                    if (chimePlayer == null) {
                        chimePlayer = new WidgetState(context, 4);
                        ConfigStore.alarmPlayer = chimePlayer;
                    }
                } else {
                    chimePlayer = widgetState;
                }
                // Only vibrate when the chime is played for the alarm screen
                if (widgetState != null) {
                    Vibrator vibrator = (Vibrator) ((Context) chimePlayer.context).getSystemService(Vibrator.class);
                    if (vibrator != null) {
                        vibrator.vibrate(U2.a_2.g(new long[]{0, 300, 200, 300}), new AudioAttributes.Builder().setUsage(4).build());
                    }
                }
                Uri chimeUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131558401");
                w2.i_2.d(chimeUri, "parse(...)");
                Double chimeVolume = (Double) call.l("volume");
                chimePlayer.play(chimeUri, (float) (chimeVolume != null ? chimeVolume.doubleValue() : 1.0d), new ResultCallback(result, 0));
                break;
            case "close":
                if (widgetState != null) {
                    widgetState.stop();
                }
                result.c(null);
                hostActivity.finishAndRemoveTask();
                break;
            case "dismiss":
                // Unlike close, dismiss also ends the wake state before the task is finished.
                if (widgetState != null) {
                    widgetState.stop();
                }
                w2.i_2.b(context);
                AlarmSyncManager.stopWake(context, true);
                result.c(null);
                hostActivity.finishAndRemoveTask();
                break;
            case "flushWakeActions":
                new Thread(new R.g_2(context, 2)).start();
                result.c(null);
                break;
            case "fired":
                w2.i_2.b(context);
                // -1 means no fired alarm. Entries without an id read as -2, so they never match a
                // stored id of 0 or more. The reply is null when nothing matches.
                int firedId = context.getSharedPreferences("jarvis_alarms", 0).getInt("fired_id", -1);
                String firedAlarm = null;
                if (firedId >= 0) {
                    SharedPreferences alarmPrefs = context.getSharedPreferences("jarvis_alarms", 0);
                    String alarmsJson = alarmPrefs.getString("alarms", null);
                    if (alarmsJson == null) {
                        alarmsJson = "[]";
                    }
                    JSONArray alarms = new JSONArray(alarmsJson);
                    int count = alarms.length();
                    for (int index = 0; index < count; index++) {
                        JSONObject alarm = alarms.optJSONObject(index);
                        if (alarm != null) {
                            if (alarm.optInt("id", -2) != firedId) {
                                alarm = null;
                            }
                            if (alarm != null) {
                                firedAlarm = alarm.toString();
                                break;
                            }
                        }
                    }
                }
                result.c(firedAlarm);
                break;
            case "info":
                AlarmSyncManager infoManager = AlarmSyncManager.INSTANCE;
                w2.i_2.b(context);
                infoManager.reschedule(context);
                result.c(AlarmSyncManager.status(context));
                break;
            case "list":
                w2.i_2.b(context);
                String alarmsList = context.getSharedPreferences("jarvis_alarms", 0).getString("alarms", null);
                if (alarmsList == null) {
                    alarmsList = "[]";
                }
                result.c(alarmsList);
                break;
            case "localWakeAction":
                Object actionArg = call.l("action");
                w2.i_2.b(actionArg);
                String action = (String) actionArg;
                Number untilArg = (Number) call.l("until");
                // A missing until is passed as 0. The flush thread starts only after recording
                // succeeds.
                long actionUntil = untilArg != null ? untilArg.longValue() : 0L;
                try {
                    w2.i_2.b(context);
                    ConfigStore.recordWakeAction(context, action, actionUntil, false);
                    new Thread(new R.g_2(context, 3)).start();
                    result.c(null);
                } catch (IllegalArgumentException e) {
                    result.b("wake", e.getMessage(), null);
                }
                break;
            case "lastLocalUp":
                w2.i_2.b(context);
                Long lastLocalUp;
                synchronized (ConfigStore.wakeActionsLock) {
                    SharedPreferences wakeActions = context.getSharedPreferences("jarvis_wake_actions", 0);
                    // Null unless closed_day is present. Read under the same lock as the other
                    // wake-action accesses.
                    lastLocalUp = wakeActions.contains("closed_day") ? Long.valueOf(wakeActions.getLong("occurred", 0L)) : null;
                }
                result.c(lastLocalUp);
                break;
            case "mode":
                // "ring" is used when the host is not an AlarmActivity or when the intent carries
                // no mode.
                String mode = "ring";
                AlarmActivity modeActivity = hostActivity instanceof AlarmActivity ? (AlarmActivity) hostActivity : null;
                if (modeActivity != null) {
                    Intent modeIntent = modeActivity.getIntent();
                    if (modeIntent != null) {
                        mode = modeIntent.getStringExtra("mode");
                        if (mode == null) {
                            mode = "ring";
                        }
                    }
                }
                result.c(mode);
                break;
            case "nightActivity":
                Number ringAtArg = (Number) call.l("ringAt");
                long ringAt = ringAtArg != null ? ringAtArg.longValue() : 0L;
                // Only the ring time currently shown, the later of fired_at and wake since, is
                // accepted. Any other value replies FALSE.
                if (ringAt > 0) {
                    w2.i_2.b(context);
                    // On matching, the reply comes later from the NightActivityCheck thread.
                    // Otherwise FALSE is returned here.
                    if (ringAt == Math.max(context.getSharedPreferences("jarvis_alarms", 0).getLong("fired_at", 0L), context.getSharedPreferences("jarvis_wake", 0).getLong("since", 0L))) {
                        String fingerprint = Build.FINGERPRINT;
                        w2.i_2.d(fingerprint, "FINGERPRINT");
                        // Not checked on emulators
                        if (!A2.e_2.t0(fingerprint, "generic") && !Y2.h_2.F(new String[]{"goldfish", "ranchu"}).contains(Build.HARDWARE)) {
                            new Thread(new NightActivityCheck(hostActivity, context, ringAt, result)).start();
                            break;
                        }
                        result.c(Boolean.FALSE);
                        break;
                    }
                }
                result.c(Boolean.FALSE);
                break;
            case "openFullScreenSettings":
                Intent settingsIntent;
                // From API 34 the full-screen intent permission has its own settings page. Older
                // versions open the app's notification settings.
                if (Build.VERSION.SDK_INT >= 34) {
                    settingsIntent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + context.getPackageName()));
                } else {
                    settingsIntent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                    w2.i_2.d(settingsIntent, "putExtra(...)");
                }
                hostActivity.startActivity(settingsIntent);
                result.c(null);
                break;
            case "openNotificationSettings":
                hostActivity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName()));
                result.c(null);
                break;
            case "openPhoto":
                // 268435456 is FLAG_ACTIVITY_NEW_TASK.
                hostActivity.startActivity(new Intent(context, (Class<?>) AlarmActivity.class).putExtra("mode", "photo").addFlags(268435456));
                result.c(null);
                break;
            case "peek":
                w2.i_2.b(context);
                result.c(AlarmSyncManager.status(context));
                break;
            case "playFile":
                Object pathArg = call.l("path");
                w2.i_2.b(pathArg);
                File file = new File((String) pathArg);
                // The stream "media" selects the shared media player (16). Any other value,
                // including null, selects the shared alarm player (4).
                if (widgetState == null) {
                    w2.i_2.b(context);
                    if (w2.i_2.a((String) call.l("stream"), "media")) {
                        widgetState = ConfigStore.mediaPlayer;
                        if (widgetState == null) {
                            widgetState = new WidgetState(context, 16);
                            ConfigStore.mediaPlayer = widgetState;
                        }
                    } else {
                        widgetState = ConfigStore.alarmPlayer;
                        if (widgetState == null) {
                            widgetState = new WidgetState(context, 4);
                            ConfigStore.alarmPlayer = widgetState;
                        }
                    }
                }
                Uri fileUri = Uri.fromFile(file);
                w2.i_2.d(fileUri, "fromFile(...)");
                Double fileVolume = (Double) call.l("volume");
                widgetState.play(fileUri, (float) (fileVolume != null ? fileVolume.doubleValue() : 1.0d), new ResultCallback(result, 1));
                break;
            case "postponeCurrentWake":
            case "upCurrentWake":
                Number wakeRingAtArg = (Number) call.l("ringAt");
                // Missing ringAt or until arguments read as 0. A ringAt of 0 always replies FALSE.
                long wakeRingAt = wakeRingAtArg != null ? wakeRingAtArg.longValue() : 0L;
                Number wakeUntilArg = (Number) call.l("until");
                long wakeUntil = wakeUntilArg != null ? wakeUntilArg.longValue() : 0L;
                boolean postpone = w2.i_2.a((String) call.j, "postponeCurrentWake");
                long now = System.currentTimeMillis();
                // Only applies to the alarm that is currently ringing and not yet stopped
                if (wakeRingAt > 0) {
                    w2.i_2.b(context);
                    if (wakeRingAt == Math.max(context.getSharedPreferences("jarvis_alarms", 0).getLong("fired_at", 0L), context.getSharedPreferences("jarvis_wake", 0).getLong("since", 0L))) {
                        AlarmActivity currentActivity = hostActivity instanceof AlarmActivity ? (AlarmActivity) hostActivity : null;
                        if (currentActivity != null && !currentActivity.stopped) {
                            // A postpone needs a future until and no snooze or postpone still
                            // pending. Otherwise it replies FALSE without recording anything.
                            if (postpone) {
                                if (wakeUntil <= now) {
                                    result.c(Boolean.FALSE);
                                    break;
                                }
                                SharedPreferences alarmPrefs = context.getSharedPreferences("jarvis_alarms", 0);
                                if (alarmPrefs.getLong("snooze_at", 0L) > now || alarmPrefs.getLong("postponed_at", 0L) > now) {
                                    result.c(Boolean.FALSE);
                                    break;
                                }
                            }
                            try {
                                // An IllegalArgumentException from recording is reported as a
                                // "wake" error, and the flush thread is then not started.
                                ConfigStore.recordWakeAction(context, postpone ? "postpone" : "up", wakeUntil, false);
                                new Thread(new R.g_2(context, 4)).start();
                                result.c(Boolean.TRUE);
                            } catch (IllegalArgumentException e) {
                                result.b("wake", e.getMessage(), null);
                            }
                            break;
                        }
                    }
                }
                result.c(Boolean.FALSE);
                break;
            case "ringAt":
                w2.i_2.b(context);
                result.c(Long.valueOf(Math.max(context.getSharedPreferences("jarvis_alarms", 0).getLong("fired_at", 0L), context.getSharedPreferences("jarvis_wake", 0).getLong("since", 0L))));
                break;
            case "save":
                try {
                    AlarmSyncManager saveManager = AlarmSyncManager.INSTANCE;
                    w2.i_2.b(context);
                    Object saveJson = call.l("json");
                    w2.i_2.b(saveJson);
                    // Any exception from saving is reported as an "alarm" error with its message.
                    saveManager.save(context, (String) saveJson, w2.i_2.a(call.l("localEdit"), Boolean.TRUE));
                    result.c(AlarmSyncManager.status(context));
                    break;
                } catch (Exception e) {
                    result.b("alarm", e.getMessage(), null);
                    break;
                }
            case "setVoice":
                w2.i_2.b(context);
                Object voiceIdArg = call.l("id");
                w2.i_2.b(voiceIdArg);
                context.getSharedPreferences("jarvis_alarms", 0).edit().putString("voice", (String) voiceIdArg).apply();
                result.c(null);
                break;
            case "snooze":
                if (widgetState != null) {
                    widgetState.stop();
                }
                AlarmSyncManager snoozeManager = AlarmSyncManager.INSTANCE;
                w2.i_2.b(context);
                long snoozeStart = System.currentTimeMillis();
                Integer minutesArg = (Integer) call.l("minutes");
                // Defaults to 10 minutes. Example: minutes 5 at now T stores T + 300000.
                context.getSharedPreferences("jarvis_alarms", 0).edit().putLong("snooze_at", (minutesArg != null ? minutesArg.intValue() : 10) * 60000L + snoozeStart).apply();
                snoozeManager.reschedule(context);
                AlarmSyncManager.notifySnoozed(context);
                result.c(null);
                hostActivity.finishAndRemoveTask();
                break;
            case "speak":
                if (widgetState == null) {
                    w2.i_2.b(context);
                    if (w2.i_2.a((String) call.l("stream"), "media")) {
                        widgetState = ConfigStore.mediaPlayer;
                        if (widgetState == null) {
                            widgetState = new WidgetState(context, 16);
                            ConfigStore.mediaPlayer = widgetState;
                        }
                    } else {
                        widgetState = ConfigStore.alarmPlayer;
                        if (widgetState == null) {
                            widgetState = new WidgetState(context, 4);
                            ConfigStore.alarmPlayer = widgetState;
                        }
                    }
                }
                Object textArg = call.l("text");
                w2.i_2.b(textArg);
                String text = (String) textArg;
                String langArg = (String) call.l("lang");
                // Defaults to "ru" when no language is given.
                String lang = langArg != null ? langArg : "ru";
                Double speakVolumeArg = (Double) call.l("volume");
                float speakVolume = (float) (speakVolumeArg != null ? speakVolumeArg.doubleValue() : 1.0d);
                ResultCallback speakCallback = new ResultCallback(result, 2);
                // Stops current playback before the callback is replaced, so the previous
                // request's callback is not the one reached by this speech.
                widgetState.stop();
                widgetState.doneCallback = speakCallback;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                w2.r_2 ttsRef = new w2.r_2();
                Context ttsContext = (Context) widgetState.context;
                SpeechInitListener initListener = new SpeechInitListener(ttsRef, widgetState, lang, text, mainHandler, speakVolume);
                // The listener reads the engine back through the reference once it is initialised
                TextToSpeech tts = new TextToSpeech(ttsContext, initListener);
                ttsRef.i = tts;
                widgetState.tts = tts;
                break;
            case "stop":
                if (widgetState != null) {
                    widgetState.stop();
                } else {
                    // Without a screen player, both shared players are stopped.
                    WidgetState activeAlarmPlayer = ConfigStore.alarmPlayer;
                    if (activeAlarmPlayer != null) {
                        activeAlarmPlayer.stop();
                    }
                    WidgetState activeMediaPlayer = ConfigStore.mediaPlayer;
                    if (activeMediaPlayer != null) {
                        activeMediaPlayer.stop();
                    }
                }
                result.c(null);
                break;
            case "stoppedAlready":
                AlarmActivity stoppedActivity = hostActivity instanceof AlarmActivity ? (AlarmActivity) hostActivity : null;
                result.c(Boolean.valueOf(stoppedActivity != null && stoppedActivity.stopped));
                break;
            case "testIn":
                AlarmSyncManager testManager = AlarmSyncManager.INSTANCE;
                w2.i_2.b(context);
                Integer secondsArg = (Integer) call.l("seconds");
                // Defaults to 60 seconds. test_scheduled is true when the rescheduled status has a
                // non-null next_at. An empty status is replaced by an immutable single-entry map.
                int seconds = secondsArg != null ? secondsArg.intValue() : 60;
                context.getSharedPreferences("jarvis_alarms", 0).edit().putLong("test_at", seconds * 1000L + System.currentTimeMillis()).apply();
                testManager.reschedule(context);
                Map testStatus = AlarmSyncManager.status(context);
                Boolean testScheduled = Boolean.valueOf(testStatus.get("next_at") != null);
                if (testStatus.isEmpty()) {
                    testStatus = Collections.singletonMap("test_scheduled", testScheduled);
                    w2.i_2.d(testStatus, "singletonMap(...)");
                } else {
                    LinkedHashMap withTest = new LinkedHashMap(testStatus);
                    withTest.put("test_scheduled", testScheduled);
                    testStatus = withTest;
                }
                result.c(testStatus);
                break;
            case "unlock":
                KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
                // Replies TRUE at once when not locked. Otherwise UnlockCallback replies after the
                // dismiss request.
                if (!keyguardManager.isKeyguardLocked()) {
                    result.c(Boolean.TRUE);
                } else {
                    keyguardManager.requestDismissKeyguard(hostActivity, new UnlockCallback(result));
                }
                break;
            case "voice":
                w2.i_2.b(context);
                String voice = context.getSharedPreferences("jarvis_alarms", 0).getString("voice", null);
                if (voice == null) {
                    // Used when no voice has been saved.
                    voice = "irina";
                }
                result.c(voice);
                break;
            case "wakeActive":
                w2.i_2.b(context);
                result.c(Boolean.valueOf(context.getSharedPreferences("jarvis_wake", 0).getBoolean("active", false)));
                break;
            case "wakeSince":
                w2.i_2.b(context);
                result.c(Long.valueOf(context.getSharedPreferences("jarvis_wake", 0).getLong("since", 0L)));
                break;
            case "wakeStop":
                w2.i_2.b(context);
                AlarmSyncManager.stopWake(context, true);
                result.c(null);
                break;
            default:
                result.a();
                break;
        }
    }
}
