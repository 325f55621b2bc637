package recorder;

import config.RecordConfig;

import capture.RecordSession;

import android.media.MediaFormat;

import functions.PairFunction;

import runtime.FunctionHandle;
import kotlin.jvm.internal.Intrinsics;

/**
 * Function reference to the `RecordSession` constructor, so `AudioRecorder` can build its reader
 * through `PairFunction`.
 */
public final class PcmReaderFactory extends FunctionHandle implements PairFunction {

    /**
     * One shared instance with arity 2; it keeps no state between calls.
     */
    public static final PcmReaderFactory CONSTRUCTOR = new PcmReaderFactory(2, RecordSession.class, "<init>", "<init>(Lcom/llfbandit/record/record/model/RecordConfig;Landroid/media/MediaFormat;)V", 0);

    @Override
    public final Object invoke(Object obj, Object obj2) {
        RecordConfig recordConfig = (RecordConfig) obj;
        MediaFormat mediaFormat = (MediaFormat) obj2;
        // Both arguments are rejected when null before the constructor runs.
        Intrinsics.checkNotNullParameter(recordConfig, "p0");
        Intrinsics.checkNotNullParameter(mediaFormat, "p1");
        return new RecordSession(recordConfig, mediaFormat);
    }

    public PcmReaderFactory(int arity, Class cls, String str, String str2, int flags) {
        super(arity, cls, str, str2, flags);
    }
}
