package app.background;

import j.X_2;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.Intrinsics;

public abstract class DebugProbes {

    public static final X_2 notOnJava9;

    public static X_2 cache;

    static {
        // notOnJava9 is built once at class load; cache starts null.
        X_2 marker = new X_2(null, null, null);
        notOnJava9 = marker;
    }

    public static final void probeCoroutineSuspended(Continuation<?> frame) {
        Intrinsics.checkNotNullParameter(frame, "frame");
    }
}
