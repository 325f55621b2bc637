// Stand-in for datatransport's event scheduler: the parts SoundPlayer.get assembles it from, and the logger, backend
// registry and guard BackgroundTask's event-scheduling branch uses.
package dispatch;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import backends.BackendSet;
import events.EventQueue;
import guards.SyncGuard;
import scheduling.UploadScheduler;

public class Dispatcher {
    public static final Logger logger = Logger.getLogger(Dispatcher.class.getName());

    public final Executor executor;
    public final BackendSet backends;
    public final EventQueue store;
    public final UploadScheduler scheduler;
    public final SyncGuard guard;

    public Dispatcher(Executor executor, BackendSet backends, EventQueue store, UploadScheduler scheduler, SyncGuard guard) {
        this.executor = executor;
        this.backends = backends;
        this.store = store;
        this.scheduler = scheduler;
        this.guard = guard;
    }
}
