// Stand-in for datatransport's event scheduler (invented name): the logger, backend registry and guard
// BackgroundTask's event-scheduling branch uses.
package app.scheduling;

import java.util.logging.Logger;

import app.transport.TransportFactory;

public class EventScheduler {
    public static final Logger logger = Logger.getLogger(EventScheduler.class.getName());

    public Registry transports;
    /** The store guard (a persistence.EventStore). */
    public Object scheduler;

    /** The registered transport backends. */
    public interface Registry {
        TransportFactory getFactory(String name);
    }
}
