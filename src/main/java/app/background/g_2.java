package app.background;

import kotlin.coroutines.Continuation;

public abstract class g_2 extends a_2 {
    public g_2(Continuation continuation) {
        super(continuation);
        n2.g_2 context = continuation != null ? continuation.getContext() : n2.h_2.i;
        // A completion with any other context is rejected, so getContext() can always return h_2.i;
        // the template instance has no completion.
        if (context != n2.h_2.i) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
        }
    }

    @Override
    public final n2.g_2 getContext() {
        return n2.h_2.i;
    }
}
