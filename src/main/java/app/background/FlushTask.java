package app.background;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import press.newpoint.jarvis.jarvis_app.MainActivity;

/**
 * The answer to the focus "flush" call: JobTask kind 6 hands it {latest, busy, delivered} on its
 * worker thread, and the map goes to Dart on the UI thread through ResultDelivery of this mode.
 */
public final class FlushTask implements Function1<Map, Unit> {
    public final MainActivity activity;
    public final MethodChannel.Result result;
    public final int mode;

    public FlushTask(MainActivity activity, MethodChannel.Result result, int mode) {
        this.activity = activity;
        this.result = result;
        this.mode = mode;
    }

    @Override
    public Unit invoke(Map map) {
        this.activity.runOnUiThread(new ResultDelivery(this.result, map, this.mode));
        return Unit.INSTANCE;
    }
}
