/*
 * Holds three unrelated one-argument functions, chosen by kind, each with two captured values.
 * Kind 0 tests whether a LocalDate falls on a selected weekday and is not one excluded date. Kind
 * 1 posts a result map to the UI thread for a Flutter result. Any other kind builds a recorder for
 * a RecordConfig. first and second are cast according to kind, so each kind needs matching types
 * or a ClassCastException follows.
 */
package app.alarm;

import android.content.Context;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel.Result;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import functions.OneArgFunction;
import messaging.HostCallback;
import press.newpoint.jarvis.jarvis_app.MainActivity;
import recorder.AudioRecorder;
import recorder.ContextRecorder;
import recorder.LazyProvider;
import recordmodel.RecordConfig;
import recordplugin.CaptureEventReference;
import recordplugin.RecorderHost;

public final class FunctionAdapter implements OneArgFunction {
    public final int kind;
    public final Object first;
    public final Object second;

    public FunctionAdapter(Object first, Object second, int i) {
        this.kind = i;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                Set days = (Set) first;
                String str = (String) second;
                boolean z3 = true;

                // getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday, so days holds
                // 0-based indexes; a Wednesday gives 3 - 1 = 2. The result is true only when that
                // index is in days and the date's ISO text differs from str.
                if (!days.contains(Integer.valueOf(((LocalDate) obj).getDayOfWeek().getValue() - 1))
                        || Intrinsics.areEqual(((LocalDate) obj).toString(), str)) {
                    z3 = false;
                } else {
                    z3 = true;
                }
                return Boolean.valueOf(z3);
            case 1:
                MainActivity mainActivity = (MainActivity) first;
                Result result = (Result) second;
                Map map = (Map) obj;
                int initialFlag = MainActivity.initialFlag;
                Intrinsics.checkNotNullParameter(map, "outcome");
                // The map goes through MapDeliveryTask kind 1, so success is called on the UI
                // thread.
                mainActivity.runOnUiThread(new MapDeliveryTask(result, map, 1));
                return Unit.INSTANCE;
            default:
                Context context = (Context) first;
                RecorderHost host = (RecorderHost) second;
                Handler mainHandler = host.mainHandler;
                RecordConfig recordConfig = (RecordConfig) obj;
                Intrinsics.checkNotNullParameter(recordConfig, "config");
                HostCallback encoderCallback = new HostCallback(context, host, 6);
                LazyProvider thisRef = new LazyProvider(context, 7);
                // contextEngine picks a ContextRecorder, which also takes the context, over a
                // plain AudioRecorder. Both get the same encoder callback, main handler and
                // LazyProvider, plus a reference to the host's onCaptureEvent.
                if (recordConfig.contextEngine) {
                    ContextRecorder processedAudioCallback = new ContextRecorder(context, recordConfig, new CaptureEventReference(2, host, RecorderHost.class, "onCaptureEvent", "onCaptureEvent(Lcom/llfbandit/record/record/recorder/engine/CaptureEngine;Lcom/llfbandit/record/record/recorder/engine/CaptureEvent;)V", 0, 0, 0), encoderCallback, mainHandler, thisRef);
                    return processedAudioCallback;
                }
                AudioRecorder audioRecorder = new AudioRecorder(recordConfig, new CaptureEventReference(2, host, RecorderHost.class, "onCaptureEvent", "onCaptureEvent(Lcom/llfbandit/record/record/recorder/engine/CaptureEngine;Lcom/llfbandit/record/record/recorder/engine/CaptureEvent;)V", 0, 0, 1), encoderCallback, mainHandler, thisRef);
                return audioRecorder;
        }
    }
}
