/*
 * Wraps a delegate Publisher: publish forwards an event only when the declared-type set contains
 * Subscribe.class, and otherwise throws EventException naming the event.
 */
package app.events;

import app.pubsub.Event;
import app.pubsub.Publisher;
import app.topics.Subscribe;
import app.util.EventException;

import java.util.Set;

public final class CheckedEventPublisher implements Publisher {
    public final Set<Class<?>> declaredEventTypes;
    public final Publisher delegate;

    public CheckedEventPublisher(Set<Class<?>> declaredEventTypes, Publisher delegate) {
        this.declaredEventTypes = declaredEventTypes;
        this.delegate = delegate;
    }

    @Override
    public final void publish(Event event) {
        // The membership test uses Subscribe.class for every event, so the outcome does not depend
        // on which event is passed.
        if (!declaredEventTypes.contains(Subscribe.class)) {
            throw new EventException("Attempting to publish an undeclared event " + event + ".");
        }
        delegate.publish(event);
    }
}
