// Stand-in for a datatransport backend (invented name): only the event encoding BackgroundTask calls.
package app.transport;

import transport.EventInternal;

public abstract class TransportFactoryImpl implements TransportFactory {
    public abstract EventInternal encode(EventInternal event);
}
