/*
 * Packs two untyped operands and an integer kind into one Runnable. The constructor stores the
 * values, and run() switches on kind, casting first and second to the types that branch expects.
 * Any kind without its own case reaches the default branch, which finishes a
 * JobInfoSchedulerService job. The branches cover provider wiring, outbox and reply jobs that post
 * to the server, future and completer delivery, thread setup, and push-message dispatch. The
 * object keeps no state of its own beyond its three final fields.
 */
package app.tasks;

import app.alarm.FocusFinishCallback;
import app.alarm.SessionStore;
import app.background.FocusController;
import app.background.ReplyHandler;
import app.background.UpdateInstaller;
import app.background.WidgetUtils;
import app.completion.Completer;
import app.engine.BackgroundEngine;
import app.messaging.PushMessage;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.StrictMode;
import android.os.SystemClock;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import delivery.WaitingMessage;

import firebase.LazySet;
import firebase.MergedLambda;
import firebase.OptionalProvider;
import firebase.ValueSource;

import io.flutter.plugin.common.MethodChannel;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONObject;

import press.newpoint.jarvis.jarvis_app.ContentWatcher;
import press.newpoint.jarvis.jarvis_app.SayJob;
import press.newpoint.jarvis.jarvis_app.WakeSyncJob;

import typeface.TypefaceCallback;

/** Runnable that runs one of several small tasks, chosen by {@code kind}. */
public final class JobTask implements Runnable {
   /**
    * Selects the branch run() takes. A value with no matching case falls to the default branch, so
    * first and second must then be a JobInfoSchedulerService and JobParameters.
    */
   public final int kind;
   /**
    * Untyped operand whose real type depends on kind. A mismatch shows up only as a
    * ClassCastException inside run().
    */
   public final Object first;
   public final Object second;

