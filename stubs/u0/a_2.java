// Stand-in for datatransport's event-storing scheduler: the fields MethodDispatcher.b reads.
package u0;

public class a_2 {
    public Object d;
    public Scheduler a;

    /** Schedules the upload of a transport context. */
    public interface Scheduler {
        void a(p0.j_2 context, int attempt, boolean force);
    }
}
