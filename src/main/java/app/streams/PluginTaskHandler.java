/*
 * One class plays several callback roles, and the int type chosen at construction together with
 * the payload object decides which role runs. execute does SQLite maintenance on an event store:
 * it expires old events, clears drop counts, or reschedules the contexts that still have events.
 * upload posts a gzipped JSON batch over HTTP and turns the reply into an UploadResponse.
 * onComplete forwards task outcomes, and onMethodCall answers Flutter channel calls for an assist
 * activity, a time-zone helper or a wake service. The payload's class must match what the selected
 * branch casts it to, or a ClassCastException follows; provideValue, getResult, onReply and upload
 * ignore type entirely.
 */
package app.streams;

import builders.ContextBuilder;

import recorder.LazyProvider;
import recorder.DispatchRunnable;

import components.Container;
import components.SyncScheduler;

import app.background.ReplyHandler;
import app.background.WidgetUtils;
import app.alarm.WakeTask;
import app.alarm.AssistDismissCallback;

import bindings.CallSource;

import encoding.EncoderHolder;

import android.app.KeyguardManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import requests.BatchedRequest;
import requests.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import press.newpoint.jarvis.jarvis_app.AssistActivity;
import press.newpoint.jarvis.jarvis_app.SayJob;
import press.newpoint.jarvis.jarvis_app.WakeService;

import messaging.ProtocolRouter;
import messaging.IntentTracker;
import messaging.PendingOperation;

import scheduling.Uploader;
import scheduling.WorkInitializer;

import providers.ValueProvider;

import values.ProvidedValue;
import values.ValueKey;

import factories.InstanceFactory;

import tasks.CompletionListener;
import app.completion.PendingTask;

import guards.GuardedWork;

import persistence.EventStore;

import metrics.DropReason;

import logging.TransportLog;

import contexts.EventContext;

import priorities.PriorityMapper;

import backend.UploadBackend;
import backend.UploadResponse;

import json.EncoderConfig;
import json.JsonEncoderContext;

import encoders.EncodingException;

import kotlin.jvm.internal.Intrinsics;

/**
 * Handles channel calls, task completions and storage work; {@code type} selects the behaviour.
 */
public final class PluginTaskHandler implements ValueProvider, handlers.ReplyHandler, MethodChannel.MethodCallHandler, InstanceFactory, CompletionListener, GuardedWork {

    /**
     * Branch selector read by execute, onComplete and onMethodCall; it is fixed once set.
     */
    public final int type;
    /**
     * The single collaborator for the chosen role, cast to a different class by each branch.
     */
    public final Object payload;

    /**
     * The source argument is unused; type 9 makes onComplete treat the sink as the channel result
     * to answer.
     */
    public PluginTaskHandler(CallSource source, MethodChannel.Result sink) {
        this.type = 9;
        this.payload = sink;
    }

    @Override
    public Object execute() {
        int i = this.type;
        Object res = this.payload;
        // Only 14, 15 and 16 are matched here; every other type falls to the default branch and
        // needs a WorkInitializer payload.
        switch (i) {
            // Payload is an EventStore; removes events older than the store's clean-up age and
            // records them as dropped.
            case 15: {
                EventStore store = (EventStore) res;
                // Example: clock at 1,000,000 ms and cleanUpAgeMillis 600,000 give a cutoff of
                // 400,000, so only rows with timestamp_ms below 400,000 qualify.
                long cutoff = store.clock.getTime() - store.config.cleanUpAgeMillis;
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                try {
                    // The same parameter array feeds both the count query and the delete, so the
                    // rows counted and the rows deleted use one cutoff.
                    Object[] params = new String[]{String.valueOf(cutoff)};
                    Cursor cursor = database.rawQuery(
                            "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                            (String[]) params);
                    try {
                        // Each transport's count of expiring rows is recorded with MESSAGE_TOO_OLD
                        // before the rows are deleted, all inside the open transaction.
                        while (cursor.moveToNext()) {
                            int count = cursor.getInt(0);
                            String name = cursor.getString(1);
                            store.recordDropped(count, DropReason.MESSAGE_TOO_OLD, name);
                        }
                    } finally {
                        cursor.close();
                    }
                    // The returned Integer is the number of rows the delete removed.
                    int due = database.delete("events", "timestamp_ms < ?", (String[]) params);
                    database.setTransactionSuccessful();
                    return Integer.valueOf(due);
                } finally {
                    // If anything throws before setTransactionSuccessful, endTransaction rolls the
                    // transaction back instead of committing it.
                    database.endTransaction();
                }
            }
            // Payload is an Uploader whose store is used; the drop table is emptied and the
            // metrics upload time is stamped together in one transaction.
            case 16: {
                EventStore store = (EventStore) ((Uploader) res).store;
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                try {
                    SQLiteStatement statement =
                            database.compileStatement("DELETE FROM log_event_dropped");
                    statement.execute();
                    statement =
                            database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime());
                    statement.execute();
                    database.setTransactionSuccessful();
                    return null;
                } finally {
                    database.endTransaction();
                }
            }
            // Payload is a WorkInitializer; every transport context that still has at least one
            // stored event is loaded and then scheduled.
            default: {
                WorkInitializer task = (WorkInitializer) res;
                SQLiteDatabase database = ((EventStore) task.store).getDatabase();
                database.beginTransaction();
                ArrayList<EventContext> contexts;
                try {
                    // The join keeps only contexts referenced by some event, and distinct
                    // collapses a context with many events into one row.
                    Cursor cursor = database.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            new String[0]);
                    try {
                        contexts = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            ContextBuilder builder = EventContext.builder();
                            builder.setBackendName(cursor.getString(1));
                            // The stored integer column is turned back into a priority through
                            // PriorityMapper.
                            builder.priority = PriorityMapper.fromValue(cursor.getInt(2));
                            String extras = cursor.getString(3);
                            // Extras are stored as Base64 text and decoded with flags 0; a null
                            // column stays null rather than becoming an empty array.
                            builder.extras = extras == null ? null : Base64.decode(extras, 0);
                            contexts.add(builder.build());
                        }
                    } finally {
                        cursor.close();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // scheduling happens after the transaction has ended
                for (EventContext eventContext : contexts) {
                    task.scheduler.schedule(eventContext, 1, false);
                }
                return null;
            }
        }
    }

