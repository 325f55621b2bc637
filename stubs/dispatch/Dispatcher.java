// Stand-in for datatransport's event scheduler that SoundPlayer.get assembles: it only holds its parts.
package dispatch;

import java.util.concurrent.Executor;

import backends.BackendSet;
import events.EventQueue;
import guards.SyncGuard;
import scheduling.UploadScheduler;

public class Dispatcher {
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
