// Stand-in for Flutter's native engine interface: only the font prefetch DispatchRunnable kind 3 calls.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public void prefetchDefaultFontManager() {
        throw new UnsupportedOperationException("stand-in");
    }
}
