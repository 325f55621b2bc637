/*
 * A Runnable that carries three untyped slots plus a mode, where the mode picks the job and each
 * branch casts the slots to the types it expects. The jobs are: read the first clipboard image
 * from a list of URIs and answer a method result on the UI thread; report whether the active
 * network is validated; route a push message to the foreground engine or the background service
 * and finish its broadcast; run an intent handler and complete a completer; delete the messaging
 * token; and schedule a transport event. Callers must fill the slots in the order the chosen
 * branch reads them.
 */
package app.background;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import app.alarm.SoundPlayer;

import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import kotlin.jvm.internal.Intrinsics;

import press.newpoint.jarvis.jarvis_app.MainActivity;

import actions.CallbackAction;

import app.completion.Completer;
import app.completion.PendingTask;
import app.engine.BackgroundEngine;
import app.engine.ServiceMode;
import app.engine.TaskExecutor;
import app.messages.MessageQueue;
import app.messaging.DeleteListener;
import app.messaging.IntentHandler;
import app.messaging.PushMessage;
import app.messaging.SubscriptionRequest;
import app.tasks.JobTask;
import app.transport.TransportFactory;
import app.transport.TransportFactoryImpl;
import app.util.CollectionUtils;
import app.util.TaskWaiter;

import contexts.EventContext;

import dispatch.Dispatcher;

import executors.InlineExecutor;

import firebase.FirebaseApp;

import installs.InstallIdService;

import messaging.RequestClient;

import persistence.EventStore;

import recorder.DispatchRunnable;

import registration.ClientMetadata;
import registration.TokenStep;

import threads.ThreadPools;

import transport.EventInternal;

