/*
 * Runs three unrelated kinds of work through one class: storing an event and building drop metrics
 * inside a database transaction (apply), storing-then-scheduling or retry bookkeeping after a
 * failed upload (execute), and answering the alarm screen's platform-channel calls (onMethodCall).
 * Case 2 of execute builds a selector-5 instance and passes it to the store's inTransaction, so
 * the insert itself runs in apply with the database as input. The channel handler reads and writes
 * shared preferences and shares SoundPlayer instances kept in static WidgetUtils fields across
 * calls. Most channel branches reply directly; chime, playFile, speak, unlock and nightActivity
 * hand the result to a callback object or thread instead.
 */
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
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;

import app.alarm.KeyguardCancelCallback;
import app.alarm.SessionStore;
import app.alarm.SoundPlayer;
import app.alarm.SpeechInitListener;
import app.alarm.UnitCallbackTask;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import press.newpoint.jarvis.jarvis_app.AlarmActivity;

/**
 * One object carries a selector and three operands. apply and execute switch on selector.
 * onMethodCall ignores selector and treats target as a Context, data as the host activity and extra
 * as the screen's own player, which may be null.
 */
public final class MethodDispatcher implements MethodChannel.MethodCallHandler, guards.GuardedWork, persistence.EventStore.Function {

    /**
     * Picks the branch: 5 is the event insert in apply, 2 is store-and-schedule in execute, and
     * every other value falls to the default branch of whichever method runs; onMethodCall never
     * reads it.
     */
    public final int selector;

    /**
     * First operand: the EventStore for apply, the Dispatcher or Uploader for execute, and the
     * Context for channel calls.
     */
    public final Object target;

    /**
     * Second operand: the event, the dropped-count map, the event context, the failed-event list,
     * or the host FlutterActivity, depending on the branch.
     */
    public final Object data;

    /**
     * Third operand: the event context, the metrics builder, the event, the upload context, or the
     * alarm screen's own SoundPlayer, which is null for channel calls outside that screen.
     */
    public final Object extra;

    /**
     * Stores the operands as given with no checks; a selector paired with operands of the wrong
     * types only fails later, as a ClassCastException in the branch that casts them.
     */
    public MethodDispatcher(Object target, Object data, Object extra, int selector) {
        this.selector = selector;
        this.target = target;
        this.data = data;
        this.extra = extra;
    }

