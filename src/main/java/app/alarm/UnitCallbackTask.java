package app.alarm;

import functions.NoArgFunction;
import kotlin.Unit;
import result.ResultCallback;

/**
 * Every kind delivers null to the callback and returns Unit, so the kind value changes nothing.
 */
public final class UnitCallbackTask implements NoArgFunction {
    public final int kind;
    public final ResultCallback callback;

    public UnitCallbackTask(ResultCallback result, int i) {
        this.kind = i;
        this.callback = result;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                this.callback.deliver(null);
                return Unit.INSTANCE;
            case 1:
                this.callback.deliver(null);
                return Unit.INSTANCE;
            default:
                this.callback.deliver(null);
                return Unit.INSTANCE;
        }
    }
}
