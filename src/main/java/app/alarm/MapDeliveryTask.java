package app.alarm;

import java.util.Map;

import press.newpoint.jarvis.jarvis_app.MainActivity;
import result.ResultCallback;

/**
 * Both kinds deliver the map to the callback unchanged; a null map is delivered as null.
 */
public final class MapDeliveryTask implements Runnable {
    public final int kind;
    public final ResultCallback callback;
    public final Map map;

    public MapDeliveryTask(ResultCallback result, Map map, int i) {
        this.kind = i;
        this.callback = result;
        this.map = map;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Map map = this.map;
        ResultCallback callback = this.callback;
        switch (kind) {
            case 0:
                callback.deliver(map);
                break;
            default:
                int initialFlag = MainActivity.initialFlag;

                callback.deliver(map);
                break;
        }
    }
}
