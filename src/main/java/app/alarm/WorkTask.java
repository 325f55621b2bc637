/*
 * Runs one of seven background jobs, chosen by kind, on three untyped captured values cast per
 * kind. The jobs are: draining the focus outbox, reading shared content from a list of uris,
 * routing a push message, running an external parser, handling an intent for a waiting completer,
 * deleting a messaging token, and scheduling a transport event. The scheduling job runs in the
 * default branch and reports to the callback, which only the second constructor stores; the first
 * constructor sets it to null.
 */
package app.alarm;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.external.ExternalParser;
import org.json.JSONArray;
import org.json.JSONObject;

import app.messaging.PushMessage;
import app.transport.TransportFactory;
import collections.MapBuilder;
import firebase.FirebaseApp;
import app.completion.PendingTask;
import app.completion.Completer;
import executors.InlineExecutor;
import functions.OneArgFunction;
import installs.InstallIdService;
import installs.InstallIdProvider;
import actions.CallbackAction;
import messaging.IntentHandler;
import app.messaging.SubscriptionRequest;
import registration.ClientMetadata;
import registration.TokenStep;
import app.messaging.DeleteListener;
import persistence.EventStore;
import platform.Platform;
import press.newpoint.jarvis.jarvis_app.MainActivity;
import pushstore.BackgroundExecutor;
import pushstore.BackgroundHandlerState;
import pushstore.MessageStore;
import pushstore.SerialExecutor;
import recorder.DispatchRunnable;
import messaging.RequestClient;
import dispatch.Dispatcher;
import guards.SyncGuard;
import tasks.TaggedTask;
import contexts.EventContext;
import transport.EventInternal;
import kotlin.Pair;
import app.transport.TransportFactoryImpl;
import app.util.TaskWaiter;

