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
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Until drainPendingEvents runs, published events are only queued. A non-null pendingEvents marks
 * that state.
 */
class EventBus implements Publisher, Subscriber {
    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> components = new HashMap();
    private final Executor executor;
    @GuardedBy("this")
    private Queue<Event<?>> pendingEvents;

    EventBus(Executor executor) {
        this.pendingEvents = new ArrayDeque();
        this.executor = executor;
    }

    public void publish(final Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // Until the pending queue is drained, events are only queued
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }

        // Delivery happens outside the lock, and each handler runs on the executor it was
        // registered with. The set is the live entry set of a ConcurrentHashMap, so handlers added
        // or removed meanwhile may or may not be seen.
        Iterator iterator = this.subscribersOf(event).iterator();
        while (iterator.hasNext()) {
            final Entry entry = (Entry) iterator.next();
            ((Executor) entry.getValue()).execute(() -> {
                ((EventHandler) entry.getKey()).handle(event);
            });
        }

    }

    private synchronized Set<Entry<EventHandler<Object>, Executor>> subscribersOf(Event<?> event) {
        Map handlerMap = (Map) this.components.get(event.getType());
        return handlerMap == null ? Collections.emptySet() : handlerMap.entrySet();
    }

    /**
     * The queue is set to null under the lock, so a second drain does nothing and later publish
     * calls deliver directly. An event published while the queue is replayed may be delivered
     * before older queued ones.
     */
    final void drainPendingEvents() {
        Queue queueCopy = null;
        synchronized (this) {
            if (this.pendingEvents != null) {
                queueCopy = this.pendingEvents;
                this.pendingEvents = null;
            }
        }

        if (queueCopy != null) {
            Iterator iterator = ((Queue) queueCopy).iterator();

            while (iterator.hasNext()) {
                Event event = (Event) iterator.next();
                // pendingEvents is already null, so publish delivers this event instead of queuing
                // it again.
                this.publish(event);
            }
        }

    }

}
