/*
 * Publish/subscribe bus that sends each event to handlers registered for the event's exact type,
 * running every delivery on the executor chosen at subscription. Until flushPending is called,
 * published events are only queued. flushPending replays them in arrival order and switches the
 * bus to immediate dispatch from then on. The map of types is guarded by the bus's lock, while the
 * per-type maps are concurrent so deliveries can iterate them outside the lock.
 */
package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus2 implements Publisher, Subscriber {
    private final Executor executor;
    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribersByType = new HashMap();
    // events published before flushPending() are queued here
    @GuardedBy("this")
    private Queue<Event<?>> pendingEvents = new ArrayDeque();

    EventBus2(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            if (pendingEvents != null) {
                pendingEvents.add(event);
                return;
            }
        }

        // Dispatch runs outside the lock. The set is a live view of a concurrent map, so
        // subscriptions that change during the loop do not break it.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
            entry.getValue().execute(DispatchTask.of(entry, event));
        }
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
        // The event's Class is used as the key, so a handler subscribed to a supertype does not
        // receive subclass events.
        ConcurrentHashMap<EventHandler<Object>, Executor> subscribersByHandler = subscribersByType.get(event.getType());
        if (subscribersByHandler == null) {
            return Collections.emptySet();
        }

        return subscribersByHandler.entrySet();
    }

    @Override
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);

        if (!subscribersByType.containsKey(type)) {
            subscribersByType.put(type, new ConcurrentHashMap());
        }

        // Subscribing the same handler twice for a type keeps one entry and replaces its executor
        // with the newer one.
        subscribersByType.get(type).put((EventHandler<Object>) handler, executor);
    }

    /**
     * Uses the executor given to the constructor.
     */
    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, this.executor, handler);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);

        if (!subscribersByType.containsKey(type)) {
            return;
        }

        ConcurrentHashMap<EventHandler<Object>, Executor> subscribersByHandler = subscribersByType.get(type);
        subscribersByHandler.remove(handler);
        // Empty per-type maps are removed, so later lookups for that type return the empty set.
        if (subscribersByHandler.isEmpty()) {
            subscribersByType.remove(type);
        }
    }

    final void flushPending() {
        Queue pendingEvents;
        // The queue is detached and set to null under the lock, so the replayed publish calls, and
        // any concurrent ones, dispatch directly instead of queueing again. A second call finds
        // null and does nothing.
        synchronized (this) {
            if (this.pendingEvents != null) {
                pendingEvents = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                pendingEvents = null;
            }
        }

        if (pendingEvents != null) {
            Iterator it = pendingEvents.iterator();
            while (it.hasNext()) {
                publish((Event) it.next());
            }
        }
    }
}
