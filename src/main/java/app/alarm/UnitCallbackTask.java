/*
 * Completes a Flutter result with a null success, as a Kotlin Function0 returning Unit. Kinds 0, 1
 * and any other value all do exactly the same, so kind changes nothing about the outcome.
 */
package app.alarm;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class UnitCallbackTask implements Function0<Unit> {
    public final int kind;
    public final MethodChannel.Result callback;

    public UnitCallbackTask(MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.callback = result;
    }

    @Override
    public final Unit invoke() {
        switch (this.kind) {
            case 0:
                this.callback.success(null);
                return Unit.INSTANCE;
            case 1:
                this.callback.success(null);
                return Unit.INSTANCE;
            default:
                this.callback.success(null);
                return Unit.INSTANCE;
        }
    }
}
