package recorder;

import audio.EmptyTask;

import app.alarm.SoundPlayer;
import app.dispatch.ResultPoster;
import app.background.FocusController;
import app.background.WidgetUtils;
import app.streams.PluginTaskHandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import cleanup.Disposer;

import com.google.firebase.messaging.FirebaseMessaging;

import executors.SerialExecutor;

import guards.SyncGuard;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import persistence.EventStore;

import registry.EntryMarker;

import scheduling.WorkInitializer;

import services.ComponentEntry;
import services.IntentRequest;

import startup.AutoInit;
import startup.InitTask;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs one of several unrelated actions on `target`, chosen by `kind`; each case casts `target` to
 * the type that case expects, so the two must match.
 */
public final class DispatchRunnable implements Runnable {

    public final int kind;

    public final Object target;

    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                ((ResultPoster) this.target).sink.deliver();
                return;
            case 2:
                SerialExecutor serialExecutor = (SerialExecutor) this.target;
                Executor executor = serialExecutor.executor;
                ConcurrentLinkedQueue concurrentLinkedQueue = serialExecutor.queue;
                AtomicBoolean atomicBoolean = serialExecutor.running;
                // Only one dispatch may drain at a time; a dispatch that loses the race returns
                // and leaves the queue to the running one.
                if (atomicBoolean.compareAndSet(false, true)) {
                    try {
                        Runnable runnable = (Runnable) concurrentLinkedQueue.poll();
                        if (runnable != null) {
                            runnable.run();
                        }
                    } finally {
                        // The flag is cleared before the queue is checked again, so a task added
                        // while the last one ran is still picked up by a fresh dispatch.
                        atomicBoolean.set(false);
                        if (!concurrentLinkedQueue.isEmpty()) {
                            // One task per dispatch; the rest are re-posted to the executor one at
                            // a time, even when a task throws.
                            executor.execute(new DispatchRunnable(serialExecutor, 2));
                        }
                    }
                }
                return;
            case 3:
                ((InitTask) this.target).loader.flutterJNI.prefetchDefaultFontManager();
                return;
            case 4:
                Context service = (Context) this.target;
                FocusController focusController = FocusController.INSTANCE;
                Context applicationContext = service.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                // The wake sync job is scheduled only when `syncTimeZone` returns false.
                if (!focusController.syncTimeZone(applicationContext)) {
                    WidgetUtils.scheduleWakeSync(service);
                    return;
                }
                return;
            case 5:
                ((MethodChannel.Result) this.target).error("clipboard", "Clipboard image unavailable", null);
                return;
            case 6:
                AutoInit autoInit = ((ComponentEntry) ((Map.Entry) this.target).getKey()).autoInit;
                // Nothing happens unless auto-init is enabled.
                if (autoInit.isEnabled()) {
                    FirebaseMessaging firebaseMessaging = (FirebaseMessaging) autoInit.target;
                    firebaseMessaging.startSyncIfNecessary();
                    return;
                }
                return;
            case 7:
                ProcessLifecycleOwner lifecycleOwner = (ProcessLifecycleOwner) this.target;
                LifecycleRegistry registry = lifecycleOwner.registry;
                // The `ON_PAUSE` check runs first, so one run can dispatch `ON_PAUSE` and then
                // `ON_STOP`.
                if (lifecycleOwner.resumedCounter == 0) {
                    lifecycleOwner.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (lifecycleOwner.startedCounter == 0 && lifecycleOwner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    lifecycleOwner.stopSent = true;
                    return;
                }
                return;
            case 8:
                ((io.flutter.plugin.platform.j_2) this.target).e(false);
                return;
            case 9:
                ((ResultPoster) this.target).sink.deliver();
                return;
            case 11:
                SoundPlayer soundPlayer = (SoundPlayer) this.target;
                // The deque's monitor only excludes code that synchronizes on the same deque. An
                // empty queue stores an empty string.
                synchronized ((ArrayDeque) soundPlayer.queue) {
                    SharedPreferences.Editor editor = ((SharedPreferences) soundPlayer.context).edit();
                    String key = (String) soundPlayer.player;
                    StringBuilder builder = new StringBuilder();
                    // Every entry is followed by the separator, including the last one
                    for (String entry : (ArrayDeque<String>) soundPlayer.queue) {
                        builder.append(entry);
                        builder.append((String) soundPlayer.settings);
                    }
                    // `apply` queues the write and returns without waiting for it to reach
                    // storage.
                    editor.putString(key, builder.toString()).apply();
                }
                return;
            case 12:
                IntentRequest request = (IntentRequest) this.target;
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + request.intent.getAction() + " finishing.");
                // Completing with null releases whatever waits on this request, even though the
                // intent was not processed.
                request.completion.complete(null);
                return;
            case 13:
                ((EmptyTask) this.target).getClass();
                return;
            case 14:
                WorkInitializer initializer = (WorkInitializer) this.target;
                SyncGuard guard = initializer.guard;
                ((EventStore) guard).runCriticalSection(new PluginTaskHandler(initializer, 17));
                return;
            // Any kind not listed, including negative ones, disposes the target.
            default:
                ((Disposer) this.target).dispose();
                return;
        }
    }

    /**
     * This constructor always produces kind 6, so `entry` must have a `ComponentEntry` key.
     */
    public DispatchRunnable(Map.Entry entry, EntryMarker marker) {
        this.kind = 6;
        this.target = entry;
    }
}
