package app.background;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.coroutines.Continuation;

import w2.i_2;

/**
 * Suspend-lambda base that keeps its own context in j and a continuation in k; o() releases k's
 * cancellable state before replacing k with a marker.
 */
public abstract class c extends a_2 {

    public final n2.g_2 j;
    public transient Continuation k;

    public c(Continuation completion, n2.g_2 context) {
        super(completion);
        this.j = context;
    }

    public c(Continuation completion) {
        // The context comes from the completion; a null completion leaves j null.
        this(completion, completion != null ? completion.getContext() : null);
    }

    @Override
    public n2.g_2 getContext() {
        n2.g_2 coroutineContext = this.j;
        i_2.b(coroutineContext);
        return coroutineContext;
    }

    @Override
    public void o() {
        Continuation continuation = this.k;
        // Only a continuation that is set and is not this object is released.
        if (continuation != null && continuation != this) {
            n2.e_2 element = getContext().e(n2.c.i);
            i_2.b(element);
            G2.g_2 dispatched = (G2.g_2) continuation;
            AtomicReferenceFieldUpdater updater = G2.g_2.p;
            // Spin until the state is no longer claimed by another thread.
            do {
            } while (updater.get(dispatched) == G2.b_2.c_2);
            // Read again after the spin, so the state used is the settled one.
            Object state = updater.get(dispatched);
            B2.g_2 cancellable;
            if (state instanceof B2.g_2) {
                cancellable = (B2.g_2) state;
            } else {
                cancellable = null;
            }
            if (cancellable != null) {
                cancellable.o();
            }
        }
        // k is replaced whether or not anything was released.
        this.k = b_2.i;
    }
}
