/*
 * Serves several unrelated roles through one set of untyped fields, and the constructor decides
 * which role an instance has. Built from a context and a usage, it plays alarm audio or holds a
 * speech engine, and stop releases whichever is active and then runs the stored callback; the
 * listener classes compare identity with player and settings before calling stop. Built from
 * preferences and an executor, it holds a restored string queue. Built from five sources, get
 * assembles a Dispatcher. Built from an app instance and clients, it fetches a registration token.
 */
package app.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import actions.CallbackAction;
import apiclient.ServiceClient;
import apicommon.ClientOptions;
import apicommon.ClientSettings;
import apicommon.DefaultOptions;
import apidefs.ApiDescriptor;
import app.completion.PendingTask;
import backends.BackendSet;
import dispatch.Dispatcher;
import events.EventQueue;
import executors.InlineExecutor;
import firebase.FirebaseApp;
import guards.SyncGuard;
import inject.InstanceSource;
import inject.ValueFactory;
import installs.InstallIdProvider;
import installs.InstallIdService;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import lazyinit.LazySource;
import messaging.RequestClient;
import registration.ClientMetadata;
import registration.TokenStep;
import scheduling.UploadScheduler;
import threads.ThreadPools;

/**
 * get works only on instances built by the five-source constructor, since its casts match only
 * those field types.
 */
public final class SoundPlayer implements ValueFactory {
    /**
     * Holds a service client, preferences, an executor source or a Context, depending on the
     * constructor.
     */
    public final Object context;
    /**
     * Holds playback attributes, client metadata, an executor or a guard source, depending on the
     * constructor.
     */
    public final Object audioAttributes;
    /**
     * The current MediaPlayer during playback; otherwise an app instance, the queue key or a
     * backend source.
     */
    public Object player;
    /**
     * The active speech engine during speech; otherwise an install id service, the queue separator
     * or a lazy source.
     */
    public Object settings;
    /**
     * The completion callback during playback; otherwise a request client, the restored deque or a
     * scheduler source.
     */
    public Object queue;

    public SoundPlayer(Context context, FirebaseApp app, InstallIdProvider installIds, RequestClient client, ClientMetadata metadata) {
        ClientOptions options = DefaultOptions.NONE;
        ClientSettings clientSettings = ClientSettings.DEFAULT;
        ApiDescriptor api = ServiceClient.API;
        ServiceClient serviceClient = new ServiceClient(context, api, options, clientSettings);
        this.context = serviceClient;
        this.player = app;
        this.settings = installIds;
        this.queue = client;
        this.audioAttributes = metadata;
    }

    /**
     * Rebuilds the queue from the string saved under "topic_operation_queue" and splits it on
     * commas.
     */
    public static SoundPlayer restoreQueue(SharedPreferences sharedPreferences, ScheduledThreadPoolExecutor executor) {
        SoundPlayer queue = new SoundPlayer(sharedPreferences, executor);
        ArrayDeque deque = (ArrayDeque) queue.queue;
        // Holding the deque's lock keeps other users of it out until clearing and refilling are
        // done.
        synchronized (deque) {
            deque.clear();
            SharedPreferences prefs = (SharedPreferences) queue.context;
            String key = (String) queue.player;
            String queueString = prefs.getString(key, "");
            // A string without any separator restores nothing, so "a" gives an empty queue while
            // "a," gives one item.
            if (TextUtils.isEmpty(queueString) || !queueString.contains((String) queue.settings)) {
                return queue;
            }
            // Limit -1 keeps trailing empty pieces, and the loop skips them: "a,b," splits into a,
            // b and "", and only a and b are added.
            String[] splitStrings = queueString.split((String) queue.settings, -1);
            if (splitStrings.length == 0) {
                Log.e("FirebaseMessaging", "Corrupted queue. Please check the queue contents and item separator provided");
            }
            for (String item : splitStrings) {
                if (!TextUtils.isEmpty(item)) {
                    deque.add(item);
                }
            }
        }
        return queue;
    }

    /**
     * Returns the outcome's own error, or a wrapped generic error when it has none.
     */
    public static Exception extractException(PendingTask outcome) {
        if (outcome.getException() != null) {
            return outcome.getException();
        }
        return new ExecutionException(new RuntimeException("Unexpected Error"));
    }

