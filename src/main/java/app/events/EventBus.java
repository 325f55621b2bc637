/*
 * Routes published events to registered subscriptions, each run on the executor stored with it.
 * register and unregister keep a table keyed by class whose inner map is a ConcurrentHashMap, and
 * every access to the outer HashMap and to pendingEvents happens under the bus's own monitor.
 * While pendingEvents is non-null, publish only appends to it and delivers nothing, until
 * enablePublishingAndFlushPending nulls it and publishes what it held. Otherwise publish
 * snapshots the entries under the lock and runs one DeliveryTask per entry outside it.
 */
package app.events;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import app.delivery.DeliveryTask;
import app.dispatch.MainDispatcher;
import app.pubsub.Event;
import app.pubsub.Publisher;
import app.pubsub.Subscriber;
import app.subscriptions.Subscription;
import app.topics.Subscribe;

public final class EventBus implements Subscriber, Publisher {

    public final MainDispatcher delivery;
    /**
     * The outer key is always Subscribe.class here. The inner map holds one executor per
     * subscription, so registering the same subscription twice replaces the entry rather than
     * adding a second one.
     */
    public final HashMap<Class<?>, Map<Subscription, Executor>> subscribers;
    public ArrayDeque<Event> pendingEvents;

    public EventBus() {
        delivery = MainDispatcher.INSTANCE;
        subscribers = new HashMap<>();
        pendingEvents = new ArrayDeque<Event>();
    }

    @Override
    public final void publish(Event event) {
        synchronized (this) {
            ArrayDeque<Event> pending = pendingEvents;
            if (pending != null) {
                pending.add(event);
                return;
            }
        }
        Set<Map.Entry<Subscription, Executor>> entries;
        synchronized (this) {
            // The entry set is a live view of a ConcurrentHashMap. Iterating it after the lock is
            // released therefore cannot throw ConcurrentModificationException when another thread
            // registers or unregisters, though this loop may or may not see that change.
            Map<Subscription, Executor> value = subscribers.get(Subscribe.class);
            entries = value != null ? value.entrySet() : Collections.<Map.Entry<Subscription, Executor>>emptySet();
        }

        for (Map.Entry<Subscription, Executor> target : entries) {
            target.getValue().execute(new DeliveryTask(target, event));
        }
    }

    /** Ends the queueing that a new bus starts with and publishes the queued events in order. */
    public final void enablePublishingAndFlushPending() {
        ArrayDeque<Event> pending;
        synchronized (this) {
            pending = pendingEvents;
            pendingEvents = null;
        }
        if (pending != null) {
            for (Event event : pending) {
                publish(event);
            }
        }
    }

    public final void register(Subscription subscription) {
        MainDispatcher executor = this.delivery;
        synchronized (this) {
            if (!subscribers.containsKey(Subscribe.class)) {
                subscribers.put(Subscribe.class, new ConcurrentHashMap<>());
            }
            subscribers.get(Subscribe.class).put(subscription, executor);
        }
    }

    public final void unregister(Subscription subscription) {
        synchronized (this) {
            if (!subscribers.containsKey(Subscribe.class)) {
                return;
            }
            Map<Subscription, Executor> map = subscribers.get(Subscribe.class);
            map.remove(subscription);
            // Removing the emptied inner map keeps containsKey in register and unregister equal to
            // having at least one subscriber.
            if (map.isEmpty()) {
                subscribers.remove(Subscribe.class);
            }
        }
    }

}
