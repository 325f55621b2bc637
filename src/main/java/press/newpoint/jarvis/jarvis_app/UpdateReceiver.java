/*
 * Handles two broadcasts about app updates: the system's package-replaced notice and status
 * results from a PackageInstaller session. After a replace, the version code stored under
 * upd_pending is compared with the installed one. When they match, the pending and error markers
 * are cleared and an updated notification is shown. A status that needs user action launches the
 * system confirmation screen, and any other non-success status is logged and passed to
 * UpdateInstaller.reportFailure.
 */
package press.newpoint.jarvis.jarvis_app;

import app.background.UpdateInstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.util.Log;

public final class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            String act = intent.getAction();
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(act)) {
                SharedPreferences prefs = ctx.getSharedPreferences("jarvis_update", Context.MODE_PRIVATE);
                // -1 means no install is pending, and the >= 0 check keeps that default from
                // matching.
                long pending = prefs.getLong("upd_pending", -1);
                // Only the exact expected version counts: pending 42 with installed 43 leaves both
                // markers in place.
                if (pending >= 0
                        && pending == ctx.getPackageManager()
                        .getPackageInfo(ctx.getPackageName(), 0)
                        .getLongVersionCode()) {
                    prefs.edit().remove("upd_pending")
                            .remove("upd_error").apply();
                    String title = UpdateInstaller.getLocalizedText(ctx,
                            "updated_title", "Yalmi обновлён");
                    String ver = ctx.getPackageManager()
                            .getPackageInfo(ctx.getPackageName(), 0).versionName;
                    UpdateInstaller.showUpdateNotification(ctx,
                            title,
                            UpdateInstaller.getLocalizedText(ctx,
                                    "updated_text", ver == null ? "" : ver));
                }
                return;
            }
            // A result with no status extra is treated as STATUS_FAILURE and reaches the failure
            // branch.
            int status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // Kept until it is shown, so that openPendingConfirmation can show it later.
                    UpdateInstaller.pendingConfirmIntent = confirm;
                    try {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(confirm);
                        // The stored intent is cleared only after startActivity succeeds; if that
                        // throws, it stays stored and the listener receives failed with the
                        // message.
                        UpdateInstaller.pendingConfirmIntent = null;
                        if (UpdateInstaller.listener != null)
                            UpdateInstaller.listener.invokeMethod("confirmShown", null, null);
                    } catch (Exception e) {
                        if (UpdateInstaller.listener != null)
                            UpdateInstaller.listener.invokeMethod("failed", e.getMessage(), null);
                    }
                }
            } else if (status != PackageInstaller.STATUS_SUCCESS) {
                // A missing status message is replaced by the numeric status, for example "status
                // 1".
                String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                if (msg == null) msg = "status " + status;
                Log.w("JarvisUpdate", "install status " + status + ": " + msg);
                // Any non-success status clears the pending install.
                // With no listener registered, the error is kept in prefs for later.
                UpdateInstaller.reportFailure(ctx, msg);
            }
        } catch (Throwable t) {
            // Checked exceptions from getPackageInfo leave onReceive unchanged through the
            // undeclared rethrow.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T only fools the compiler; the throw always happens, so nothing is ever
        // returned.
        throw (T) thrown;
    }
}
