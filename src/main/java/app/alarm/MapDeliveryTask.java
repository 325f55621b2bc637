/*
 * Wraps a Flutter result and a map in a Runnable, so callers can post the reply onto the UI thread
 * with runOnUiThread.
 */
package app.alarm;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;

import press.newpoint.jarvis.jarvis_app.MainActivity;

public final class MapDeliveryTask implements Runnable {
    public final int kind;
    public final Result callback;
    public final Map map;

    public MapDeliveryTask(Result result, Map map, int i) {
        this.kind = i;
        this.callback = result;
        this.map = map;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Map map = this.map;
        Result callback = this.callback;
        switch (kind) {
            case 0:
                // Kind 0 and any other kind both end in success(map). The map may be null, as when
                // no uri in WorkTask kind 1 yields content.
                callback.success(map);
                break;
            default:
                int initialFlag = MainActivity.initialFlag;

                callback.success(map);
                break;
        }
    }
}
