/*
 * Implements three unrelated jobs in one handler class, selected by the kind field and by which
 * interface method is called: database callbacks for a local event store, two background tasks
 * that store events and process upload attempts, and a Flutter method-channel handler for the
 * alarm app. execute() with kind 2 stores an event by passing a kind-5 instance to the store's
 * inTransaction, then asks the scheduler for an upload. apply() with kind 4 rebuilds events from
 * query rows, rejoining the chunked payloads and length-prefixed lists that kind 5 writes. The
 * default paths build client metrics from dropped-event counts, and delete events after sixteen
 * attempts. onMethodCall reads and writes SharedPreferences and shares sound players through
 * static fields on WidgetUtils.
 */
package app.alarm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;

import app.background.WidgetUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import press.newpoint.jarvis.jarvis_app.AlarmActivity;

/**
 * Behaviour is selected by kind, and the three Object slots mean different things for each kind.
 * apply() handles kinds 4 and 5 and treats every other kind as the metrics path. execute() handles kind
 * 2 and treats every other kind as the upload-attempt path. onMethodCall() ignores kind and reads
 * the slots as context, activity and player.
 */
public final class ActionDispatcher implements MethodChannel.MethodCallHandler, guards.GuardedWork, persistence.EventStore.Function {
    /**
     * Selects the branch taken in apply() and execute(). onMethodCall() never reads it, so one
     * value serves both uses.
     */
    public final int kind;
    /**
     * Each slot is cast to the type its branch expects only when that branch runs. A mismatched
     * object fails there with ClassCastException, not in the constructor.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Stores the four values without checking them. The argument order here, with kind last,
     * differs from the field order.
     */
    public ActionDispatcher(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    /**
     * The single argument is a Cursor for kind 4 and for the metrics path, and an open
     * SQLiteDatabase for kind 5.
     */
    @Override
    public Object apply(Object obj) {
        switch (this.kind) {
            // Reads the query columns by position: 0 id, 1 transport name, 2 and 3 the builder's d
            // and e values, 4 encoding name, 5 inline payload, 6 code, 7 inline flag, and 8 to 13
            // optional fields. The query that produced the cursor must return columns in exactly
            // this order.
            case 4: {
                persistence.EventStore eventStore = (persistence.EventStore) this.first;
                ArrayList events = (ArrayList) this.second;
                contexts.EventContext transportContext = (contexts.EventContext) this.third;
                Cursor cursor = (Cursor) obj;
                while (cursor.moveToNext()) {
                    long eventId = cursor.getLong(0);
                    // Any non-zero value counts as inline. Zero means the bytes live in
                    // event_payloads, with an empty blob in column 5.
                    boolean inline = cursor.getInt(7) != 0;
                    o0.h_2 builder = new o0.h_2();
                    builder.f = new HashMap();
                    String transportName = cursor.getString(1);
                    // A null name throws and ends the loop. Events added for earlier rows stay in
                    // the shared list.
                    if (transportName == null) {
                        throw new NullPointerException("Null transportName");
                    }
                    builder.a = transportName;
                    builder.d = cursor.getLong(2);
                    builder.e = cursor.getLong(3);
                    // Both branches resolve the encoding the same way. They differ only in where
                    // the payload bytes come from.
                    if (inline) {
                        String encodingName = cursor.getString(4);
                        transport.Encoding encoding = null;
                        // A missing encoding name falls back to EventStore.PROTOBUF_ENCODING in both branches.
                        if (encodingName == null) {
                            encoding = persistence.EventStore.PROTOBUF_ENCODING;
                        } else {
                            encoding = new transport.Encoding(encodingName);
                        }
                        byte[] blob = cursor.getBlob(5);
                        builder.c = new transport.EncodedPayload(encoding, blob);
                    } else {
                        String encodingName = cursor.getString(4);
                        transport.Encoding encoding = null;
                        if (encodingName == null) {
                            encoding = persistence.EventStore.PROTOBUF_ENCODING;
                        } else {
                            encoding = new transport.Encoding(encodingName);
                        }
                        // Chunks are fetched for this event id alone, sorted by sequence_num, so
                        // chunk 1 comes first, as kind 5 numbers them.
                        Cursor query = eventStore.a().query("event_payloads", new String[]{"bytes"}, "event_id = ?", new String[]{String.valueOf(eventId)}, null, null, "sequence_num");
                        byte[] payload;
                        try {
                            // The payload is stored in chunks ordered by sequence_num; join them back.
                            ArrayList chunks = new ArrayList();
                            // Two passes: first total the lengths, then copy each chunk at a
                            // running offset. For chunks of 3, 3 and 1 bytes, the total is 7 and
                            // the offsets are 0, 3 and 6. With no chunk rows, the payload is an
                            // empty array.
                            int totalLength = 0;
                            while (query.moveToNext()) {
                                byte[] chunk = query.getBlob(0);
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
                            // Runs even if copying throws, so the chunk cursor is always closed.
                            query.close();
                        }
                        builder.c = new transport.EncodedPayload(encoding, payload);
                    }
                    // Optional columns are copied only when not SQL NULL, so the builder keeps its
                    // defaults for missing values.
                    if (!cursor.isNull(6)) {
                        builder.b = Integer.valueOf(cursor.getInt(6));
                    }
                    if (!cursor.isNull(8)) {
                        builder.g = Integer.valueOf(cursor.getInt(8));
                    }
                    if (!cursor.isNull(9)) {
                        builder.h = cursor.getString(9);
                    }
                    if (!cursor.isNull(10)) {
                        builder.i = cursor.getBlob(10);
                    }
                    if (!cursor.isNull(11)) {
                        builder.j = cursor.getBlob(11);
                    }
                    if (!cursor.isNull(12)) {
                        byte[] listBlob = cursor.getBlob(12);
                        ArrayList experimentIds = null;
                        // A zero-length blob leaves the list null rather than empty. Kind 5 stores
                        // a zero-length blob when the event has no list, so a null list survives
                        // the round trip.
                        if (listBlob != null && listBlob.length != 0) {
                            // Each entry is a 4-byte length followed by that many bytes.
                            ByteBuffer buffer = ByteBuffer.wrap(listBlob);
                            experimentIds = new ArrayList();
                            while (buffer.hasRemaining()) {
                                // Worked example: the bytes 00 00 00 02 AA BB 00 00 00 01 CC
                                // decode to two entries, AA BB and CC.
                                int length = buffer.getInt();
                                // A length larger than the bytes left stops decoding and keeps the
                                // entries read so far.
                                if (length > buffer.remaining()) {
                                    break;
                                }
                                byte[] experimentId = new byte[length];
                                buffer.get(experimentId);
                                experimentIds.add(experimentId);
                            }
                        }
                        builder.k = experimentIds;
                    }
                    if (!cursor.isNull(13)) {
                        builder.l = cursor.getString(13);
                    }
                    // Each row yields one entry that pairs the row id with the shared transport
                    // context passed in the third slot.
                    events.add(new v0.b_2(eventId, transportContext, builder.b()));
                }
                // The result is delivered through the list in the second slot, not through the
                // return value.
                return null;
            }
            // Kind 5 is created in execute() kind 2 and handed to inTransaction. The insert of the
            // context row, the event row, its chunks and its metadata therefore happen inside the
            // store's transaction.
            case 5: {
                persistence.EventStore eventStore = (persistence.EventStore) this.first;
                transport.EventInternal event = (transport.EventInternal) this.second;
                transport.EncodedPayload payload = event.encodedPayload;
                String transportName = event.a;
                contexts.EventContext transportContext = (contexts.EventContext) this.third;
                SQLiteDatabase db = (SQLiteDatabase) obj;
                // Database size is page_size times page_count. For example, 4096-byte pages times
                // 250 pages gives 1,024,000 bytes. At or above config.a, one CACHE_FULL drop is
                // recorded and -1 is returned without inserting anything.
                long pageCount = eventStore.a().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long dbSize = eventStore.a().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
                persistence.EventStoreConfig config = eventStore.config;
                if (dbSize >= config.a) {
                    eventStore.recordDropped(1L, metrics.DropReason.CACHE_FULL, transportName);
                    return -1L;
                }
                // Reuses the context row when one already matches. Otherwise it inserts a new one
                // with next_request_ms 0, and with extras Base64-encoded using flag 0, the DEFAULT
                // encoding, only when extras exist.
                Long existingContextId = persistence.EventStore.getTransportContextId(db, transportContext);
                long contextId;
                if (existingContextId != null) {
                    contextId = existingContextId.longValue();
                } else {
                    ContentValues contextValues = new ContentValues();
                    contextValues.put("backend_name", transportContext.a);
                    contextValues.put("priority", Integer.valueOf(priorities.PriorityMapper.toValue(transportContext.priority)));
                    contextValues.put("next_request_ms", 0);
                    byte[] extras = transportContext.extras;
                    if (extras != null) {
                        contextValues.put("extras", Base64.encodeToString(extras, 0));
                    }
                    contextId = db.insert("transport_contexts", null, contextValues);
                }
                // A payload is stored inline when its length is at most config.e. With a limit of
                // 80000, a payload of 80000 bytes is inline and one of 80001 is chunked.
                int maxBlobSize = config.e;
                byte[] bytes = payload.bytes;
                boolean inline = bytes.length <= maxBlobSize;
                ContentValues contentValues = new ContentValues();
                contentValues.put("context_id", Long.valueOf(contextId));
                contentValues.put("transport_name", transportName);
                contentValues.put("timestamp_ms", Long.valueOf(event.eventMillis));
                contentValues.put("uptime_ms", Long.valueOf(event.e));
                contentValues.put("payload_encoding", payload.a.a);
                contentValues.put("code", event.code);
                contentValues.put("num_attempts", 0);
                contentValues.put("inline", Boolean.valueOf(inline));
                // Chunked events keep an empty payload column. Kind 4 relies on the inline flag,
                // not on this column, to find their bytes.
                contentValues.put("payload", inline ? bytes : new byte[0]);
                contentValues.put("product_id", event.productId);
                contentValues.put("pseudonymous_id", event.h);
                contentValues.put("experiment_ids_clear_blob", event.i);
                contentValues.put("experiment_ids_encrypted_blob", event.experimentIdsEncrypted);
                List experimentIds = event.experimentIdsEncryptedList;
                // Encodes the list as, for each id, a 4-byte big-endian length followed by its
                // bytes; kind 4 decodes this format. Two ids of 2 and 1 bytes need 2 times 4 plus
                // 3, or 11 bytes. A null list stores a zero-length blob.
                byte[] experimentIdsBlob = new byte[0];
                if (experimentIds != null) {
                    byte[][] ids = (byte[][]) experimentIds.toArray(new byte[0][]);
                    int lengthPrefixes = ids.length * 4;
                    int totalLength = 0;
                    for (byte[] id : ids) {
                        totalLength += id.length;
                    }
                    ByteBuffer buffer = ByteBuffer.allocate(totalLength + lengthPrefixes);
                    for (byte[] id : ids) {
                        buffer.putInt(id.length);
                        buffer.put(id);
                    }
                    experimentIdsBlob = buffer.array();
                }
                contentValues.put("experiment_ids_encrypted_list_blob", experimentIdsBlob);
                contentValues.put("pseudonymous_id_update_receiver_class_name", event.pseudonymousIdUpdateReceiverClassName);
                // The new row id keys the chunk and metadata rows below, so this insert must come
                // before them.
                long insert = db.insert("events", null, contentValues);
                if (!inline) {
                    // Payloads above the inline limit are split into event_payloads rows.
                    int chunkCount = (int) Math.ceil((double) bytes.length / maxBlobSize);
                    for (int sequence = 1; sequence <= chunkCount; sequence++) {
                        byte[] chunk = Arrays.copyOfRange(bytes, (sequence - 1) * maxBlobSize, Math.min(sequence * maxBlobSize, bytes.length));
                        ContentValues chunkValues = new ContentValues();
                        chunkValues.put("event_id", Long.valueOf(insert));
                        chunkValues.put("sequence_num", Integer.valueOf(sequence));
                        chunkValues.put("bytes", chunk);
                        db.insert("event_payloads", null, chunkValues);
                    }
                }
                // Each metadata entry becomes its own name and value row tied to the new event id.
                Iterator iterator = Collections.unmodifiableMap(event.autoMetadata).entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    ContentValues metadataValues = new ContentValues();
                    metadataValues.put("event_id", Long.valueOf(insert));
                    metadataValues.put("name", (String) entry.getKey());
                    metadataValues.put("value", (String) entry.getValue());
                    db.insert("event_metadata", null, metadataValues);
                }
                // The boxed row id is returned on success. The size check above returns -1
                // instead.
                return Long.valueOf(insert);
            }
            // Metrics path. Each cursor row is a log source, a reason code and a count of dropped
            // events. The rows are grouped per source, then combined with a time window and
            // storage figures into a ClientMetrics.
            default: {
                persistence.EventStore eventStore = (persistence.EventStore) this.first;
                HashMap droppedByLogSource = (HashMap) this.second;
                metrics.ClientMetrics.Builder metricsBuilder = (metrics.ClientMetrics.Builder) this.third;
                Cursor cursor = (Cursor) obj;
                while (cursor.moveToNext()) {
                    String logSource = cursor.getString(0);
                    // Codes 1 to 6 map to named reasons, for example 2 to CACHE_FULL. Code 0 stays
                    // REASON_UNKNOWN. Any other code, such as 9, is logged at debug level and also
                    // stays REASON_UNKNOWN.
                    int reasonCode = cursor.getInt(1);
                    metrics.DropReason reason = metrics.DropReason.REASON_UNKNOWN;
                    if (reasonCode != 0) {
                        if (reasonCode == 1) {
                            reason = metrics.DropReason.MESSAGE_TOO_OLD;
                        } else if (reasonCode == 2) {
                            reason = metrics.DropReason.CACHE_FULL;
                        } else if (reasonCode == 3) {
                            reason = metrics.DropReason.PAYLOAD_TOO_BIG;
                        } else if (reasonCode == 4) {
                            reason = metrics.DropReason.MAX_RETRIES_REACHED;
                        } else if (reasonCode == 5) {
                            reason = metrics.DropReason.INVALID_PAYLOD;
                        } else if (reasonCode == 6) {
                            reason = metrics.DropReason.SERVER_ERROR;
                        } else {
                            logging.TransportLog.debug("SQLiteEventStore",
                                    "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN",
                                    reasonCode);
                        }
                    }
                    long count = cursor.getLong(2);
                    // The first row for a source creates its list, and later rows for that source
                    // append to it, so entries keep cursor order within a source.
                    if (!droppedByLogSource.containsKey(logSource)) {
                        droppedByLogSource.put(logSource, new ArrayList());
                    }
                    ((List) droppedByLogSource.get(logSource)).add(new metrics.LogEventDropped(count, reason));
                }
                // One LogSourceMetrics per source. The order across sources follows HashMap
                // iteration, which is not sorted.
                for (Map.Entry entry : (Set<Map.Entry>) droppedByLogSource.entrySet()) {
                    metrics.LogSourceMetrics logSourceMetrics = new metrics.LogSourceMetrics((String) entry.getKey(), Collections.unmodifiableList((List) entry.getValue()));
                    // Entries are appended to the list already held in metricsBuilder.logSourceMetricsList. That list
                    // must exist beforehand, and repeated runs on the same builder keep adding to
                    // it.
                    ArrayList logSourceMetricsList = (ArrayList) metricsBuilder.logSourceMetricsList;
                    logSourceMetricsList.add(logSourceMetrics);
                }
                // The window runs from the stored last_metrics_upload_ms to the clock's current
                // time. It is read in a separate transaction from the cursor passed in.
                long now = eventStore.clock.getTime();
                SQLiteDatabase db = eventStore.a();
                db.beginTransaction();
                metrics.TimeWindow timeWindow;
                try {
                    Cursor stateCursor = db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]);
                    try {
                        // Reads the first row of the state table as the window start.
                        stateCursor.moveToNext();
                        long lastUpload = stateCursor.getLong(0);
                        timeWindow = new metrics.TimeWindow(lastUpload, now);
                    } finally {
                        stateCursor.close();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    // endTransaction commits only when setTransactionSuccessful ran. If the read
                    // throws, the transaction is rolled back and the exception propagates.
                    db.endTransaction();
                }
                metricsBuilder.window = timeWindow;
                // Storage metrics pair the current page_size times page_count with the
                // maxStorageSizeInBytes of EventStoreConfig.DEFAULT.
                long pageCount = eventStore.a().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long dbSize = eventStore.a().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
                long maxCacheSize = persistence.EventStoreConfig.DEFAULT.maxStorageSizeInBytes;
                metrics.StorageMetrics storageMetrics = new metrics.StorageMetrics(dbSize, maxCacheSize);
                metricsBuilder.globalMetrics = new metrics.GlobalMetrics(storageMetrics);
                // The namespace comes from calling get() on the store's packageName holder each
                // time metrics are built.
                metricsBuilder.appNamespace = (String) eventStore.packageName.get();
                // Returns a ClientMetrics built from the builder's fields, with the source list
                // wrapped as unmodifiable.
                return new metrics.ClientMetrics((metrics.TimeWindow) metricsBuilder.window, Collections.unmodifiableList((ArrayList) metricsBuilder.logSourceMetricsList), (metrics.GlobalMetrics) metricsBuilder.globalMetrics, (String) metricsBuilder.appNamespace);
            }
        }
    }

