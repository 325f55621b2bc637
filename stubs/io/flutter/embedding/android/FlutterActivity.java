// Stand-in for Flutter's FlutterActivity: onCreate makes a stand-in engine, lets the subclass
// configure it and asks for its Dart entry point; nothing is drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Builds a new engine on every onCreate and shows no Flutter view, unlike Flutter's
 * FlutterActivity, which attaches one.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    public enum BackgroundMode { opaque, transparent }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getDartExecutor().executeDartEntrypoint(new DartExecutor.DartEntrypoint(
                FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                getDartEntrypointFunctionName()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flutterEngine.destroy();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public String getDartEntrypointFunctionName() {
        return "main";
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    protected BackgroundMode getBackgroundMode() {
        return BackgroundMode.opaque;
    }
}