   /**
    * The argument order is first, second, then kind, which differs from the field order.
    */
   public JobTask(Object first, Object second, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 2: {
            OptionalProvider holder = (OptionalProvider) this.first;
            firebase.Provider provider = (firebase.Provider) this.second;
            // A provider may be set only while delegate still holds OptionalProvider.NULL_PROVIDER.
            // Any later call throws.
            if (holder.delegate == OptionalProvider.NULL_PROVIDER) {
               MergedLambda handler;
               // The pending handler is read and cleared, and the provider is installed, in one
               // block locked on the holder.
               synchronized (holder) {
                  handler = holder.handler;
                  holder.handler = null;
                  holder.delegate = provider;
               }
               // Throws NullPointerException if handler was already null.
               handler.getClass();
               return;
            }
            throw new IllegalStateException("provide() can be called only once.");
         }
         case 3: {
            LazySet collector = (LazySet) this.first;
            firebase.Provider provider = (firebase.Provider) this.second;
            // The collector's own monitor guards both actualSet and providers, so the null check
            // and the add happen as one step.
            synchronized (collector) {
               // Until actualSet exists, providers are queued in the providers set. After that, each
               // provider's value is added to actualSet at once.
               if (collector.actualSet == null) {
                  collector.providers.add(provider);
               } else {
                  collector.actualSet.add(provider.get());
               }
            }
            return;
         }
         case 4: {
            ContentWatcher contentWatcher = (ContentWatcher) this.first;
            String str = (String) this.second;
            // The name is removed from pending before process runs, so it is no longer marked
            // pending while it is being processed.
            contentWatcher.pending.remove(str);
            contentWatcher.process(str);
            return;
         }
         case 5:
            // Posts the JSON as the cancel request, and the callback ignores both the status and
            // the body.
            FocusController.postJson((Context) this.first, "/api/focus/cancel", (JSONObject) this.second, (status, body) -> Unit.INSTANCE);
            return;
         case 6: {
            Function1 callback = (Function1) this.first;
            Context context = (Context) this.second;
            Map map;
            // The locks are nested with FocusController.lock outside and outboxLock inside.
            // outboxLock is held only while the outbox is read, not during the posts.
            synchronized (FocusController.lock) {
               JSONArray outbox;
               synchronized (FocusController.outboxLock) {
                  outbox = FocusController.readOutbox(context);
               }
               Ref.ObjectRef latest = new Ref.ObjectRef();
               Ref.BooleanRef busy = new Ref.BooleanRef();
               ArrayList delivered = new ArrayList();
               // Filters out duplicate ids, so each id is posted at most once per run. optString
               // gives the same id to every entry that has none, so only the first of those
               // entries is sent. For example, ids a, a, b post a and then b.
               Set<String> seenIds = new LinkedHashSet<>();
               int length = outbox.length();
               for (int i = 0; i < length; i++) {
                  JSONObject entry = outbox.optJSONObject(i);
                  if (entry != null) {
                     String id = entry.optString("id");
                     if (seenIds.add(id)) {
                        // latest, busy and delivered are shared by every FocusFinishCallback
                        // created in this loop, and they are read back after the loop to build the
                        // result map.
                        FocusController.postJson(context, "/api/focus/finish", entry, new FocusFinishCallback(context, id, delivered, latest, busy));
                        // busy is checked right after each post. Once it reads true, the remaining
                        // outbox entries are not posted in this run.
                        if (busy.element) {
                           break;
                        }
                     }
                  }
               }
               map = MapsKt.mapOf(new Pair("latest", latest.element), new Pair("busy", Boolean.valueOf(busy.element)), new Pair("delivered", delivered));
            }
            // The map is built inside the locks but handed to the callback after they are
            // released. A null callback just drops the result.
            if (callback != null) {
               callback.invoke(map);
               return;
            }
            return;
         }
         case 7: {
            List list = (List) this.first;
            MethodChannel.Result result = (MethodChannel.Result) this.second;
            if (list != null) {
               result.success(list);
               return;
            } else {
               // A null list is reported as error code "usage" with the message "failed" and no
               // details.
               result.error("usage", "failed", null);
               return;
            }
         }
         case 8: {
            JobService jobService = (SayJob) this.first;
            JobParameters jobParameters = (JobParameters) this.second;
            boolean processed = false;
            try {
               // An exception from process is swallowed and leaves processed false.
               processed = ReplyHandler.INSTANCE.process(jobService);
            } catch (Exception ignored) {
            }
            // The job is rescheduled only when an access token exists and the work is unfinished.
            // Unfinished means processing failed, or pending replies remain. For example, with a
            // token, processed true and an empty pending list, there is no reschedule. With a
            // token and a thrown exception, the job is rescheduled. With no token, it is never
            // rescheduled.
            boolean reschedule = (SessionStore.instance.getAccessToken(jobService) == null || (processed && ReplyHandler.INSTANCE.readPending(jobService).length() <= 0)) ? false : true;
            jobService.jobFinished(jobParameters, reschedule);
            return;
         }
         case 9: {
            String str = (String) this.first;
            MethodChannel.Result result = (MethodChannel.Result) this.second;
            if (str == null) {
               result.success(null);
               return;
            } else {
               // Only the error path clears the installing flag here. A null message means success
               // and leaves the flag unchanged.
               UpdateInstaller.installing.set(false);
               result.error("install", str, null);
               return;
            }
         }
         case 10: {
            WakeSyncJob wakeSyncJob = (WakeSyncJob) this.first;
            JobParameters jobParameters = (JobParameters) this.second;
            FocusController focusController = FocusController.INSTANCE;
            Context applicationContext = wakeSyncJob.getApplicationContext();
            // Both steps run before jobFinished, whatever either returns.
            boolean syncTimeZone = focusController.syncTimeZone(applicationContext);
            Context appContext = wakeSyncJob.getApplicationContext();
            boolean sendPendingActions = WidgetUtils.sendPendingActions(appContext);
            // The job is rescheduled when either step reports false. For example, a time zone sync
            // returning true and pending actions returning false gives reschedule true.
            wakeSyncJob.jobFinished(jobParameters, !syncTimeZone || !sendPendingActions);
            return;
         }
         case 11: {
            firebase.CustomThreadFactory threadFactory = (firebase.CustomThreadFactory) this.first;
            Runnable runnable = (Runnable) this.second;
            // The factory's priority and optional StrictMode policy are applied to the thread
            // executing this task, before the wrapped runnable starts on it.
            android.os.Process.setThreadPriority(threadFactory.priority);
            StrictMode.ThreadPolicy threadPolicy = threadFactory.policy;
            if (threadPolicy != null) {
               StrictMode.setThreadPolicy(threadPolicy);
            }
            runnable.run();
            return;
         }
         case 12: {
            Callable callable = (Callable) this.first;
            firebase.FutureCompleter task = (firebase.FutureCompleter) this.second;
            try {
               // Any exception from the callable, including one from the completion steps below,
               // is passed to task.setException.
               Object value = callable.call();
               firebase.DelegatingScheduledFuture future = (firebase.DelegatingScheduledFuture) task.future;
               // casValue is given futures.AbstractFuture.NULL in place of a null result.
               if (value == null) {
                  value = futures.AbstractFuture.NULL;
               }
               // The compare-and-set from null succeeds only if the future holds no value yet.
               // Only the winning caller completes it, so listeners run once.
               if (futures.AbstractFuture.ATOMIC_HELPER.casValue(future, null, value)) {
                  futures.AbstractFuture.complete(future);
               }
            } catch (Exception e) {
               task.setException(e);
            }
            return;
         }
         case 13: {
            String name = (String) this.first;
            Completer completion = (Completer) this.second;
            try {
               firebase.FirebaseApp.getInstance(name).delete();
               completion.complete(Unit.INSTANCE);
            } catch (IllegalStateException ignored) {
               completion.complete(Unit.INSTANCE);
            } catch (Exception e) {
               completion.fail(e);
            }
            return;
         }
         case 14: {
            Intent intent = (Intent) this.first;
            CountDownLatch countDownLatch = (CountDownLatch) this.second;
            // The intent and latch are handed as-is to the Flutter background executor for the
            // Dart callback.
            FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(intent, countDownLatch);
            return;
         }
         case 15: {
            BackgroundEngine dispatcher = (BackgroundEngine) this.first;
            PushMessage message = (PushMessage) this.second;
            ArrayList listeners = (ArrayList) dispatcher.listeners;
            ArrayDeque waiting = (ArrayDeque) dispatcher.waiting;
            delivery.MessageObserver observer = (delivery.MessageObserver) dispatcher.observer;
            if (observer != null) {
               // The observer, when set, sees every message before the listener check, whether the
               // message is then queued or delivered.
               observer.onMessage(message);
            }
            // With no listeners, the message is held in waiting with its elapsed-realtime arrival
            // time instead of being dropped.
            if (listeners.isEmpty()) {
               ((MergedLambda) dispatcher.clock).getClass();
               long elapsedRealtime = SystemClock.elapsedRealtime();
               waiting.add(new WaitingMessage(message, elapsedRealtime));
               // The queue is capped at 50. The 51st message evicts the oldest, which is reported
               // through dispatcher.reportDropped.
               if (waiting.size() > 50) {
                  WaitingMessage oldest = (WaitingMessage) waiting.poll();
                  dispatcher.reportDropped(oldest.message, "too many waiting for onMessage");
               }
            } else {
               // Listeners are notified from a snapshot copy, so a listener that changes
               // dispatcher.listeners during onMessage does not disturb this loop.
               ArrayList copy = new ArrayList(listeners);
               int size = copy.size();
               int i = 0;
               while (i < size) {
                  Object listener = copy.get(i);
                  i++;
                  ((delivery.MessageListener) listener).onMessage(message);
               }
            }
            return;
         }
         case 17: {
            speech.SpeechToTextPlugin plugin = (speech.SpeechToTextPlugin) this.first;
            JSONObject error = (JSONObject) this.second;
            MethodChannel channel = plugin.channel;
            if (channel != null) {
               // The error JSON is sent to the Dart side as a string. The result argument is null,
               // so no reply is awaited.
               channel.invokeMethod("notifyError", error.toString(), null);
               return;
            }
            return;
         }
         case 20:
            ((firebase.IntentCallback) this.first).handleIntent((Intent) this.second);
            return;
         case 21: {
            ValueSource source = (ValueSource) this.first;
            Completer completion = (Completer) this.second;
            try {
               // Whatever source.call returns, including null, goes to complete. Any exception it
               // throws goes to fail.
               completion.complete(source.call());
            } catch (Exception e) {
               completion.fail(e);
            }
            return;
         }
         case 22:
            ((TypefaceCallback) this.first).onTypefaceLoaded((Typeface) this.second);
            return;
         default: {
            JobService jobService = (JobInfoSchedulerService) this.first;
            JobParameters jobParameters = (JobParameters) this.second;
            // Finishes the job with reschedule false, doing no other work.
            jobService.jobFinished(jobParameters, false);
            return;
         }
      }
   }
}
