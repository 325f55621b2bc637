package app.alarm;

import android.app.KeyguardManager;

import result.ResultCallback;

/**
 * Reports the keyguard dismissal outcome. It is TRUE only on success, and FALSE on both cancel and
 * error.
 */
public final class KeyguardCancelCallback extends KeyguardManager.KeyguardDismissCallback {
    public final ResultCallback callback;

    public KeyguardCancelCallback(ResultCallback result) {
        super();
        this.callback = result;
    }

    @Override
    public final void onDismissCancelled() {
        this.callback.deliver(Boolean.FALSE);
    }

    @Override
    public final void onDismissError() {
        this.callback.deliver(Boolean.FALSE);
    }

    @Override
    public final void onDismissSucceeded() {
        this.callback.deliver(Boolean.TRUE);
    }
}
