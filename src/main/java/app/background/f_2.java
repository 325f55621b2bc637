package app.background;

import j.X_2;

import kotlin.coroutines.Continuation;

import w2.i_2;

public abstract class f_2 {

    public static final X_2 a;

    public static X_2 b;

    static {
        // a is built once at class load; b starts null.
        X_2 marker = new X_2(null, null, null);
        a = marker;
    }

    public static final void a(Continuation<?> frame) {
        i_2.e(frame, "frame");
    }
}