    /**
     * Reads a boolean flag from the manifest meta-data; flag 128 requests meta-data, and an absent
     * flag or missing package gives false.
     */
    public boolean isInstallationIdEnabled() {
        FirebaseApp app = (FirebaseApp) this.player;
        app.checkNotDeleted();
        Context context = app.context;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 128);
                BaseBundle metaData = appInfo.metaData;
                if (metaData != null && metaData.containsKey("firebase_messaging_installation_id_enabled")) {
                    return appInfo.metaData.getBoolean("firebase_messaging_installation_id_enabled");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Any earlier sound or speech is stopped first, so its callback runs before cb is stored and
     * cb is not run at once.
     */
    public void play(Uri uri, float volume, Function0<Unit> cb) {
        stop();
        this.queue = cb;
        MediaPlayer mp = new MediaPlayer();
        // The player is stored before setup so that stop can release it if any step below fails.
        this.player = mp;
        try {
            mp.setAudioAttributes((AudioAttributes) this.audioAttributes);
            mp.setDataSource((Context) this.context, uri);
            mp.setVolume(volume, volume);
            mp.setOnCompletionListener(new PlayerCompletionListener(this, mp));
            mp.setOnErrorListener(new PlayerErrorListener(this, mp));
            // prepare blocks until the source is ready; a failure in any step goes to stop, which
            // releases mp and runs cb.
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            stop();
        }
    }

    /**
     * The token comes from one of two paths, chosen by the meta-data flag and the service version.
     */
    public PendingTask fetchToken() {
        boolean enabled = isInstallationIdEnabled();
        // When the flag is on and the reported version is at or above the threshold, the id
        // request is chained through two TokenStep stages on a new executor.
        if (enabled && ((ClientMetadata) this.audioAttributes).getGmsVersionCode() >= 261200000) {
            ExecutorService ex = ThreadPools.newExecutor();
            return ((InstallIdService) this.settings).requestId()
                    .continueWithTask(ex, new TokenStep(this, ex, 0))
                    .continueWithTask(ex, new TokenStep(this, ex, 1));
        }
        RequestClient client = (RequestClient) this.queue;
        // Otherwise the request goes through the client with the app's sender id, and its result
        // is transformed inline.
        return client.send(ClientMetadata.getDefaultSenderId((FirebaseApp) client.app), new Bundle(), enabled)
                .continueWith(new InlineExecutor(), new CallbackAction(client, 25));
    }

    /**
     * Safe to call repeatedly, because each resource is cleared after release; the stored callback
     * runs at most once per play.
     */
    public void stop() {
        MediaPlayer mp = (MediaPlayer) this.player;
        if (mp != null) {
            try {
                mp.stop();
                // Any throwable from stop is caught and dropped so that release still runs.
            } catch (Throwable th) {
            }
            mp.release();
        }
        this.player = null;
        TextToSpeech tts = (TextToSpeech) this.settings;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        this.settings = null;
        // The callback field is cleared before the callback runs, so a stop call made from inside
        // the callback finds nothing left to run.
        Function0<Unit> callback = (Function0<Unit>) this.queue;
        this.queue = null;
        if (callback != null) {
            callback.invoke();
        }
    }

    @Override
    public Object get() {
        Object executorObj = ((InstanceSource) this.context).get();
        Executor executor = (Executor) executorObj;
        Object backendsObj = ((InstanceSource) this.player).get();
        BackendSet backends = (BackendSet) backendsObj;
        Object storeObj = ((LazySource) this.settings).get();
        EventQueue store = (EventQueue) storeObj;
        Object schedulerObj = ((InstanceSource) this.queue).get();
        UploadScheduler scheduler = (UploadScheduler) schedulerObj;
        Object guardObj = ((InstanceSource) this.audioAttributes).get();
        SyncGuard guard = (SyncGuard) guardObj;
        Dispatcher dispatcher = new Dispatcher(executor, backends, store, scheduler, guard);
        return dispatcher;
    }

    public SoundPlayer(InstanceSource executorSource, InstanceSource backendSource, LazySource storeSource, InstanceSource schedulerSource, InstanceSource guardSource) {
        this.context = executorSource;
        this.player = backendSource;
        this.settings = storeSource;
        this.queue = schedulerSource;
        this.audioAttributes = guardSource;
    }

    /**
     * Sets the preference key and the comma separator that restoreQueue reads back.
     */
    public SoundPlayer(SharedPreferences sharedPreferences, ScheduledThreadPoolExecutor executor) {
        this.queue = new ArrayDeque();
        this.context = sharedPreferences;
        this.player = "topic_operation_queue";
        this.settings = ",";
        this.audioAttributes = executor;
    }

    public SoundPlayer(Context context, int usage) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        this.context = context;
        // Content type 1 marks the audio as speech; usage comes from the caller, and player,
        // settings and queue start out null.
        this.audioAttributes = (AudioAttributes) new AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(1)
                .build();
    }
}