public final class BackgroundTask implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    /** Mode 6's scheduling callback, told whether the event was scheduled; null otherwise. */
    public final CallbackAction callback;

    /**
     * This constructor leaves callback null, and only the scheduling branch calls callback, so the
     * four-argument constructor below is the one meant for scheduling.
     */
    public BackgroundTask(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.callback = null;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Modes 0-2, 4 and 5 have their own branches. Every other value runs the event-scheduling
        // branch, including the 6 set by the four-argument constructor.
        switch (this.mode) {
            case 0:
                // The slots are the URIs to try in order, the activity that supplies the
                // ContentResolver and the UI thread, and the method result.
                List uris = (List) this.first;
                MainActivity mainActivity = (MainActivity) this.second;
                MethodChannel.Result methodResult = (MethodChannel.Result) this.third;
                Map map = null;
                try {
                    Iterator it = uris.iterator();
                    // The loop stops at the first URI that yields an image map. If none does, map
                    // stays null and the result is answered with null.
                    while (it.hasNext()) {
                        Uri uri = (Uri) it.next();
                        ContentResolver contentResolver = mainActivity.getContentResolver();
                        Intrinsics.checkNotNullExpressionValue(contentResolver, "getContentResolver(...)");
                        Map found = ClipboardImageReader.readImage(contentResolver, uri);
                        if (found != null) {
                            map = found;
                            break;
                        }
                    }
                    // Flutter method results are answered on the main thread, so delivery is
                    // posted there.
                    mainActivity.runOnUiThread(new ResultDelivery(methodResult, map, 0));
                    return;
                } catch (Exception e) {
                    // On a read error, DispatchRunnable receives the result instead, and it is
                    // also posted on the UI thread.
                    mainActivity.runOnUiThread(new DispatchRunnable(methodResult, 5));
                    return;
                }
            case 1:
                NetworkHandler networkMonitor = (NetworkHandler) this.first;
                NetworkChangeCallback networkChangeCallback = (NetworkChangeCallback) this.second;
                EventChannel.EventSink boolCallback = (EventChannel.EventSink) this.third;
                // Only the callback currently registered on the monitor reports. A callback that
                // has since been replaced emits nothing.
                if (Intrinsics.areEqual(networkMonitor.registered, networkChangeCallback)) {
                    ConnectivityManager connectivityManager = networkMonitor.manager;
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                    // Capabilities are read fresh for the active network. A null capability set,
                    // or one without VALIDATED, reports false.
                    boolCallback.success((networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) ? false : true);
                    return;
                }
                return;
            case 2:
                // The slots are the push message, a Context, and a PendingResult for the
                // delivering broadcast that may be null.
                PushMessage remoteMessage = (PushMessage) this.first;
                Context context = (Context) this.second;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.third;
                try {
                    // Messages that carry a notification are queued first, whichever path follows.
                    if (remoteMessage.getNotification() != null) {
                        MessageQueue.getInstance().enqueue(remoteMessage);
                    }
                    // In the foreground, the message goes to the background engine's executor as a
                    // JobTask with code 15. Otherwise the service mode decides what happens.
                    if (CollectionUtils.isInForeground(context)) {
                        BackgroundEngine backgroundEngine = BackgroundEngine.getInstance();
                        ((TaskExecutor) backgroundEngine.executor).execute(new JobTask(backgroundEngine, remoteMessage, 15));
                    } else {
                        int mode = ServiceMode.getMode(context);
                        // Mode 3 clears both stored callback handles and logs that the message was
                        // ignored. Mode 2 only logs. Neither mode hands the message on.
                        if (mode == 3) {
                            Context applicationContext = context.getApplicationContext();
                            if (applicationContext == null) {
                                applicationContext = context;
                            }
                            SharedPreferences.Editor edit = applicationContext.getSharedPreferences("io.flutter.firebase.messaging.callback", 0).edit();
                            edit.remove("callback_handle");
                            edit.remove("user_callback_handle");
                            edit.apply();
                            Log.d("FLTFireMsgReceiver", "A background message was ignored because firebase_messaging_background_handler_enabled is false.");
                        } else if (mode == 2) {
                            Log.d("FLTFireMsgReceiver", "A background message could not be handled in Dart as no onBackgroundMessage handler has been registered.");
                        }
                        if (mode == 1) {
                            // Only mode 1 forwards the message: it is marshalled through a Parcel
                            // into the notification extra and enqueued to the background service.
                            Intent intent = new Intent(context, FlutterFirebaseMessagingBackgroundService.class);
                            Parcel parcel = Parcel.obtain();
                            remoteMessage.writeToParcel(parcel, 0);
                            intent.putExtra("notification", parcel.marshall());
                            parcel.recycle();
                            BaseBundle data = remoteMessage.data;
                            // The original priority takes precedence over the current one when it
                            // is present.
                            String priority = data.getString("google.original_priority");
                            if (priority == null) {
                                priority = data.getString("google.priority");
                            }
                            // After these steps, isHighPriority is true only for a priority of
                            // high. A priority of normal, any other value, or null all yield
                            // false.
                            boolean isHighPriority = true;
                            boolean isHigh = "high".equals(priority);
                            if (!isHigh) {
                                if ("normal".equals(priority)) {
                                    isHighPriority = true;
                                }
                                isHighPriority = false;
                            }
                            FlutterFirebaseMessagingBackgroundService.enqueueMessageProcessing(context, intent, isHighPriority);
                        }
                    }
                } catch (Throwable e) {
                    // The broadcast is finished even when processing throws, and the error is then
                    // rethrown.
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                    throw e;
                }
                // On success the broadcast is finished here; a null PendingResult needs no
                // finishing.
                if (pendingResult == null) {
                    return;
                }
                pendingResult.finish();
                return;
            case 4:
                IntentHandler intentHandler = (IntentHandler) this.first;
                Intent intent = (Intent) this.second;
                Completer completer = (Completer) this.third;
                // The completer is completed in finally, so it fires whether handleIntent returns
                // or throws; an exception still propagates.
                try {
                    intentHandler.handleIntent(intent);
                    return;
                } finally {
                    completer.complete(null);
                }
            case 5:
                // The slots are the messaging instance, a completer for the token deletion, and
                // the request whose topic is reported once deletion is done.
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.first;
                Completer tokenDeleted = (Completer) this.second;
                SubscriptionRequest subscriptionRequest = (SubscriptionRequest) this.third;
                try {
                    SoundPlayer gmsRpc = firebaseMessaging.gmsRpc;
                    boolean isReady = gmsRpc.isInstallationIdEnabled();
                    PendingTask deleteTask;
                    // The installation-id path runs only when that feature is enabled and the
                    // client metadata reports a version code of at least 261200000. Otherwise a
                    // request with delete set to 1 is sent to the default sender.
                    if (isReady && ((ClientMetadata) gmsRpc.audioAttributes).getGmsVersionCode() >= 261200000) {
                        ExecutorService executor = ThreadPools.newExecutor();
                        // The installation id is deleted first, and then the token step and the
                        // delete listener run in that order on a new executor.
                        deleteTask = ((InstallIdService) gmsRpc.settings).deleteId()
                                .continueWithTask(executor, new TokenStep(gmsRpc, executor, 0))
                                .continueWithTask(executor, new DeleteListener(gmsRpc, 0));
                    } else {
                        RequestClient client = (RequestClient) gmsRpc.queue;
                        Bundle bundle = new Bundle();
                        bundle.putString("delete", "1");
                        deleteTask = client.send(ClientMetadata.getDefaultSenderId((FirebaseApp) client.app), bundle, isReady)
                                .continueWith(new InlineExecutor(), new CallbackAction(client, 25));
                    }
                    // Blocks this thread until the delete chain finishes. If awaiting throws,
                    // tokenDeleted is failed instead of completed.
                    TaskWaiter.await(deleteTask);
                    // The locally stored token for this subtype and sender is removed only after
                    // the remote deletion has been awaited without error.
                    FirebaseMessaging.getStore(firebaseMessaging.context).deleteToken(firebaseMessaging.getSubtype(), ClientMetadata.getDefaultSenderId(firebaseMessaging.firebaseApp));
                    // tokenDeleted completes only after the deletion has been awaited.
                    tokenDeleted.complete(null);
                    // The topic is reported as finished last. An exception at any earlier step
                    // fails tokenDeleted and skips this report.
                    firebaseMessaging.topicOperationFinished(subscriptionRequest.topic, true);
                    return;
                } catch (Exception e) {
                    tokenDeleted.fail(e);
                    return;
                }
            default:
                Dispatcher eventScheduler = (Dispatcher) this.first;
                EventContext eventContext = (EventContext) this.second;
                EventInternal event = (EventInternal) this.third;
                // getClass is called only for its effect: a null scheduler throws here, before the
                // try block.
                eventScheduler.getClass();
                Logger logger = Dispatcher.logger;
                String backendName = eventContext.backendName;
                try {
                    // The transport is looked up by the context's backend name. An unregistered
                    // name logs a warning and fails the callback, and the event is dropped.
                    TransportFactory factory = eventScheduler.backends.get(backendName);
                    if (factory == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        this.callback.onSchedule(new IllegalArgumentException(message));
                        return;
                    }
                    // The event is encoded by the factory and then stored inside the store's
                    // critical section through a MethodDispatcher in mode 2.
                    EventInternal encoded = ((TransportFactoryImpl) factory).encode(event);
                    ((EventStore) eventScheduler.guard).runCriticalSection(new MethodDispatcher(eventScheduler, eventContext, encoded, 2));
                    // A null argument tells the callback that scheduling succeeded.
                    this.callback.onSchedule(null);
                    return;
                } catch (Exception e) {
                    // Errors from encoding or storing are logged and passed to the callback as the
                    // failure.
                    logger.warning("Error scheduling event " + e.getMessage());
                    this.callback.onSchedule(e);
                    return;
                }
        }
    }

    /**
     * This is the only constructor that sets callback. It fixes the mode to 6 and puts the event
     * in the third slot.
     */
    public BackgroundTask(Dispatcher eventScheduler, EventContext eventContext, CallbackAction callback, EventInternal event) {
        this.mode = 6;
        this.first = eventScheduler;
        this.second = eventContext;
        this.third = event;
        this.callback = callback;
    }
}
