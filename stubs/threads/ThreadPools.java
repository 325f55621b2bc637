// Stand-in for Firebase messaging's executor factory: a fresh single-thread executor (SoundPlayer.fetchToken and
// BackgroundTask mode 5 take one).
package threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPools {
    public static ExecutorService newExecutor() {
        return Executors.newSingleThreadExecutor();
    }
}
