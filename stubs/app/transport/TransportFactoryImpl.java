// Stand-in for a datatransport backend (invented name): only the event encoding BackgroundTask calls.
package app.transport;

import app.events.Event;

public abstract class TransportFactoryImpl implements TransportFactory {
    public abstract Event encode(Event event);
}