public final class WorkTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    /** Kind 6's scheduling callback, told whether the event was scheduled; null otherwise. */
    public final CallbackAction callback;

    public WorkTask(Object first, Object second, Object third, int i) {
        this.kind = i;
        this.first = first;
        this.second = second;
        this.third = third;
        this.callback = null;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object second = this.second;
        Object third = this.third;
        Object first = this.first;
        switch (kind) {
            case 0:
                OneArgFunction callback = (OneArgFunction) first;
                Context context = (Context) second;
                Map extra = (Map) third;
                Map map2;
                // DRAIN_LOCK lets only one drain run at a time, so two runs cannot post the same
                // snapshot at once. OUTBOX_LOCK is held only while the snapshot is read, not
                // during the posts.
                synchronized (OutboxStore.DRAIN_LOCK) {
                    JSONArray outbox;
                    synchronized (OutboxStore.OUTBOX_LOCK) {
                        outbox = OutboxStore.readOutbox(context);
                    }
                    // These three holders are shared with every FocusFinishCallback built in the
                    // loop and are turned into the result map afterwards.
                    ObjectRef latest = new ObjectRef();
                    BooleanRef busy = new BooleanRef();
                    ArrayList delivered = new ArrayList();
                    Set seen = new LinkedHashSet();
                    for (int i = 0, n = outbox.length(); i < n; i++) {
                        JSONObject item = outbox.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        String itemId = item.optString("id");
                        Intrinsics.checkNotNull(itemId);
                        // seen skips repeated ids in the snapshot: an outbox with two entries of
                        // id a posts only the first. Items with no id all read as the empty
                        // string, so only the first of them is posted.
                        if (seen.add(itemId)) {
                            OutboxStore.post(context, "/api/focus/finish", item, extra, new FocusFinishCallback(context, itemId, delivered, latest, busy));
                            // Stop draining once the server reports it is busy.
                            if (busy.element) break;
                        }
                    }
                    // The result holds latest (the last 200 body or null), busy, and the delivered
                    // ids. For an empty outbox these are null, false and an empty list.
                    map2 = MapBuilder.build(new Pair[] {
                            new Pair("latest", latest.element),
                            new Pair("busy", Boolean.valueOf(busy.element)),
                            new Pair("delivered", delivered)});
                }

                // The callback runs outside both locks. It may be null, and then the result is
                // dropped.
                if (callback != null) {
                    callback.invoke(map2);
                }

                break;
            case 1:
                ArrayList uriList2 = (ArrayList) first;
                MainActivity activity = (MainActivity) second;
                Result result = (Result) third;

                try {
                    // Use the first uri whose content yields a result.
                    Iterator<Uri> it = uriList2.iterator();
                    Map map3 = null;
                    // If no uri yields content, the loop ends with map3 null, and that null is
                    // still delivered as a success.
                    while (true) {
                        if (!it.hasNext()) {
                            map3 = null;
                            break;
                        }
                        Uri uri2 = it.next();
                        Object contentReader = SharedContentReader.INSTANCE;
                        ContentResolver contentResolver = activity.getContentResolver();
                        Intrinsics.checkNotNullExpressionValue(contentResolver, "getContentResolver(...)");
                        map3 = SharedContentReader.read(contentResolver, uri2);
                        if (map3 != null) break;
                    }
                    // Both outcomes are posted to the UI thread. Any exception while reading goes
                    // to DispatchRunnable kind 5 instead of success.
                    activity.runOnUiThread(new MapDeliveryTask(result, map3, 0));
                } catch (Exception e) {
                    activity.runOnUiThread(new DispatchRunnable(result, 5));
                }

                break;
            case 2:
                PushMessage message = (PushMessage) first;
                Context context2 = (Context) second;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) third;
                // pendingResult.finish runs once on the normal path or once on the throwing path,
                // and only when a pending result was given.
                try {
                    // A message is saved to the store only if it carries a notification, whether
                    // or not the app is in the foreground.
                    if (message.getNotification() != null) {
                        MessageStore.getInstance().save(message);
                    }

                    // In the foreground the message goes to the serial background executor.
                    // Otherwise resolve picks the action: 3 clears the stored callback handles and
                    // logs that background handling is off, 2 logs that no handler is registered,
                    // and 1 enqueues the message for the background service. Any other value does
                    // nothing.
                    if (!Platform.isForeground(context2)) {
                        int firebaseMessagingIsolateStartAction = BackgroundHandlerState.resolve(context2);
                        if (firebaseMessagingIsolateStartAction == 3) {
                            // The application context is preferred, with a fallback to the given
                            // context when it is null.
                            Context context3 = context2.getApplicationContext();
                            if (context3 == null) {
                                context3 = context2;
                            }
                            SharedPreferences sharedPreferences = context3.getSharedPreferences("io.flutter.firebase.messaging.callback", 0);
                            sharedPreferences.edit().remove("callback_handle").remove("user_callback_handle").apply();
                            Log.d("FLTFireMsgReceiver", "A background message was ignored because firebase_messaging_background_handler_enabled is false.");
                        } else if (firebaseMessagingIsolateStartAction == 2) {
                            Log.d("FLTFireMsgReceiver", "A background message could not be handled in Dart as no onBackgroundMessage handler has been registered.");
                        }
                        if (firebaseMessagingIsolateStartAction == 1) {
                            Intent i = new Intent(context2, FlutterFirebaseMessagingBackgroundService.class);
                            // The whole message is marshalled to bytes through a Parcel, which is
                            // recycled right after, and sent as the notification extra.
                            Parcel data = Parcel.obtain();
                            message.writeToParcel(data, 0);
                            i.putExtra("notification", data.marshall());
                            data.recycle();
                            BaseBundle data2 = message.data;
                            // google.original_priority takes precedence over google.priority. Only
                            // the exact value high marks the work as high priority; normal, null
                            // or any other value enqueues it at normal priority.
                            String priority = data2.getString("google.original_priority");
                            if (priority == null) {
                                priority = data2.getString("google.priority");
                            }
                            boolean isHighPriority = true;
                            if (!"high".equals(priority)) {
                                "normal".equals(priority);
                                isHighPriority = false;
                            }
                            FlutterFirebaseMessagingBackgroundService.enqueueMessageProcessing(context2, i, isHighPriority);
                        }
                    } else {
                        BackgroundExecutor r = BackgroundExecutor.get();
                        ((SerialExecutor) r.executor).execute(new TaggedTask(r, message, 14));
                    }
                } catch (Throwable e) {
                    if (pendingResult != null) pendingResult.finish();
                    throw e;
                }
                if (pendingResult != null) pendingResult.finish();
                break;
            case 3:
                ExternalParser.c((ExternalParser) first, (InputStream) second, (Metadata) third);
                break;
            case 4:
                IntentHandler receiver = (IntentHandler) first;
                Intent intent = (Intent) second;
                Completer receiverCallback = (Completer) third;
                try {
                    receiver.handle(intent);
                } finally {
                    // complete runs in finally, so the waiting task completes even if handle
                    // throws. That exception still propagates.
                    receiverCallback.complete(null);
                }
                break;
            case 5:
                FirebaseMessaging messaging = (FirebaseMessaging) first;
                Completer future = (Completer) second;
                SubscriptionRequest sessionManager = (SubscriptionRequest) third;
                messaging.getClass();
                try {
                    TokenRpc worker = messaging.gmsRpc;
                    boolean available = worker.isAvailable();
                    PendingTask deleteTask;
                    // Deleting the token takes one of two paths. When the worker is available and
                    // its version code meets the fixed threshold, the installation id request is
                    // chained into a TokenStep and a DeleteListener on an executor from
                    // Platform.newExecutor. Otherwise a bundle with delete=1 is sent to the
                    // default sender id, and the reply is mapped through CallbackAction kind 25.
                    if (available && ((ClientMetadata) worker.metadata).getGmsVersionCode() >= 261200000) {
                        ExecutorService executor = Platform.newExecutor();
                        PendingTask tokenTask = ((InstallIdService) (InstallIdProvider) worker.installations).requestId();
                        PendingTask onSuccessDelete = tokenTask.continueWithTask(executor, new TokenStep(worker, executor, 0));

                        deleteTask = onSuccessDelete.continueWithTask(executor, new DeleteListener(worker, 0));
                    } else {
                        RequestClient rpcClient = (RequestClient) worker.rpcClient;
                        rpcClient.getClass();
                        Bundle bundle4 = new Bundle();

                        bundle4.putString("delete", "1");
                        FirebaseApp installationApp = (FirebaseApp) rpcClient.app;
                        String senderId = ClientMetadata.getDefaultSenderId(installationApp);
                        PendingTask sent = rpcClient.send(senderId, bundle4, available);

                        deleteTask = sent.continueWith(new InlineExecutor(), new CallbackAction(rpcClient, 25));
                    }

                    // The stored token is deleted only after TaskWaiter.await returns. Then the
                    // future completes and the topic operation is reported as finished with true.
                    TaskWaiter.await(deleteTask);

                    FirebaseMessaging.getStore(messaging.context).deleteToken(messaging.getSubtype(), ClientMetadata.getDefaultSenderId(messaging.firebaseApp));

                    future.complete(null);

                    messaging.topicOperationFinished(sessionManager.topic, true);

                } catch (Exception e) {
                    // Any exception along the way fails the future, and then
                    // topicOperationFinished is not called.
                    future.fail(e);
                }
                break;
            default:
                Dispatcher transport = (Dispatcher) first;
                EventContext transportContext = (EventContext) second;
                // The context's backendName selects the backend. An unknown name is logged and
                // reported to the callback as an IllegalArgumentException that names it, and the
                // event is neither encoded nor stored.
                String schedule = transportContext.backendName;
                EventInternal event = (EventInternal) third;
                transport.getClass();
                Logger logger = Dispatcher.logger;

                try {
                    // Look up the backend registered under the context's name.
                    TransportFactory backend = transport.backends.get(schedule);
                    if (backend == null) {
                        String msg = "Transport backend '" + schedule + "' is not registered";
                        logger.warning(msg);
                        IllegalArgumentException paramThrowable = new IllegalArgumentException(msg);
                        this.callback.onSchedule(paramThrowable);
                    } else {
                        // The event goes through the backend's encode before it is stored under
                        // the guard.
                        EventInternal extractedEvent = ((TransportFactoryImpl) backend).encode(event);
                        SyncGuard associatedSynchronizer = transport.guard;
                        // ActionDispatcher kind 2 carries the transport, the context and the
                        // encoded event into runCriticalSection on the guard. The callback
                        // receives null only after that returns.
                        ActionDispatcher eventAndContext = new ActionDispatcher(transport, transportContext, extractedEvent, 2);
                        ((EventStore) associatedSynchronizer).runCriticalSection(eventAndContext);
                        this.callback.onSchedule(null);
                    }
                } catch (Exception e) {
                    // Any failure is logged with its message and reported to the callback; the
                    // event is not retried.
                    logger.warning("Error scheduling event " + e.getMessage());
                    this.callback.onSchedule(e);
                }
        }
    }

    /**
     * This is the only constructor that sets kind 6 and the callback. The default branch in run
     * reports to that callback on every path.
     */
    public WorkTask(Dispatcher scheduler, EventContext context, CallbackAction continuation, EventInternal event) {
        this.kind = 6;
        this.first = scheduler;
        this.second = context;
        this.third = event;
        this.callback = continuation;
    }
}
