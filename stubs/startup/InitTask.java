// Stand-in for the Flutter loader's start-up task (invented name): the loader DispatchRunnable kind 3 reads.
package startup;

import io.flutter.embedding.engine.loader.FlutterLoader;

public class InitTask {
    public FlutterLoader loader;
}
