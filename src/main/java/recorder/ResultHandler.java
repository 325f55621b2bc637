package recorder;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import functions.DeviceSink;


/**
 * Kind 0 turns encoded bytes into `AudioChunk` events; any other kind handles a list of removed
 * device ids.
 */
public final class ResultHandler implements DeviceSink {

    public final int kind;

    public final AudioRecorder recorder;

    public ResultHandler(AudioRecorder audioRecorder, int kind) {
        this.kind = kind;
        this.recorder = audioRecorder;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit;
        switch (this.kind) {
            case 0:
                byte[] it = (byte[]) obj;
                Intrinsics.checkNotNullParameter(it, "it");
                AudioRecorder audioRecorder = this.recorder;
                audioRecorder.callback.onEvent(audioRecorder, new AudioChunk(it));
                return Unit.INSTANCE;
            default:
                List it2 = (List) obj;
                Intrinsics.checkNotNullParameter(it2, "it");
                AudioRecorder audioRecorder2 = this.recorder;
                RoutingState routingState = audioRecorder2.routingState;

                // `DeviceLost` is reported only when the removal touches the current or pending
                // device, and only once until `setDevice` resets `restored`.
                if (routingState.onDevicesRemoved(it2)) {
                    if (routingState.restored) {
                        unit = Unit.INSTANCE;
                    } else {
                        routingState.restored = true;
                        audioRecorder2.callback.onEvent(audioRecorder2, DeviceLost.INSTANCE);
                        unit = Unit.INSTANCE;
                    }
                    return unit;
                }
                return Unit.INSTANCE;
        }
    }
}