    /**
     * Selector 5 takes the SQLiteDatabase, stores one event and returns its row id or -1.
     * Any other selector takes a Cursor of transport name, reason code and count rows, and
     * returns a metrics snapshot.
     */
    @Override
    public Object apply(Object input) {
        switch (this.selector) {
            case 5:
                // Execute's case 2 builds this instance with store, event and context in that
                // order, which is why target, data and extra are cast this way.
                persistence.EventStore insertStore = (persistence.EventStore) this.target;
                transport.EventInternal event = (transport.EventInternal) this.data;
                contexts.EventContext eventContext = (contexts.EventContext) this.extra;
                SQLiteDatabase database = (SQLiteDatabase) input;
                // Database size is page_count * page_size. For example, 2500 pages of 4096 bytes
                // make 10240000 bytes. At or above config.maxStorageSizeInBytes, the event is not
                // written and counts as one cache-full drop for its transport name.
                SQLiteStatement pageCountStatement = insertStore.getDatabase().compileStatement("PRAGMA page_count");
                SQLiteStatement pageSizeStatement = insertStore.getDatabase().compileStatement("PRAGMA page_size");
                long databaseSize = pageCountStatement.simpleQueryForLong() * pageSizeStatement.simpleQueryForLong();
                persistence.EventStoreConfig config = insertStore.config;
                // Starts at -1 so a cache-full drop returns -1 instead of a row id.
                Long rowId = -1L;
                if (databaseSize >= config.maxStorageSizeInBytes) {
                    insertStore.recordDropped(1L, metrics.DropReason.CACHE_FULL, event.transportName);
                } else {
                    priorities.Priority priority = eventContext.priority;
                    String backendName = eventContext.backendName;
                    byte[] contextExtras = eventContext.extras;
                    // An existing transport_contexts row matching this context is reused; only
                    // when none is found is a new row inserted below.
                    Long contextId = persistence.EventStore.getTransportContextId(database, eventContext);
                    if (contextId != null) {
                        rowId = contextId;
                    } else {
                        ContentValues contextValues = new ContentValues();
                        contextValues.put("backend_name", backendName);
                        contextValues.put("priority", Integer.valueOf(priorities.PriorityMapper.toValue(priority)));
                        contextValues.put("next_request_ms", 0);
                        if (contextExtras != null) {
                            // Extras are stored as a Base64 string with flags 0; null extras leave
                            // the column unset.
                            contextValues.put("extras", Base64.encodeToString(contextExtras, 0));
                        }
                        rowId = Long.valueOf(database.insert("transport_contexts", null, contextValues));
                    }
                    // rowId now holds the context id, whether found or just inserted; the same
                    // variable later carries the event id as the return value.
                    long contextRowId = rowId.longValue();
                    transport.EncodedPayload payloadMessage = event.encodedPayload;
                    int maxInline = config.maxBlobByteSizePerRow;
                    byte[] payload = payloadMessage.bytes;
                    // A payload no longer than maxBlobByteSizePerRow stays in the events row; a
                    // larger one is stored empty there and written as chunks to event_payloads
                    // after the event row exists, since each chunk needs that row's id.
                    boolean inline = payload.length <= maxInline;
                    ContentValues eventValues = new ContentValues();
                    eventValues.put("context_id", Long.valueOf(contextRowId));
                    eventValues.put("transport_name", event.transportName);
                    eventValues.put("timestamp_ms", Long.valueOf(event.eventMillis));
                    eventValues.put("uptime_ms", Long.valueOf(event.uptimeMillis));
                    eventValues.put("payload_encoding", payloadMessage.encoding.name);
                    eventValues.put("code", event.code);
                    eventValues.put("num_attempts", 0);
                    eventValues.put("inline", Boolean.valueOf(inline));
                    eventValues.put("payload", inline ? payload : new byte[0]);
                    eventValues.put("product_id", event.productId);
                    eventValues.put("pseudonymous_id", event.pseudonymousId);
                    eventValues.put("experiment_ids_clear_blob", event.experimentIdsClear);
                    eventValues.put("experiment_ids_encrypted_blob", event.experimentIdsEncrypted);
                    List experimentIds = event.experimentIdsEncryptedList;
                    // Empty array when the list is null, so the column always receives a byte
                    // array.
                    byte[] packedIds = new byte[0];
                    if (experimentIds != null) {
                        byte[][] ids = (byte[][]) experimentIds.toArray(new byte[0][]);
                        // Each id is packed as a 4-byte big-endian length followed by its bytes;
                        // ids of 3 and 5 bytes need 2 * 4 + 3 + 5 = 16 bytes.
                        int packedLength = ids.length * 4;
                        for (byte[] id : ids) {
                            packedLength += id.length;
                        }
                        // Allocated to the exact total, so array() returns the whole backing
                        // buffer with no unused tail.
                        ByteBuffer packedBuffer = ByteBuffer.allocate(packedLength);
                        for (byte[] id : ids) {
                            packedBuffer.putInt(id.length);
                            packedBuffer.put(id);
                        }
                        packedIds = packedBuffer.array();
                    }
                    eventValues.put("experiment_ids_encrypted_list_blob", packedIds);
                    eventValues.put("pseudonymous_id_update_receiver_class_name", event.pseudonymousIdUpdateReceiverClassName);
                    // Row id of the new event; the payload chunks and metadata rows below all
                    // reference it.
                    long eventRowId = database.insert("events", null, eventValues);
                    if (!inline) {
                        // Split the payload into chunks of at most maxInline bytes
                        int chunkCount = (int) Math.ceil((double) payload.length / maxInline);
                        // Sequence numbers start at 1; a 10-byte payload with maxInline 4 gives
                        // ceil(2.5) = 3 chunks, holding bytes 0-3, 4-7 and 8-9, the last chunk cut
                        // short by Math.min.
                        for (int sequence = 1; sequence <= chunkCount; sequence++) {
                            byte[] chunk = Arrays.copyOfRange(payload, (sequence - 1) * maxInline, Math.min(sequence * maxInline, payload.length));
                            ContentValues chunkValues = new ContentValues();
                            chunkValues.put("event_id", Long.valueOf(eventRowId));
                            chunkValues.put("sequence_num", Integer.valueOf(sequence));
                            chunkValues.put("bytes", chunk);
                            database.insert("event_payloads", null, chunkValues);
                        }
                    }
                    // One event_metadata row per autoMetadata entry, each keyed by the event id.
                    for (Object item : Collections.unmodifiableMap(event.autoMetadata).entrySet()) {
                        Map.Entry metadata = (Map.Entry) item;
                        ContentValues metadataValues = new ContentValues();
                        metadataValues.put("event_id", Long.valueOf(eventRowId));
                        metadataValues.put("name", (String) metadata.getKey());
                        metadataValues.put("value", (String) metadata.getValue());
                        database.insert("event_metadata", null, metadataValues);
                    }
                    // Replaces the context id held earlier, so the caller receives the event row
                    // id.
                    rowId = Long.valueOf(eventRowId);
                }
                return rowId;
            default:
                // Used when the cursor holds dropped counts per transport name and reason code;
                // data is a map filled here from transport name to LogEventDropped lists, and
                // extra is the builder completed below.
                persistence.EventStore metricsStore = (persistence.EventStore) this.target;
                HashMap droppedByTransport = (HashMap) this.data;
                metrics.ClientMetrics.Builder metricsBuilder = (metrics.ClientMetrics.Builder) this.extra;
                Cursor droppedCursor = (Cursor) input;
                // Called only for its effect of throwing NullPointerException when the store is
                // null.
                metricsStore.getClass();
                while (droppedCursor.moveToNext()) {
                    String droppedTransport = droppedCursor.getString(0);
                    int reasonCode = droppedCursor.getInt(1);
                    // Codes 1 to 6 map to named reasons; 0 and any other code become
                    // REASON_UNKNOWN, and only the unmatched non-zero codes are logged.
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
                            logging.TransportLog.debug("SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN", reasonCode);
                        }
                    }
                    long droppedCount = droppedCursor.getLong(2);
                    // The list is created the first time a transport name appears, so rows with
                    // several reasons for one name gather in one list.
                    if (!droppedByTransport.containsKey(droppedTransport)) {
                        droppedByTransport.put(droppedTransport, new ArrayList());
                    }
                    ((List) droppedByTransport.get(droppedTransport)).add(new metrics.LogEventDropped(droppedCount, reason));
                }
                // Each transport name becomes one LogSourceMetrics appended to the builder's list,
                // in HashMap iteration order, which is not fixed.
                for (Object item : droppedByTransport.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    metrics.LogSourceMetrics droppedSource = new metrics.LogSourceMetrics((String) entry.getKey(), Collections.unmodifiableList((List) entry.getValue()));
                    ((ArrayList) metricsBuilder.logSourceMetricsList).add(droppedSource);
                }
                // The reported window runs from the last metrics upload time stored in
                // global_log_event_state up to this clock reading.
                long now = metricsStore.clock.getTime();
                SQLiteDatabase metricsDatabase = metricsStore.getDatabase();
                // The read runs in its own transaction and is marked successful only after the
                // cursor has been read and closed without an exception.
                metricsDatabase.beginTransaction();
                metrics.TimeWindow timeWindow = null;
                try {
                    Cursor uploadCursor = metricsDatabase.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]);
                    try {
                        // Only the first row is read, matching the LIMIT 1 query.
                        uploadCursor.moveToNext();
                        long lastUpload = uploadCursor.getLong(0);
                        timeWindow = new metrics.TimeWindow(lastUpload, now);
                    } finally {
                        uploadCursor.close();
                    }
                    metricsDatabase.setTransactionSuccessful();
                } finally {
                    metricsDatabase.endTransaction();
                }
                metricsBuilder.window = timeWindow;
                SQLiteStatement metricsPageCount = metricsStore.getDatabase().compileStatement("PRAGMA page_count");
                SQLiteStatement metricsPageSize = metricsStore.getDatabase().compileStatement("PRAGMA page_size");
                // Same page_count times page_size measure as the insert branch, reported together
                // with the limit below.
                long storageSize = metricsPageCount.simpleQueryForLong() * metricsPageSize.simpleQueryForLong();
                // The limit comes from EventStoreConfig.DEFAULT, not from this store's own config in
                // metricsStore.config.
                long maxStorage = persistence.EventStoreConfig.DEFAULT.maxStorageSizeInBytes;
                metrics.StorageMetrics storageMetrics = new metrics.StorageMetrics(storageSize, maxStorage);
                metricsBuilder.globalMetrics = new metrics.GlobalMetrics(storageMetrics);
                metricsBuilder.appNamespace = (String) metricsStore.packageName.get();
                // The snapshot wraps the builder's list with Collections.unmodifiableList, a
                // read-only view rather than a copy.
                return new metrics.ClientMetrics((metrics.TimeWindow) metricsBuilder.window, Collections.unmodifiableList((ArrayList) metricsBuilder.logSourceMetricsList), (metrics.GlobalMetrics) metricsBuilder.globalMetrics, (String) metricsBuilder.appNamespace);
        }
    }

    @Override
    public Object execute() {
        switch (this.selector) {
            // Stores one event for a transport context and then asks the scheduler to run work for
            // that context.
            case 2:
                dispatch.Dispatcher scheduler = (dispatch.Dispatcher) this.target;
                contexts.EventContext transportContext = (contexts.EventContext) this.data;
                transport.EventInternal event = (transport.EventInternal) this.extra;
                persistence.EventStore store = (persistence.EventStore) scheduler.store;
                store.getClass();
                priorities.Priority priority = transportContext.priority;
                String eventName = event.transportName;
                String destination = transportContext.backendName;
                // The message string is built only when the tag is loggable at DEBUG.
                String tag = logging.TransportLog.tag("SQLiteEventStore");
                if (Log.isLoggable(tag, Log.DEBUG)) {
                    Log.d(tag, "Storing event with priority=" + priority + ", name=" + eventName + " for destination " + destination);
                }
                // The insert runs through apply's case 5 inside the store's transaction, with
                // store, event and context passed as target, data and extra.
                Long insertedId = (Long) store.inTransaction(new MethodDispatcher(store, event, transportContext, 5));
                // Throws NullPointerException only if inTransaction returns null; a cache-full
                // drop returns -1, which passes and still reaches the schedule call.
                insertedId.getClass();
                // Scheduling follows the insert on every path that does not throw, with the
                // arguments 1 and false.
                scheduler.scheduler.schedule(transportContext, 1, false);
                return null;
            default:
                // Handles the events of a failed upload: raises their attempt counts, removes
                // those at 16 or more attempts, then records the next call time for the context.
                scheduling.Uploader uploader = (scheduling.Uploader) this.target;
                ArrayList failedEvents = (ArrayList) this.data;
                contexts.EventContext uploadContext = (contexts.EventContext) this.extra;
                persistence.EventStore uploadStore = (persistence.EventStore) uploader.eventStore;
                uploadStore.getClass();
                // With an empty list no SQL runs here, but the next call time below is still
                // updated.
                if (failedEvents.iterator().hasNext()) {
                    // The id list text from toIdList is appended directly after IN in the
                    // statement string.
                    String update = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + persistence.EventStore.toIdList(failedEvents);
                    SQLiteDatabase database = uploadStore.getDatabase();
                    // Increment, drop counting and delete share one transaction, and the count
                    // query uses the same num_attempts >= 16 condition as the delete, so the
                    // counts recorded as dropped match the rows removed.
                    database.beginTransaction();
                    try {
                        SQLiteStatement updateStatement = database.compileStatement(update);
                        updateStatement.execute();
                        // Events that failed too often are counted as dropped and deleted
                        Cursor exhaustedCursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name", null);
                        try {
                            while (exhaustedCursor.moveToNext()) {
                                // One drop record per transport name, carrying the number of its
                                // events at 16 or more attempts.
                                uploadStore.recordDropped(exhaustedCursor.getInt(0), metrics.DropReason.MAX_RETRIES_REACHED, exhaustedCursor.getString(1));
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
                long now = uploader.clock.getTime();
                // Runs on every call of this branch, after the retry transaction has ended.
                uploadStore.inTransaction(new persistence.NextCallTimeUpdate(now, uploadContext));
                return null;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            handle(call, result);
        } catch (JSONException undeclared) {
            // Lets a JSONException from reading the stored alarms leave onMethodCall unchanged.
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original exception object is
        // thrown as is; the RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }

    /**
     * Dispatches on the method name; a null name maps to the empty string and so to
     * notImplemented. Missing required arguments throw from the Kotlin null checks instead of
     * producing an error reply, except in save, where the catch turns them into one.
     */
    private void handle(MethodCall call, MethodChannel.Result result) throws JSONException {
        Context context = (Context) this.target;
        FlutterActivity hostActivity = (FlutterActivity) this.data;
        SoundPlayer player = (SoundPlayer) this.extra;
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        switch (method != null ? method : "") {
            case "acknowledgeAlarmEdit":
                FocusController ackManager = FocusController.INSTANCE;
                Intrinsics.checkNotNull(context);
                Object ackJsonArg = call.argument("json");
                Intrinsics.checkNotNull(ackJsonArg);
                String ackJson = (String) ackJsonArg;
                // Holds the FocusController instance lock across the comparison and the removal,
                // so other code synchronized on that instance cannot act between the two steps.
                synchronized (ackManager) {
                    // The pending flag is cleared only when the caller's JSON equals the stored
                    // alarms JSON exactly; any difference leaves it set.
                    if (FocusController.alarmsJson(context).equals(ackJson)) {
                        context.getSharedPreferences("jarvis_alarms", 0).edit().remove("edit_pending").apply();
                    }
                }
                result.success(null);
                break;
            case "alarmEditPending":
                Intrinsics.checkNotNull(context);
                result.success(Boolean.valueOf(context.getSharedPreferences("jarvis_alarms", 0).getBoolean("edit_pending", false)));
                break;
            case "chime":
                // Without the screen's own player, the shared WidgetUtils.alarmPlayer is used,
                // created with 4 on first use and reused by later calls.
                SoundPlayer chimePlayer;
                if (player == null) {
                    Intrinsics.checkNotNull(context);
                    chimePlayer = WidgetUtils.alarmPlayer;
                    if (chimePlayer == null) {
                        chimePlayer = new SoundPlayer(context, 4);
                        WidgetUtils.alarmPlayer = chimePlayer;
                    }
                } else {
                    chimePlayer = player;
                }
                // Only vibrate when the chime is played for the alarm screen
                if (player != null) {
                    Vibrator vibrator = ((Context) chimePlayer.context).getSystemService(Vibrator.class);
                    if (vibrator != null) {
                        // Waveform: no delay, 300 ms on, 200 ms off, 300 ms on; repeat index -1
                        // plays it once.
                        vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 300, 200, 300}, -1), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                    }
                }
                Uri chimeUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131558401");
                Intrinsics.checkNotNullExpressionValue(chimeUri, "parse(...)");
                Double chimeVolume = (Double) call.argument("volume");
                // Volume defaults to 1.0 when absent; the reply is left to the UnitCallbackTask
                // built with 0.
                chimePlayer.play(chimeUri, (float) (chimeVolume != null ? chimeVolume.doubleValue() : 1.0d), new UnitCallbackTask(result, 0));
                break;
            case "close":
                // result.success runs before finishAndRemoveTask here, as in dismiss and snooze.
                if (player != null) {
                    player.stop();
                }
                result.success(null);
                hostActivity.finishAndRemoveTask();
                break;
            case "dismiss":
                if (player != null) {
                    player.stop();
                }
                Intrinsics.checkNotNull(context);
                // Passes true, as wakeStop does, before replying and closing the task.
                FocusController.clearWakeState(context, true);
                result.success(null);
                hostActivity.finishAndRemoveTask();
                break;
            case "flushWakeActions":
                // The flush runs on a new thread and the reply does not wait for it to finish.
                new Thread(new WakeActionFlush(context)).start();
                result.success(null);
                break;
            case "fired":
                Intrinsics.checkNotNull(context);
                // -1 means no fired alarm, and the reply is then null.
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
                    // Linear scan of the stored alarms; an entry without an id reads as -2 and
                    // cannot match the non-negative fired id, and the first match is returned as
                    // JSON text.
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
                result.success(firedAlarm);
                break;
            case "info":
                FocusController infoManager = FocusController.INSTANCE;
                Intrinsics.checkNotNull(context);
                // Reschedules before reading status, so the reply reflects the new schedule; peek
                // reads status without rescheduling.
                infoManager.scheduleNextAlarm(context);
                result.success(FocusController.status(context));
                break;
            case "list":
                Intrinsics.checkNotNull(context);
                String alarmsList = context.getSharedPreferences("jarvis_alarms", 0).getString("alarms", null);
                if (alarmsList == null) {
                    alarmsList = "[]";
                }
                result.success(alarmsList);
                break;
            case "localWakeAction":
                Object actionArg = call.argument("action");
                Intrinsics.checkNotNull(actionArg);
                String action = (String) actionArg;
                Number untilArg = (Number) call.argument("until");
                // A missing until becomes 0.
                long actionUntil = untilArg != null ? untilArg.longValue() : 0L;
                try {
                    Intrinsics.checkNotNull(context);
                    WidgetUtils.recordWakeAction(context, action, actionUntil, false);
                    new Thread(new WakeActionFlush(context)).start();
                    result.success(null);
                } catch (IllegalArgumentException e) {
                    // A rejected action from recordWakeAction becomes a wake error reply, and no
                    // flush thread starts.
                    result.error("wake", e.getMessage(), null);
                }
                break;
            case "lastLocalUp":
                Intrinsics.checkNotNull(context);
                Long lastLocalUp;
                // Both preference reads happen under WidgetUtils.actionLock, so other code holding
                // that lock cannot change them between the two.
                synchronized (WidgetUtils.actionLock) {
                    SharedPreferences wakeActions = context.getSharedPreferences("jarvis_wake_actions", 0);
                    // The occurred time is returned only when closed_day is present; otherwise
                    // null, even if occurred is stored.
                    lastLocalUp = wakeActions.contains("closed_day") ? Long.valueOf(wakeActions.getLong("occurred", 0L)) : null;
                }
                result.success(lastLocalUp);
                break;
            case "mode":
                // ring is used when the host is not AlarmActivity, has no intent, or the intent
                // lacks a mode extra.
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
                result.success(mode);
                break;
            case "nightActivity":
                Number ringAtArg = (Number) call.argument("ringAt");
                long ringAt = ringAtArg != null ? ringAtArg.longValue() : 0L;
                if (ringAt > 0) {
                    Intrinsics.checkNotNull(context);
                    // Only the current ring time is accepted, the later of fired_at and the wake
                    // since value; fired_at 1000 and since 1500 accept only ringAt 1500.
                    if (ringAt == Math.max(context.getSharedPreferences("jarvis_alarms", 0).getLong("fired_at", 0L), context.getSharedPreferences("jarvis_wake", 0).getLong("since", 0L))) {
                        String fingerprint = Build.FINGERPRINT;
                        Intrinsics.checkNotNullExpressionValue(fingerprint, "FINGERPRINT");
                        // Not checked on emulators
                        if (!fingerprint.contains("generic") && !SetsKt.setOf(new String[]{"goldfish", "ranchu"}).contains(Build.HARDWARE)) {
                            // The thread takes over the result and this branch returns without
                            // replying itself.
                            new Thread(new NightActivityCheck(hostActivity, context, ringAt, result)).start();
                            break;
                        }
                        result.success(Boolean.FALSE);
                        break;
                    }
                }
                result.success(Boolean.FALSE);
                break;
            case "openFullScreenSettings":
                Intent settingsIntent;
                // From API 34 the full-screen-intent settings page for this package opens; earlier
                // versions get the app's notification settings page.
                if (Build.VERSION.SDK_INT >= 34) {
                    settingsIntent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + context.getPackageName()));
                } else {
                    settingsIntent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                    Intrinsics.checkNotNullExpressionValue(settingsIntent, "putExtra(...)");
                }
                hostActivity.startActivity(settingsIntent);
                result.success(null);
                break;
            case "openNotificationSettings":
                hostActivity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName()));
                result.success(null);
                break;
            case "openPhoto":
                // Opens AlarmActivity in a new task with mode photo, the extra that the mode
                // branch later reads.
                hostActivity.startActivity(new Intent(context, AlarmActivity.class).putExtra("mode", "photo").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                result.success(null);
                break;
            case "peek":
                Intrinsics.checkNotNull(context);
                result.success(FocusController.status(context));
                break;
            case "playFile":
                Object pathArg = call.argument("path");
                Intrinsics.checkNotNull(pathArg);
                File file = new File((String) pathArg);
                // Without the screen's own player, stream media selects the shared player created
                // with 16, and anything else, or no stream, the one created with 4; each is
                // created once and kept in WidgetUtils.
                if (player == null) {
                    Intrinsics.checkNotNull(context);
                    if (Intrinsics.areEqual((String) call.argument("stream"), "media")) {
                        player = WidgetUtils.mediaPlayer;
                        if (player == null) {
                            player = new SoundPlayer(context, 16);
                            WidgetUtils.mediaPlayer = player;
                        }
                    } else {
                        player = WidgetUtils.alarmPlayer;
                        if (player == null) {
                            player = new SoundPlayer(context, 4);
                            WidgetUtils.alarmPlayer = player;
                        }
                    }
                }
                Uri fileUri = Uri.fromFile(file);
                Intrinsics.checkNotNullExpressionValue(fileUri, "fromFile(...)");
                Double fileVolume = (Double) call.argument("volume");
                // Volume defaults to 1.0; the reply is left to the UnitCallbackTask built with 1.
                player.play(fileUri, (float) (fileVolume != null ? fileVolume.doubleValue() : 1.0d), new UnitCallbackTask(result, 1));
                break;
            case "postponeCurrentWake":
            case "upCurrentWake":
                Number wakeRingAtArg = (Number) call.argument("ringAt");
                long wakeRingAt = wakeRingAtArg != null ? wakeRingAtArg.longValue() : 0L;
                Number wakeUntilArg = (Number) call.argument("until");
                long wakeUntil = wakeUntilArg != null ? wakeUntilArg.longValue() : 0L;
                // Both names share this branch; only postponeCurrentWake adds the until and
                // pending-snooze checks and records postpone instead of up.
                boolean postpone = Intrinsics.areEqual(call.method, "postponeCurrentWake");
                long now = System.currentTimeMillis();
                // Only applies to the alarm that is currently ringing and not yet stopped
                if (wakeRingAt > 0) {
                    Intrinsics.checkNotNull(context);
                    if (wakeRingAt == Math.max(context.getSharedPreferences("jarvis_alarms", 0).getLong("fired_at", 0L), context.getSharedPreferences("jarvis_wake", 0).getLong("since", 0L))) {
                        AlarmActivity currentActivity = hostActivity instanceof AlarmActivity ? (AlarmActivity) hostActivity : null;
                        // The same snoozed flag that stoppedAlready reports; when set, or when the
                        // host is not AlarmActivity, the call answers FALSE.
                        if (currentActivity != null && !currentActivity.snoozed) {
                            if (postpone) {
                                // A postpone must end after now; until equal to or before now
                                // answers FALSE.
                                if (wakeUntil <= now) {
                                    result.success(Boolean.FALSE);
                                    break;
                                }
                                SharedPreferences alarmPrefs = context.getSharedPreferences("jarvis_alarms", 0);
                                // Refused while a snooze or an earlier postpone is still set to a
                                // future time.
                                if (alarmPrefs.getLong("snooze_at", 0L) > now || alarmPrefs.getLong("postponed_at", 0L) > now) {
                                    result.success(Boolean.FALSE);
                                    break;
                                }
                            }
                            try {
                                WidgetUtils.recordWakeAction(context, postpone ? "postpone" : "up", wakeUntil, false);
                                new Thread(new WakeActionFlush(context)).start();
                                result.success(Boolean.TRUE);
                            } catch (IllegalArgumentException e) {
                                result.error("wake", e.getMessage(), null);
                            }
                            break;
                        }
                    }
                }
                result.success(Boolean.FALSE);
                break;
            case "ringAt":
                Intrinsics.checkNotNull(context);
                // The same ring time that the wake branches compare ringAt against; 0 when neither
                // preference is set.
                result.success(Long.valueOf(Math.max(context.getSharedPreferences("jarvis_alarms", 0).getLong("fired_at", 0L), context.getSharedPreferences("jarvis_wake", 0).getLong("since", 0L))));
                break;
            case "save":
                try {
                    FocusController saveManager = FocusController.INSTANCE;
                    Intrinsics.checkNotNull(context);
                    Object saveJson = call.argument("json");
                    Intrinsics.checkNotNull(saveJson);
                    // localEdit counts only when it is exactly Boolean TRUE; null or any other
                    // value passes false.
                    saveManager.save(context, (String) saveJson, Intrinsics.areEqual(call.argument("localEdit"), Boolean.TRUE));
                    result.success(FocusController.status(context));
                    break;
                } catch (Exception e) {
                    result.error("alarm", e.getMessage(), null);
                    break;
                }
            case "setApi":
                Intrinsics.checkNotNull(context);
                Object baseArg = call.argument("base");
                Intrinsics.checkNotNull(baseArg);
                Object tokenArg = call.argument("token");
                Intrinsics.checkNotNull(tokenArg);
                Object keyArg = call.argument("key");
                Intrinsics.checkNotNull(keyArg);
                // The arguments are written only when no session exists; otherwise they are
                // ignored, yet the call still replies success.
                if (!SessionStore.hasSession(context)) {
                    context.getSharedPreferences("jarvis_api", 0).edit().putString("base", (String) baseArg).putString("token", (String) tokenArg).putString("key", (String) keyArg).apply();
                }
                result.success(null);
                break;
            case "setVoice":
                Intrinsics.checkNotNull(context);
                Object voiceIdArg = call.argument("id");
                Intrinsics.checkNotNull(voiceIdArg);
                context.getSharedPreferences("jarvis_alarms", 0).edit().putString("voice", (String) voiceIdArg).apply();
                result.success(null);
                break;
            case "snooze":
                if (player != null) {
                    player.stop();
                }
                FocusController snoozeManager = FocusController.INSTANCE;
                Intrinsics.checkNotNull(context);
                long snoozeStart = System.currentTimeMillis();
                Integer minutesArg = (Integer) call.argument("minutes");
                // Snooze time is now plus minutes times 60000 ms, 10 minutes by default; 5 minutes
                // from a clock of 1000 gives 301000.
                context.getSharedPreferences("jarvis_alarms", 0).edit().putLong("snooze_at", (minutesArg != null ? minutesArg.intValue() : 10) * 60000L + snoozeStart).apply();
                // Runs after the preference edit, whose apply updates the in-memory values at
                // once, so the new snooze_at is visible to rescheduling.
                snoozeManager.scheduleNextAlarm(context);
                FocusController.notifySnoozed(context);
                result.success(null);
                hostActivity.finishAndRemoveTask();
                break;
            case "speak":
                if (player == null) {
                    Intrinsics.checkNotNull(context);
                    if (Intrinsics.areEqual((String) call.argument("stream"), "media")) {
                        player = WidgetUtils.mediaPlayer;
                        if (player == null) {
                            player = new SoundPlayer(context, 16);
                            WidgetUtils.mediaPlayer = player;
                        }
                    } else {
                        player = WidgetUtils.alarmPlayer;
                        if (player == null) {
                            player = new SoundPlayer(context, 4);
                            WidgetUtils.alarmPlayer = player;
                        }
                    }
                }
                Object textArg = call.argument("text");
                Intrinsics.checkNotNull(textArg);
                String text = (String) textArg;
                String langArg = (String) call.argument("lang");
                // Language defaults to ru and volume to 1.0.
                String lang = langArg != null ? langArg : "ru";
                Double speakVolumeArg = (Double) call.argument("volume");
                float speakVolume = (float) (speakVolumeArg != null ? speakVolumeArg.doubleValue() : 1.0d);
                UnitCallbackTask speakCallback = new UnitCallbackTask(result, 2);
                // Any current playback is stopped before the player's queue is set to this call's
                // reply callback.
                player.stop();
                player.queue = speakCallback;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Ref.ObjectRef ttsRef = new Ref.ObjectRef();
                Context ttsContext = (Context) player.context;
                SpeechInitListener initListener = new SpeechInitListener(ttsRef, player, lang, text, mainHandler, speakVolume);
                // The listener reads the engine back through the reference once it is initialised
                TextToSpeech tts = new TextToSpeech(ttsContext, initListener);
                ttsRef.element = tts;
                // The engine is also kept on the player as settings, so the player still holds it
                // after this call returns.
                player.settings = tts;
                break;
            case "stop":
                // With no screen player, both shared players are stopped, whichever of them exist.
                if (player != null) {
                    player.stop();
                } else {
                    SoundPlayer activeAlarmPlayer = WidgetUtils.alarmPlayer;
                    if (activeAlarmPlayer != null) {
                        activeAlarmPlayer.stop();
                    }
                    SoundPlayer activeMediaPlayer = WidgetUtils.mediaPlayer;
                    if (activeMediaPlayer != null) {
                        activeMediaPlayer.stop();
                    }
                }
                result.success(null);
                break;
            case "stoppedAlready":
                AlarmActivity stoppedActivity = hostActivity instanceof AlarmActivity ? (AlarmActivity) hostActivity : null;
                // TRUE only inside AlarmActivity with snoozed set.
                result.success(Boolean.valueOf(stoppedActivity != null && stoppedActivity.snoozed));
                break;
            case "testIn":
                FocusController testManager = FocusController.INSTANCE;
                Intrinsics.checkNotNull(context);
                Integer secondsArg = (Integer) call.argument("seconds");
                int seconds = secondsArg != null ? secondsArg.intValue() : 60;
                // Test time is now plus seconds times 1000 ms, 60 seconds by default.
                context.getSharedPreferences("jarvis_alarms", 0).edit().putLong("test_at", seconds * 1000L + System.currentTimeMillis()).apply();
                testManager.scheduleNextAlarm(context);
                Map testStatus = FocusController.status(context);
                // TRUE when the status after rescheduling has a non-null next_at.
                Boolean testScheduled = Boolean.valueOf(testStatus.get("next_at") != null);
                // An empty status becomes a single-entry map; otherwise a LinkedHashMap copy keeps
                // the status map's iteration order and adds the flag last.
                if (testStatus.isEmpty()) {
                    testStatus = Collections.singletonMap("test_scheduled", testScheduled);
                    Intrinsics.checkNotNullExpressionValue(testStatus, "singletonMap(...)");
                } else {
                    LinkedHashMap withTest = new LinkedHashMap(testStatus);
                    withTest.put("test_scheduled", testScheduled);
                    testStatus = withTest;
                }
                result.success(testStatus);
                break;
            case "unlock":
                KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
                // Replies TRUE at once when not locked. Otherwise KeyguardCancelCallback replies after the
                // dismiss request.
                if (!keyguardManager.isKeyguardLocked()) {
                    result.success(Boolean.TRUE);
                } else {
                    keyguardManager.requestDismissKeyguard(hostActivity, new KeyguardCancelCallback(result));
                }
                break;
            case "voice":
                Intrinsics.checkNotNull(context);
                String voice = context.getSharedPreferences("jarvis_alarms", 0).getString("voice", null);
                // irina is returned when no voice is stored.
                if (voice == null) {
                    voice = "irina";
                }
                result.success(voice);
                break;
            case "wakeActive":
                Intrinsics.checkNotNull(context);
                result.success(Boolean.valueOf(context.getSharedPreferences("jarvis_wake", 0).getBoolean("active", false)));
                break;
            case "wakeSince":
                Intrinsics.checkNotNull(context);
                // 0 when no since value is stored.
                result.success(Long.valueOf(context.getSharedPreferences("jarvis_wake", 0).getLong("since", 0L)));
                break;
            case "wakeStop":
                Intrinsics.checkNotNull(context);
                FocusController.clearWakeState(context, true);
                result.success(null);
                break;
            default:
                // Reached for unknown names and for a null method name.
                result.notImplemented();
                break;
        }
    }
}
