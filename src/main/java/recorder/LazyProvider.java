package recorder;

import app.resume.ActiveFiles;

import android.content.Context;
import android.content.Intent;

import audio.SinkSlot;

import capture.Finisher;

import channels.ReplyHandler;

import events.ActiveSink;
import events.EventEndpoint;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import listeners.StreamHolder;
import lookup.ContextLookup;
import messages.PendingReply;
import prefs.PreferencesPlugin;

import press.newpoint.jarvis.jarvis_app.AssistActivity;
import press.newpoint.jarvis.jarvis_app.MainActivity;

import storage.FileSource;

/**
 * Provides a value on demand; `kind` picks the action and fixes the type `target` must have.
 */
public final class LazyProvider implements Function0<Object> {

    public final int kind;

    public final Object target;

    public LazyProvider(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 1:
                StreamHolder streamHolder = (StreamHolder) this.target;
                ActiveSink activeSink = (ActiveSink) streamHolder.activeSink;
                if (activeSink != null) {
                    SinkSlot slot = activeSink.slot;
                    // Only the first cancel of the sink that is still current notifies the other side
                    if (!activeSink.cancelled.getAndSet(true) && ((AtomicReference) slot.current).get() == activeSink) {
                        EventEndpoint endpoint = (EventEndpoint) slot.endpoint;
                        endpoint.messenger.send(endpoint.channelName, null);
                    }
                }
                // The holder is cleared whether or not the other side was notified.
                streamHolder.activeSink = null;
                return Unit.INSTANCE;
            case 2:
                File file = (File) this.target;
                synchronized (ActiveFiles.lock) {
                    ActiveFiles.paths.remove(file.getAbsolutePath());
                }
                return Unit.INSTANCE;
            case 3:
                File preferencesFile = (File) ((FileSource) this.target).get();
                String name = preferencesFile.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                // A name without a dot yields the empty default, so "data" fails and
                // "data.preferences_pb" passes.
                if (!StringsKt.substringAfterLast(name, '.', "").equals("preferences_pb")) {
                    throw new IllegalStateException(("File extension for file: " + preferencesFile + " does not match required extension for Preferences file: " + "preferences_pb").toString());
                }
                File absoluteFile = preferencesFile.getAbsoluteFile();
                Intrinsics.checkNotNullExpressionValue(absoluteFile, "getAbsoluteFile(...)");
                return absoluteFile;
            case 4:
                AssistActivity assistActivity = (AssistActivity) this.target;
                assistActivity.startActivity(new Intent(assistActivity, MainActivity.class).addFlags(805306368).putExtra("jarvis_open", "chat"));
                // The assist task is removed after `MainActivity` is started, so going back does
                // not return to it.
                assistActivity.finishAndRemoveTask();
                return Unit.INSTANCE;
            case 5:
                Context context = ((PreferencesPlugin) this.target).context;
                if (context == null) {
                    // A null context is a use before initialization and always throws.
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                    throw null;
                }
                return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            case 6:
                ((ReplyHandler) ((PendingReply) this.target).reply).complete();
                return Unit.INSTANCE;
            case 7:
                Context it = (Context) this.target;
                Intrinsics.checkNotNullParameter(it, "context");
                // True when `ContextLookup` returns at least one entry for this context.
                return Boolean.valueOf(!ContextLookup.entries(it).isEmpty());
            default:
                ((Finisher) this.target).finish();
                return Unit.INSTANCE;
        }
    }
}
