/*
 * Runs an update install off the UI thread and reports the outcome back on it. run passes the
 * stored arguments to UpdateInstaller.install and turns any exception into an error string. It
 * then posts that string with the MethodResult to the UI thread through a JobTask, where a null
 * error means install returned normally.
 */
package app.background;

import android.util.Log;

import app.tasks.JobTask;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Map;

import press.newpoint.jarvis.jarvis_app.MainActivity;

public final class UpdateInstallTask implements Runnable {
    public final MainActivity activity;
    public final String apkPath;
    public final MethodChannel.Result callback;
    public final String expectedSha256;
    public final Long versionCode;
    public final Map<String, ?> texts;

    public UpdateInstallTask(MainActivity mainActivity, String apkPath, String expectedSha256, Long versionCode, Map<String, ?> texts, MethodChannel.Result methodResult) {
        this.activity = mainActivity;
        this.apkPath = apkPath;
        this.expectedSha256 = expectedSha256;
        this.versionCode = versionCode;
        this.texts = texts;
        this.callback = methodResult;
    }

    @Override
    public final void run() {
        String error;
        MainActivity mainActivity = this.activity;
        String apkPath = this.apkPath;
        String expectedSha256 = this.expectedSha256;
        Long versionCode = this.versionCode;
        Map texts = this.texts;
        MethodChannel.Result result = this.callback;
        // versionCode is unboxed inside the try, so a null versionCode is caught and reported like
        // any other failure.
        try {
            UpdateInstaller.install(mainActivity, new File(apkPath), expectedSha256, versionCode.longValue(), texts);
            error = null;
        } catch (Exception exc) {
            Log.w("JarvisUpdate", "install failed", exc);
            String message = exc.getMessage();
            // The message is preferred, for example invalid_update from install's own checks. An
            // exception without a message is reported by its simple class name, such as
            // IOException.
            if (message != null) {
                error = message;
            } else {
                error = exc.getClass().getSimpleName();
            }
        }
        mainActivity.runOnUiThread(new JobTask(error, result, 9));
    }
}
