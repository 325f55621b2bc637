/*
 * Installs a downloaded update on whatever thread runs this task and then reports the outcome on
 * the activity's UI thread. run passes the file path, version, expected size and headers to
 * JarvisHelper.installUpdate. It turns any Exception into a message and posts a TaskRunner
 * carrying that message and the reply callback.
 */
package app.alarm;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.Map;

import press.newpoint.jarvis.jarvis_app.MainActivity;
import app.dispatch.TaskRunner;

public final class UpdateInstallTask implements Runnable {
    public final MainActivity activity;
    public final String path;
    public final String version;
    public final long size;
    public final Map headers;
    public final Result callback;

    public UpdateInstallTask(MainActivity activity, String path, String version, long size, Map headers, Result callback) {
        this.activity = activity;
        this.path = path;
        this.version = version;
        this.size = size;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String path = this.path;
        String version = this.version;
        long size = this.size;
        Map headers = this.headers;
        String errorMessage;
        try {
            JarvisHelper.installUpdate(activity, new File(path), version, size, headers);
            errorMessage = null;
        } catch (Exception e) {
            Log.w("JarvisUpdate", "install failed", e);
            String message = e.getMessage();
            // errorMessage stays null after a successful install; an exception with no message
            // falls back to its simple class name, for example "IOException".
            errorMessage = message != null ? message : e.getClass().getSimpleName();
        }
        activity.runOnUiThread(new TaskRunner(errorMessage, this.callback, 6));
    }
}
