// Stand-in for Flutter's asset loader: there are no Dart assets here, so it only reports the
// bundle path the real loader would.
package io.flutter.embedding.engine.loader;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;

public final class FlutterLoader {
    public final FlutterJNI flutterJNI = new FlutterJNI();
    private boolean started;

    public void startInitialization(Context applicationContext) {
        started = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
    }

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
