/*
 * Turns the outcome of a keyguard dismissal request into one Boolean reply on a Flutter result:
 * true only when dismissal succeeds, and false when it is cancelled or fails.
 */
package app.alarm;

import android.app.KeyguardManager;

import io.flutter.plugin.common.MethodChannel;

public final class KeyguardCancelCallback extends KeyguardManager.KeyguardDismissCallback {
    public final MethodChannel.Result callback;

    public KeyguardCancelCallback(MethodChannel.Result result) {
        super();
        this.callback = result;
    }

    @Override
    public final void onDismissCancelled() {
        this.callback.success(Boolean.FALSE);
    }

    @Override
    public final void onDismissError() {
        this.callback.success(Boolean.FALSE);
    }

    @Override
    public final void onDismissSucceeded() {
        this.callback.success(Boolean.TRUE);
    }
}
