package app.background;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

/**
 * Tells whether the user was active on the phone during the night before the alarm that rang at
 * ringAt. Usage stats are read on a worker thread; the answer goes back on the UI thread.
 */
public final class NightActivityCheck implements Runnable {
    public final Activity hostActivity;
    public final Context context;
    public final long ringAt;
    public final MethodChannel.Result result;

    public NightActivityCheck(Activity hostActivity, Context context, long ringAt, MethodChannel.Result result) {
        this.hostActivity = hostActivity;
        this.context = context;
        this.ringAt = ringAt;
        this.result = result;
    }

    @Override
    public final void run() {
        // The night window ends at the ring time (06:00 at the latest).
        Boolean active = Boolean.valueOf(WidgetUtils.wasRecentlyUsed(this.context, this.ringAt));
        this.hostActivity.runOnUiThread(() -> this.result.success(active));
    }
}
