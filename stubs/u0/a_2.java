// Stand-in for datatransport's event-storing scheduler: the fields MethodDispatcher.b reads.
package u0;

public class a_2 {
    public Object d;
    public Scheduler a;

    /** Schedules the upload of a transport context. */
    public interface Scheduler {
        void a(contexts.EventContext context, int attempt, boolean force);
    }
}
