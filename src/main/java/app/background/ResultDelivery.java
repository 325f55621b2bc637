package app.background;

import java.util.Map;

import press.newpoint.jarvis.jarvis_app.MainActivity;

import app.results.MethodResult;

public final class ResultDelivery implements Runnable {
    public final int mode;
    public final MethodResult callback;
    public final Map result;

    public ResultDelivery(MethodResult methodResult, Map map, int i) {
        this.mode = i;
        this.callback = methodResult;
        this.result = map;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both modes deliver the same map through success. The map may be null when no clipboard
        // image was read.
        switch (this.mode) {
            case 0:
                this.callback.success(this.result);
                return;
            default:
                int i = MainActivity.DEFAULT_MODE;
                this.callback.success(this.result);
                return;
        }
    }
}
