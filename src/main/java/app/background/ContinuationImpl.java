package app.background;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.CompletedContinuation;

import kotlin.jvm.internal.Intrinsics;

/**
 * Suspend-lambda base that keeps its own context in _context and a continuation in intercepted;
 * releaseIntercepted() releases intercepted's cancellable state before replacing intercepted with a
 * marker.
 */
public abstract class ContinuationImpl extends BaseContinuationImpl {

    public final CoroutineContext _context;
    public transient Continuation intercepted;

    public ContinuationImpl(Continuation completion, CoroutineContext context) {
        super(completion);
        this._context = context;
    }

    public ContinuationImpl(Continuation completion) {
        // The context comes from the completion; a null completion leaves _context null.
        this(completion, completion != null ? completion.getContext() : null);
    }

    @Override
    public CoroutineContext getContext() {
        CoroutineContext coroutineContext = this._context;
        Intrinsics.checkNotNull(coroutineContext);
        return coroutineContext;
    }

    @Override
    public void releaseIntercepted() {
        Continuation continuation = this.intercepted;
        // Only a continuation that is set and is not this object is released.
        if (continuation != null && continuation != this) {
            CoroutineContext.Element element = getContext().get(ContinuationInterceptor.Key);
            Intrinsics.checkNotNull(element);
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
        // intercepted is replaced whether or not anything was released.
        this.intercepted = CompletedContinuation.INSTANCE;
    }
}