    @Override
    public Object provideValue(Container container) {
        return this.payload;
    }

    @Override
    public Object getResult(ValueKey key) {
        return (ProvidedValue) this.payload;
    }

    @Override
    public void onReply(Object reply) {
        PluginTaskHandler handler = (PluginTaskHandler) this.payload;
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((SyncScheduler) handler.payload).onHandled(handled);
    }

    /**
     * Payload is the UploadBackend that supplies the read timeout and the JSON encoder; the
     * request carries the URL, an optional cookie, an optional API key and the batch body.
     */
    public UploadResponse upload(ProtocolRouter request) throws IOException {
        UploadBackend backend = (UploadBackend) this.payload;
        URL url = (URL) request.target;
        String requestTag = TransportLog.tag("CctTransportBackend");
        if (Log.isLoggable(requestTag, Log.INFO)) {
            Log.i(requestTag, String.format("Making request to: %s", url));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connecting may take up to 30 seconds, while the read timeout comes from the backend.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(backend.readTimeout);
        connection.setDoOutput(true);
        // Redirects are not followed automatically, so a 301, 302 or 307 reaches the status check
        // below and is returned with its Location.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "datatransport/5.0.0 android/");
        // The body is written through a GZIPOutputStream, matching this declared encoding.
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        String cookie = (String) request.text;
        if (cookie != null) {
            // The stored value is sent back as the NID cookie, the same cookie that is parsed from
            // Set-Cookie on a successful reply.
            connection.setRequestProperty("Cookie", "NID=".concat(cookie));
        }
        String apiKey = (String) request.extra;
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // only failures while opening and writing the body are turned into an error status
        try (OutputStream outputStream = connection.getOutputStream();
             OutputStream stream = new GZIPOutputStream(outputStream)) {
            EncoderHolder encoder = backend.encoder;
            BatchedRequest body = (BatchedRequest) request.content;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
            EncoderConfig config = (EncoderConfig) encoder.config;
            JsonEncoderContext encoderContext = new JsonEncoderContext(writer, config.objectEncoders,
                    config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues);
            encoderContext.add(body);
            encoderContext.finish();
            // Flushing pushes the characters buffered in the BufferedWriter into the gzip stream
            // before the resources close.
            encoderContext.writer.flush();
        } catch (ConnectException | UnknownHostException e) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new UploadResponse(500, null, 0L, null);
        } catch (EncodingException | IOException e) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new UploadResponse(400, null, 0L, null);
        }
        // Failures from here on are not mapped to a status; getResponseCode and the reading below
        // throw IOException to the caller.
        int responseCode = connection.getResponseCode();
        String statusTag = TransportLog.tag("CctTransportBackend");
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s",
                connection.getHeaderField("Content-Encoding"));
        // For redirects the Location header becomes the new URL; a missing header makes new URL
        // throw MalformedURLException.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            String location = connection.getHeaderField("Location");
            return new UploadResponse(responseCode, new URL(location), 0L, null);
        }
        // Any other non-200 status is returned with no wait time and no cookie.
        if (responseCode != 200) {
            return new UploadResponse(responseCode, null, 0L, null);
        }
        // The reply is decompressed only when the server labels it gzip, and is read as-is
        // otherwise.
        try (InputStream inputStream = connection.getInputStream();
             InputStream stream = "gzip".equals(connection.getHeaderField("Content-Encoding"))
                     ? new GZIPInputStream(inputStream) : inputStream) {
            // The parsed body supplies the wait time that goes into the response.
            long waitMillis = ResponseParser.parse(new BufferedReader(new InputStreamReader(stream))).waitMillis;
            String setCookie = connection.getHeaderField("Set-Cookie");
            String nid = null;
            if (setCookie != null) {
                // Example: "NID=ab=1; Path=/" splits into "NID=ab=1" and "Path=/"; the limit of 2
                // keeps "ab=1" whole, and the first NID found wins.
                for (String part : setCookie.split(";")) {
                    String[] pair = part.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("NID")) {
                        nid = pair[1];
                        break;
                    }
                }
            }
            return new UploadResponse(responseCode, null, waitMillis, nid);
        }
    }

    @Override
    public void onComplete(PendingTask task) {
        int i = this.type;
        Object res = this.payload;
        switch (i) {
            case 9: {
                MethodChannel.Result sink = (MethodChannel.Result) res;
                if (task.isSuccessful()) {
                    sink.success(task.getResult());
                    break;
                }
                Throwable error = task.getException();
                // When the task carries no exception, the error call gets a null message while the
                // details map still gets a fallback text.
                String string = error != null ? error.getMessage() : null;
                HashMap payload = new HashMap();
                payload.put("code", "unknown");
                if (error != null) {
                    payload.put("message", error.getMessage());
                } else {
                    payload.put("message", "An unknown error has occurred.");
                }
                // Every failure is reported with code "firebase_messaging", and the details map
                // always has code "unknown".
                sink.error("firebase_messaging", string, payload);
                break;
            }
            case 11: {
                IntentTracker.record((Intent) res);
                break;
            }
            case 12: {
                PendingOperation operation = (PendingOperation) res;
                operation.completion.setResult(null);
                break;
            }
            default: {
                ((ScheduledFuture) res).cancel(false);
            }
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Set only by the "online" branch when the active network is validated.
        boolean validated = false;
        Object res = this.payload;
        switch (this.type) {
            case 3: {
                // Type 3: calls from the assist activity's channel, dispatched on the method name.
                AssistActivity assistActivity = (AssistActivity) res;
                String method = call.method;
                if (method != null) {
                    switch (method) {
                        case "unclaimed": {
                            // A non-string argument is treated as no id; the call still succeeds
                            // and nothing is removed.
                            Object arguments = call.arguments;
                            String cid;
                            if (arguments instanceof String) {
                                cid = (String) arguments;
                            } else {
                                cid = null;
                            }
                            if (cid != null) {
                                ReplyHandler.pendingIds.remove(cid);
                                ReplyHandler.unclaim(assistActivity, cid);
                            }
                            result.success(null);
                            return;
                        }
                        case "locked":
                            // Replies with whether the keyguard is currently locked.
                            result.success(assistActivity.getSystemService(KeyguardManager.class).isKeyguardLocked());
                            return;
                        case "online": {
                            ConnectivityManager connectivityManager = assistActivity.getSystemService(ConnectivityManager.class);
                            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                            if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                validated = true;
                            }
                            result.success(validated);
                            return;
                        }
                        // The call is answered before acting. When unlocked the provider runs at
                        // once; when locked, keepAlive is set and the provider runs through the
                        // dismiss callback.
                        case "openChat": {
                            result.success(null);
                            KeyguardManager keyguardManager = assistActivity.getSystemService(KeyguardManager.class);
                            LazyProvider lazyProvider = new LazyProvider(assistActivity, 4);
                            if (!keyguardManager.isKeyguardLocked()) {
                                lazyProvider.invoke();
                                return;
                            }
                            assistActivity.keepAlive = true;
                            keyguardManager.requestDismissKeyguard(assistActivity, new AssistDismissCallback(assistActivity, lazyProvider));
                            return;
                        }
                        case "send": {
                            // cid and text are required; checkNotNull throws NullPointerException
                            // when either argument is missing.
                            Object cidValue = call.argument("cid");
                            Intrinsics.checkNotNull(cidValue);
                            String cid = (String) cidValue;
                            ReplyHandler outbox = ReplyHandler.INSTANCE;
                            Object textValue = call.argument("text");
                            Intrinsics.checkNotNull(textValue);
                            String text = (String) textValue;
                            // The id is marked pending before the queue is touched, the reverse of
                            // "unclaimed", which removes it.
                            ReplyHandler.pendingIds.add(cid);
                            String chat = (String) call.argument("chat");
                            // Messages without a chat argument go to "main".
                            if (chat == null) {
                                chat = "main";
                            }
                            // Locking the shared outbox makes load, modify and save one step, so
                            // concurrent sends cannot overwrite each other's queue.
                            synchronized (outbox) {
                                JSONArray queue = outbox.loadQueue(assistActivity);
                                // queue the message only if its cid is not queued yet
                                boolean queued = false;
                                for (int i = 0; i < queue.length(); i++) {
                                    JSONObject entry = queue.optJSONObject(i);
                                    if (Intrinsics.areEqual(entry != null ? entry.optString("cid") : null, cid)) {
                                        queued = true;
                                        break;
                                    }
                                }
                                if (!queued) {
                                    try {
                                        queue.put(new JSONObject().put("text", text).put("cid", cid).put("chat", chat));
                                    } catch (JSONException e) {
                                        throw new IllegalStateException(e);
                                    }
                                }
                                // The queue keeps at most 20 entries, dropping the oldest first;
                                // with 21 entries only index 0 is removed.
                                while (queue.length() > 20) {
                                    queue.remove(0);
                                }
                                ReplyHandler.saveQueue(assistActivity, queue);
                                // A sync is scheduled only when none is running and no job with
                                // SayJob.JOB_ID is pending, so repeated sends do not stack jobs.
                                if (!ReplyHandler.syncRunning.get()
                                        && assistActivity.getSystemService(JobScheduler.class).getPendingJob(SayJob.JOB_ID) == null) {
                                    ReplyHandler.scheduleSync(assistActivity);
                                }
                            }
                            result.success(null);
                            return;
                        }
                        case "handsFree":
                            result.success(assistActivity.handsFree);
                            return;
                        case "close":
                            result.success(null);
                            assistActivity.finishAndRemoveTask();
                            return;
                        case "keepScreenOn":
                            // Only Boolean.TRUE sets the flag; false, null or any other argument
                            // clears it.
                            if (Intrinsics.areEqual(call.arguments, Boolean.TRUE)) {
                                assistActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } else {
                                assistActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                            result.success(null);
                            return;
                        default:
                            break;
                    }
                }
                // Reached for a null method name or any name not matched above.
                result.notImplemented();
                return;
            }
            case 4: {
                // Type 4: time-zone calls; the payload is the Context handed to the sync runnable.
                Context delegate = (Context) res;
                String method = call.method;
                if (Intrinsics.areEqual(method, "deviceZone")) {
                    result.success(ZoneId.systemDefault().getId());
                    return;
                }
                if (Intrinsics.areEqual(method, "syncDeviceZone")) {
                    // The sync runs on a new thread, so success is sent before it finishes.
                    new Thread(new DispatchRunnable(delegate, 4)).start();
                    result.success(null);
                    return;
                } else {
                    result.notImplemented();
                    return;
                }
            }
            default: {
                // Any other type: calls from the wake service, whose handler and pending task are
                // used below.
                WakeService service = (WakeService) res;
                String method = call.method;
                if (Intrinsics.areEqual(method, "detected")) {
                    // The call is answered first. A failure to start the assist activity is
                    // swallowed, and both delayed posts run regardless.
                    result.success(null);
                    Handler handler = service.mainHandler;
                    try {
                        service.startActivity(WidgetUtils.buildAssistIntent(service, true));
                    } catch (Exception e) {
                    }
                    handler.postDelayed(new WakeTask(service, 1), 700L);
                    // The service's pending task is posted to run 15 seconds later, after the
                    // WakeTask at 700 ms.
                    handler.postDelayed(service.pendingTask, 15000L);
                    return;
                } else if (Intrinsics.areEqual(method, "failed")) {
                    // The arguments are logged, the call succeeds, and the service stops itself.
                    StringBuilder sb = new StringBuilder();
                    sb.append("spotter failed: ");
                    sb.append(call.arguments);
                    Log.w("WakeService", sb.toString());
                    result.success(null);
                    service.stopSelf();
                    return;
                } else {
                    result.notImplemented();
                    return;
                }
            }
        }
    }

    /**
     * Main constructor; the payload's class must suit the branches that this type selects.
     */
    public PluginTaskHandler(Object payload, int type) {
        this.type = type;
        this.payload = payload;
    }
}