    /**
     * Kind 2 stores one event and schedules its upload. Every other kind is the upload-attempt
     * path, which retires failed events and updates the next call time.
     */
    @Override
    public Object execute() {
        switch (this.kind) {
            // The slots here hold the dispatcher, the context and the event, in that order.
            case 2: {
                dispatch.Dispatcher scheduler = (dispatch.Dispatcher) this.first;
                contexts.EventContext transportContext = (contexts.EventContext) this.second;
                transport.EventInternal event = (transport.EventInternal) this.third;
                persistence.EventStore eventStore = (persistence.EventStore) scheduler.store;
                priorities.Priority priority = transportContext.priority;
                String eventName = event.a;
                String destination = transportContext.a;
                String tag = logging.TransportLog.tag("SQLiteEventStore");
                // Builds and writes the debug line only when the tag is loggable at level 3,
                // Log.DEBUG.
                if (Log.isLoggable(tag, 3)) {
                    Log.d(tag, "Storing event with priority=" + priority + ", name=" + eventName + " for destination " + destination);
                }
                // Reorders the slots for kind 5, which expects the store, the event and the
                // context. Storing comes before scheduling, so the upload job can find the event.
                eventStore.inTransaction(new ActionDispatcher(eventStore, event, transportContext, 5));
                scheduler.scheduler.schedule(transportContext, 1, false);
                return null;
            }
            // The list in the second slot holds the events whose upload was just attempted.
            default: {
                scheduling.Uploader uploader = (scheduling.Uploader) this.first;
                ArrayList events = (ArrayList) this.second;
                contexts.EventContext transportContext = (contexts.EventContext) this.third;
                persistence.EventStore eventStore = (persistence.EventStore) uploader.eventStore;
                // An empty list skips the database step entirely, but the next-call-time update
                // below still runs.
                if (events.iterator().hasNext()) {
                    // The id list text from EventStore.toIdList is joined directly into the SQL.
                    String update = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + persistence.EventStore.toIdList(events);
                    SQLiteDatabase db = eventStore.a();
                    db.beginTransaction();
                    try {
                        db.compileStatement(update).execute();
                        // Counts every event at sixteen or more attempts, not only those in this
                        // batch. An event that had 15 attempts reaches 16 here, and is counted and
                        // then deleted in the same pass.
                        Cursor cursor = db.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name", null);
                        try {
                            while (cursor.moveToNext()) {
                                // Drops are recorded per transport name before the delete, so the
                                // recorded counts match the rows removed.
                                eventStore.recordDropped(cursor.getInt(0), metrics.DropReason.MAX_RETRIES_REACHED, cursor.getString(1));
                            }
                        } finally {
                            cursor.close();
                        }
                        // Deleting inside the same transaction keeps the increment, the drop
                        // records and the purge all-or-nothing. Any exception rolls all three
                        // back.
                        db.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                long now = uploader.clock.getTime();
                // Records the current clock time against the transport context through
                // NextCallTimeUpdate, after the attempt bookkeeping.
                eventStore.inTransaction(new persistence.NextCallTimeUpdate(now, transportContext));
                return null;
            }
        }
    }

    /**
     * The context or the activity may be null. Most branches call checkNotNull, which throws
     * before any work is done. unlock, the settings and photo launchers, and the finishing calls
     * use the context or the activity without that check.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) throws JSONException {
        Context context = (Context) this.first;
        Activity activity = (FlutterActivity) this.second;
        SoundPlayer soundPlayer = (SoundPlayer) this.third;
        // A null method name skips the switch and is answered with notImplemented.
        String method = call.method;
        if (method != null) {
            Object obj = null;
            // The switch matches on String.hashCode and then confirms with equals. An unknown
            // name, or a hash match that fails equals, falls through to result.notImplemented() at
            // the end.
            switch (method.hashCode()) {
                case -2079715051:
                    // Starts a background thread and replies at once, so success does not mean
                    // that thread has finished.
                    if (method.equals("flushWakeActions")) {
                        Thread thread = new Thread(new Q.g_2(context, 2));
                        thread.start();
                        result.success(null);
                        return;
                    }
                    break;
                case -2072392720:
                    if (method.equals("lastLocalUp")) {
                        Intrinsics.checkNotNull(context);
                        // Holds WidgetUtils.actionLock while reading, so the read does not
                        // interleave with other code that locks on it.
                        synchronized (WidgetUtils.actionLock) {
                            SharedPreferences sharedPreferences = context.getSharedPreferences("jarvis_wake_actions", 0);
                            // Returns the occurred time only when a closed_day entry exists.
                            // Otherwise the reply is null.
                            if (sharedPreferences.contains("closed_day")) {
                                obj = Long.valueOf(sharedPreferences.getLong("occurred", 0L));
                            }
                        }
                        result.success(obj);
                        return;
                    }
                    break;
                case -1403766593:
                    if (method.equals("acknowledgeAlarmEdit")) {
                        JarvisScheduler scheduler = JarvisScheduler.INSTANCE;
                        Intrinsics.checkNotNull(context);
                        Object jsonArgument = call.argument("json");
                        Intrinsics.checkNotNull(jsonArgument);
                        String json = (String) jsonArgument;
                        // Synchronizes on the scheduler singleton, and clears edit_pending only if
                        // the stored alarms JSON equals the argument character for character. Any
                        // difference, even in spacing, leaves the flag set.
                        synchronized (scheduler) {
                            if (JarvisScheduler.alarmsJson(context).equals(json)) {
                                context.getSharedPreferences("jarvis_alarms", 0).edit().remove("edit_pending").apply();
                            }
                        }
                        result.success(null);
                        return;
                    }
                    break;
                case -1063460155:
                    if (method.equals("localWakeAction")) {
                        Object actionArgument = call.argument("action");
                        Intrinsics.checkNotNull(actionArgument);
                        String action = (String) actionArgument;
                        Number number = (Number) call.argument("until");
                        // A missing until argument means 0.
                        long until = number != null ? number.longValue() : 0L;
                        try {
                            Intrinsics.checkNotNull(context);
                            // An IllegalArgumentException from recording becomes a wake error
                            // reply, and the thread is not started. Other exceptions propagate.
                            WidgetUtils.recordWakeAction(context, action, until, false);
                            new Thread(new Q.g_2(context, 3)).start();
                            result.success(null);
                            return;
                        } catch (IllegalArgumentException e) {
                            result.error("wake", e.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case -905817512:
                    // All three arguments are required. They are saved only when no session
                    // exists; otherwise the call still replies success but writes nothing.
                    if (method.equals("setApi")) {
                        Intrinsics.checkNotNull(context);
                        Object baseArgument = call.argument("base");
                        Intrinsics.checkNotNull(baseArgument);
                        String base = (String) baseArgument;
                        Object tokenArgument = call.argument("token");
                        Intrinsics.checkNotNull(tokenArgument);
                        String token = (String) tokenArgument;
                        Object keyArgument = call.argument("key");
                        Intrinsics.checkNotNull(keyArgument);
                        String key = (String) keyArgument;
                        SessionStore sessionStore = SessionStore.INSTANCE;
                        if (!SessionStore.hasSession(context)) {
                            context.getSharedPreferences("jarvis_api", 0).edit().putString("base", base).putString("token", token).putString("key", key).apply();
                        }
                        result.success(null);
                        return;
                    }
                    break;
                case -897610266:
                    if (method.equals("snooze")) {
                        // The screen's own player is stopped first, so the alarm sound ends before
                        // rescheduling.
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        JarvisScheduler scheduler = JarvisScheduler.INSTANCE;
                        Intrinsics.checkNotNull(context);
                        long currentTimeMillis = System.currentTimeMillis();
                        Integer minutes = (Integer) call.argument("minutes");
                        // The default is 10 minutes. For 5 minutes, snooze_at is now plus 300000
                        // ms.
                        long snoozeAt = (minutes != null ? minutes.intValue() : 10) * 60000L + currentTimeMillis;
                        context.getSharedPreferences("jarvis_alarms", 0).edit().putLong("snooze_at", snoozeAt).apply();
                        scheduler.reschedule(context);
                        JarvisScheduler.onSnoozed(context);
                        // The reply is sent before the task is finished, so the caller receives it
                        // while the activity still exists.
                        result.success(null);
                        activity.finishAndRemoveTask();
                        return;
                    }
                    break;
                case -877170345:
                    // Schedules a test alarm and reports the schedule back, with a test_scheduled
                    // flag added.
                    if (method.equals("testIn")) {
                        JarvisScheduler scheduler = JarvisScheduler.INSTANCE;
                        Intrinsics.checkNotNull(context);
                        Integer secondsArgument = (Integer) call.argument("seconds");
                        // The default delay is 60 seconds. For 5 seconds, test_at is now plus 5000
                        // ms.
                        int seconds = secondsArgument != null ? secondsArgument.intValue() : 60;
                        context.getSharedPreferences("jarvis_alarms", 0).edit().putLong("test_at", seconds * 1000L + System.currentTimeMillis()).apply();
                        scheduler.reschedule(context);
                        Map info = JarvisScheduler.info(context);
                        // test_scheduled is true when info has a next_at value after rescheduling.
                        // An empty info gives an immutable single-entry map. Otherwise a
                        // LinkedHashMap copy keeps info's order and adds the flag.
                        boolean scheduled = info.get("next_at") != null;
                        if (info.isEmpty()) {
                            obj = Collections.singletonMap("test_scheduled", Boolean.valueOf(scheduled));
                        } else {
                            LinkedHashMap withTest = new LinkedHashMap(info);
                            withTest.put("test_scheduled", Boolean.valueOf(scheduled));
                            obj = withTest;
                        }
                        result.success(obj);
                        return;
                    }
                    break;
                case -840442044:
                    if (method.equals("unlock")) {
                        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
                        // An unlocked device answers true immediately. A locked one asks the
                        // system to dismiss the keyguard, and KeyguardCancelCallback answers
                        // later.
                        if (!keyguardManager.isKeyguardLocked()) {
                            result.success(Boolean.TRUE);
                            return;
                        } else {
                            keyguardManager.requestDismissKeyguard(activity, new KeyguardCancelCallback(result));
                            return;
                        }
                    }
                    break;
                case 3237038:
                    // Reschedules before reporting. peek returns the same info without
                    // rescheduling.
                    if (method.equals("info")) {
                        JarvisScheduler scheduler = JarvisScheduler.INSTANCE;
                        Intrinsics.checkNotNull(context);
                        scheduler.reschedule(context);
                        result.success(JarvisScheduler.info(context));
                        return;
                    }
                    break;
                case 3322014:
                    if (method.equals("list")) {
                        Intrinsics.checkNotNull(context);
                        String alarms = context.getSharedPreferences("jarvis_alarms", 0).getString("alarms", null);
                        // With nothing stored, a session yields an empty array. Without one, a
                        // default single alarm is returned: 7:30 on all seven days, enabled.
                        if (alarms == null) {
                            SessionStore sessionStore = SessionStore.INSTANCE;
                            alarms = SessionStore.hasSession(context) ? "[]" : "[{\"id\":1,\"hour\":7,\"minute\":30,\"days\":[0,1,2,3,4,5,6],\"enabled\":true}]";
                        }
                        result.success(alarms);
                        return;
                    }
                    break;
                case 3357091:
                    if (method.equals("mode")) {
                        // The mode extra is read only when the activity is an AlarmActivity with
                        // an intent. A missing extra, or any other host, gives ring.
                        if (activity instanceof AlarmActivity) {
                            obj = (AlarmActivity) activity;
                        }
                        String mode = "ring";
                        if (obj != null) {
                            Intent intent = ((AlarmActivity) obj).getIntent();
                            if (intent != null) {
                                mode = intent.getStringExtra("mode");
                                if (mode == null) {
                                    mode = "ring";
                                }
                            }
                        }
                        result.success(mode);
                        return;
                    }
                    break;
                case 3436891:
                    if (method.equals("peek")) {
                        Intrinsics.checkNotNull(context);
                        result.success(JarvisScheduler.info(context));
                        return;
                    }
                    break;
                case 3522941:
                    // Saves the alarm JSON and replies with the scheduler's info.
                    if (method.equals("save")) {
                        try {
                            JarvisScheduler scheduler = JarvisScheduler.INSTANCE;
                            Intrinsics.checkNotNull(context);
                            Object jsonArgument = call.argument("json");
                            Intrinsics.checkNotNull(jsonArgument);
                            // localEdit is true only when the argument is exactly Boolean.TRUE.
                            // Null or any other value counts as false.
                            scheduler.save(context, (String) jsonArgument, Intrinsics.areEqual(call.argument("localEdit"), Boolean.TRUE));
                            result.success(JarvisScheduler.info(context));
                            return;
                        } catch (Exception e) {
                            result.error("alarm", e.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case 3540994:
                    if (method.equals("stop")) {
                        // With a screen player only that player stops. Otherwise each shared
                        // player that has already been created is stopped.
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        } else {
                            SoundPlayer alarmPlayer = WidgetUtils.alarmPlayer;
                            if (alarmPlayer != null) {
                                alarmPlayer.stop();
                            }
                            SoundPlayer mediaPlayer = WidgetUtils.mediaPlayer;
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                            }
                        }
                        result.success(null);
                        return;
                    }
                    break;
                case 94631228:
                    if (method.equals("chime")) {
                        SoundPlayer player;
                        // Without a screen player, the chime uses the shared alarm player.
                        if (soundPlayer == null) {
                            Intrinsics.checkNotNull(context);
                            // The shared alarm player is created once and stored in
                            // WidgetUtils.alarmPlayer so later calls reuse it.
                            player = WidgetUtils.alarmPlayer;
                            if (player == null) {
                                player = new SoundPlayer(context, 4);
                                WidgetUtils.alarmPlayer = player;
                            }
                        } else {
                            player = soundPlayer;
                        }
                        // Only the alarm screen's own player vibrates along with the chime.
                        if (soundPlayer != null) {
                            Vibrator vibrator = ((Context) player.context).getSystemService(Vibrator.class);
                            if (vibrator != null) {
                                // The pattern waits 0 ms, vibrates 300 ms, pauses 200 ms and
                                // vibrates 300 ms, with usage 4, AudioAttributes.USAGE_ALARM.
                                vibrator.vibrate(R2.a_2.g(new long[]{0L, 300L, 200L, 300L}), new AudioAttributes.Builder().setUsage(4).build());
                            }
                        }
                        // The sound is an android.resource URI in this app's package, with the
                        // resource given by its numeric id.
                        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/2131558401");
                        Double volume = (Double) call.argument("volume");
                        // Volume defaults to 1.0. The reply is not sent here; it is left to the
                        // UnitCallbackTask passed to play.
                        player.play(uri, (float) (volume != null ? volume.doubleValue() : 1.0d), new UnitCallbackTask(result, 0));
                        return;
                    }
                    break;
                case 94756344:
                    if (method.equals("close")) {
                        // Stops only the screen's own player, then replies before finishing the
                        // task.
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        result.success(null);
                        activity.finishAndRemoveTask();
                        return;
                    }
                    break;
                case 97439982:
                    if (method.equals("fired")) {
                        Intrinsics.checkNotNull(context);
                        // A fired_id of -1, the default when nothing has fired, replies null
                        // without parsing.
                        int firedId = context.getSharedPreferences("jarvis_alarms", 0).getInt("fired_id", -1);
                        if (firedId >= 0) {
                            SharedPreferences alarmPreferences = context.getSharedPreferences("jarvis_alarms", 0);
                            String alarms = alarmPreferences.getString("alarms", null);
                            if (alarms == null) {
                                SessionStore sessionStore = SessionStore.INSTANCE;
                                // Uses the same fallback as list, so the default alarm with id 1
                                // can be found even when nothing is stored.
                                alarms = SessionStore.hasSession(context) ? "[]" : "[{\"id\":1,\"hour\":7,\"minute\":30,\"days\":[0,1,2,3,4,5,6],\"enabled\":true}]";
                            }
                            // Malformed stored JSON throws JSONException out of this method
                            // instead of producing an error reply.
                            JSONArray alarmArray = new JSONArray(alarms);
                            int length = alarmArray.length();
                            for (int index = 0; index < length; index++) {
                                JSONObject alarm = alarmArray.optJSONObject(index);
                                // Entries that are not objects are skipped. Objects without an id
                                // read as -2, which never equals a non-negative fired id. The
                                // first match is returned as a JSON string.
                                if (alarm != null && alarm.optInt("id", -2) == firedId) {
                                    obj = alarm.toString();
                                    break;
                                }
                            }
                        }
                        result.success(obj);
                        return;
                    }
                    break;
                case 109641682:
                    if (method.equals("speak")) {
                        // Without a screen player, stream media picks the shared media player and
                        // anything else picks the shared alarm player. Each is created on first
                        // use and then reused.
                        if (soundPlayer == null) {
                            Intrinsics.checkNotNull(context);
                            if (Intrinsics.areEqual((String) call.argument("stream"), "media")) {
                                SoundPlayer mediaPlayer = WidgetUtils.mediaPlayer;
                                if (mediaPlayer == null) {
                                    mediaPlayer = new SoundPlayer(context, 16);
                                    WidgetUtils.mediaPlayer = mediaPlayer;
                                }
                                soundPlayer = mediaPlayer;
                            } else {
                                SoundPlayer alarmPlayer = WidgetUtils.alarmPlayer;
                                if (alarmPlayer == null) {
                                    alarmPlayer = new SoundPlayer(context, 4);
                                    WidgetUtils.alarmPlayer = alarmPlayer;
                                }
                                soundPlayer = alarmPlayer;
                            }
                        }
                        Object textArgument = call.argument("text");
                        Intrinsics.checkNotNull(textArgument);
                        String text = (String) textArgument;
                        Object langArgument = call.argument("lang");
                        if (langArgument == null) {
                            // Language defaults to ru and volume to 1.0. The text argument is
                            // required.
                            langArgument = "ru";
                        }
                        String lang = (String) langArgument;
                        Double volume = (Double) call.argument("volume");
                        float level = (float) (volume != null ? volume.doubleValue() : 1.0d);
                        UnitCallbackTask onDone = new UnitCallbackTask(result, 2);
                        // Stops current playback before installing the new onDone, so the previous
                        // callback is not replaced while still in use.
                        soundPlayer.stop();
                        soundPlayer.onDone = onDone;
                        // TextToSpeech takes its listener in the constructor, so the listener
                        // reaches the engine through this ref. The ref is filled in right after
                        // construction.
                        Ref.ObjectRef ttsRef = new Ref.ObjectRef();
                        SpeechInitListener speechInitListener = new SpeechInitListener(ttsRef, soundPlayer, lang, text, new Handler(Looper.getMainLooper()), level);
                        TextToSpeech tts = new TextToSpeech((Context) soundPlayer.context, speechInitListener);
                        ttsRef.element = tts;
                        // Keeping the engine on the player lets a later stop reach it. The reply
                        // arrives through onDone.
                        soundPlayer.tts = tts;
                        return;
                    }
                    break;
                case 112386354:
                    if (method.equals("voice")) {
                        Intrinsics.checkNotNull(context);
                        // With no voice stored, the default id irina is returned.
                        String voice = context.getSharedPreferences("jarvis_alarms", 0).getString("voice", null);
                        if (voice == null) {
                            voice = "irina";
                        }
                        result.success(voice);
                        return;
                    }
                    break;
                case 288725958:
                    if (method.equals("wakeStop")) {
                        Intrinsics.checkNotNull(context);
                        // Stops wake mode without touching any player or the activity. dismiss
                        // does the same, and also stops the screen player and closes the task.
                        JarvisScheduler.stopWake(context, true);
                        result.success(null);
                        return;
                    }
                    break;
                case 360241142:
                    if (method.equals("wakeSince")) {
                        Intrinsics.checkNotNull(context);
                        // Returns 0 when no start time has been stored.
                        result.success(Long.valueOf(context.getSharedPreferences("jarvis_wake", 0).getLong("since", 0L)));
                        return;
                    }
                    break;
                case 457367448:
                    if (method.equals("openNotificationSettings")) {
                        // Opens this package's notification settings through the activity, which
                        // must be non-null.
                        activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName()));
                        result.success(null);
                        return;
                    }
                    break;
                case 500364572:
                    if (method.equals("alarmEditPending")) {
                        Intrinsics.checkNotNull(context);
                        // Returns false when the flag has never been set.
                        result.success(Boolean.valueOf(context.getSharedPreferences("jarvis_alarms", 0).getBoolean("edit_pending", false)));
                        return;
                    }
                    break;
                case 610436555:
                    if (method.equals("stoppedAlready")) {
                        if (activity instanceof AlarmActivity) {
                            obj = (AlarmActivity) activity;
                        }
                        // False unless the host is an AlarmActivity whose stopped field is true.
                        result.success(Boolean.valueOf(obj != null && ((AlarmActivity) obj).stopped));
                        return;
                    }
                    break;
                case 1407099376:
                    if (method.equals("setVoice")) {
                        Intrinsics.checkNotNull(context);
                        Object idArgument = call.argument("id");
                        // The id argument is required and is stored as the voice used by the voice
                        // query.
                        Intrinsics.checkNotNull(idArgument);
                        context.getSharedPreferences("jarvis_alarms", 0).edit().putString("voice", (String) idArgument).apply();
                        result.success(null);
                        return;
                    }
                    break;
                case 1530929416:
                    if (method.equals("openFullScreenSettings")) {
                        Intent intent;
                        // On SDK 34 and newer, opens the full-screen intent permission page for
                        // this package. Older versions fall back to notification settings.
                        if (Build.VERSION.SDK_INT >= 34) {
                            intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + context.getPackageName()));
                        } else {
                            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                        }
                        activity.startActivity(intent);
                        result.success(null);
                        return;
                    }
                    break;
                case 1532134920:
                    if (method.equals("openPhoto")) {
                        // Opens AlarmActivity in photo mode. Flag 268435456 is
                        // Intent.FLAG_ACTIVITY_NEW_TASK.
                        activity.startActivity(new Intent(context, AlarmActivity.class).putExtra("mode", "photo").addFlags(268435456));
                        result.success(null);
                        return;
                    }
                    break;
                case 1671672458:
                    if (method.equals("dismiss")) {
                        // Stops the screen player and wake mode, then replies before finishing the
                        // task.
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        Intrinsics.checkNotNull(context);
                        JarvisScheduler.stopWake(context, true);
                        result.success(null);
                        activity.finishAndRemoveTask();
                        return;
                    }
                    break;
                case 1878342352:
                    if (method.equals("playFile")) {
                        Object pathArgument = call.argument("path");
                        Intrinsics.checkNotNull(pathArgument);
                        // The path argument is required and is played as a file URI.
                        File file = new File((String) pathArgument);
                        // Player choice matches speak: media stream or the shared alarm player,
                        // each created on first use.
                        if (soundPlayer == null) {
                            Intrinsics.checkNotNull(context);
                            if (Intrinsics.areEqual((String) call.argument("stream"), "media")) {
                                SoundPlayer mediaPlayer = WidgetUtils.mediaPlayer;
                                if (mediaPlayer == null) {
                                    mediaPlayer = new SoundPlayer(context, 16);
                                    WidgetUtils.mediaPlayer = mediaPlayer;
                                }
                                soundPlayer = mediaPlayer;
                            } else {
                                SoundPlayer alarmPlayer = WidgetUtils.alarmPlayer;
                                if (alarmPlayer == null) {
                                    alarmPlayer = new SoundPlayer(context, 4);
                                    WidgetUtils.alarmPlayer = alarmPlayer;
                                }
                                soundPlayer = alarmPlayer;
                            }
                        }
                        Uri fileUri = Uri.fromFile(file);
                        Double volume = (Double) call.argument("volume");
                        // Volume defaults to 1.0, and the reply is left to UnitCallbackTask in
                        // mode 1.
                        soundPlayer.play(fileUri, (float) (volume != null ? volume.doubleValue() : 1.0d), new UnitCallbackTask(result, 1));
                        return;
                    }
                    break;
                case 2056860106:
                    if (method.equals("wakeActive")) {
                        Intrinsics.checkNotNull(context);
                        // Returns false when the active flag was never written.
                        result.success(Boolean.valueOf(context.getSharedPreferences("jarvis_wake", 0).getBoolean("active", false)));
                        return;
                    }
                    break;
            }
        }
        // Reached for a null method, an unknown name, or a hash match whose equals check fails.
        result.notImplemented();
    }
}
