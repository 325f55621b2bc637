/*
 * A Runnable that answers a Flutter method result with a map, which may be null, once it is posted
 * to the UI thread after a clipboard read. Both modes answer with success and the same map.
 */
package app.background;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

public final class ResultDelivery implements Runnable {
    public final int mode;
    public final MethodChannel.Result callback;
    public final Map result;

    public ResultDelivery(MethodChannel.Result methodResult, Map map, int i) {
        this.mode = i;
        this.callback = methodResult;
        this.result = map;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.callback.success(this.result);
                return;
            default:
                this.callback.success(this.result);
                return;
        }
    }
}
