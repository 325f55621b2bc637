package app.resume;

import F2.d_2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/// Continuation of [CoroutineOwner#execute]: holds its suspended state and
/// re-enters it with the resumed result.
public final class CoroutineResumer extends ContinuationImpl {
    public CoroutineResumer(final CoroutineOwner owner, final ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    public final CoroutineOwner owner;

    public d_2 flow;

    public Object result;

    public int label;

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // Only the sign bit is set, so the lower bits of label are kept across every resume before
        // re-entering execute.
        this.label |= Integer.MIN_VALUE;
        return CoroutineOwner.execute(owner, this);
    }
}
