/*
 * Publish/subscribe bus keyed by exact event type, each listener stored with the executor it runs
 * on. Until drainPendingEvents first runs, publish only queues events; the drain sets the queue to
 * null, which switches publish to direct dispatch, then replays the queued events in order.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventListener;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Event bus provided as the {@link Subscriber} and {@link Publisher} component.
 *
 * <p>Events published before {@link #drainPendingEvents()} is called are queued; afterwards they are
 * dispatched to the subscribers of their type on each subscriber's executor.
 */
class EventBus implements Subscriber, Publisher {
  /**
   * Subscribing the same listener again for a type replaces its executor.
   */
  private final Map<Class<?>, ConcurrentHashMap<EventListener<Object>, Executor>> subscribersByType = new HashMap<>();
  /**
   * Null once drained; that null is what makes publish dispatch instead of queue.
   */
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
  private final Executor executor;

  EventBus(Executor executor) {
    this.executor = executor;
  }

  /**
   * Returns the concurrent map's live entry set, so publish can iterate it outside the lock while
   * subscribe adds entries.
   */
  private synchronized Set<Map.Entry<EventListener<Object>, Executor>> getSubscribers(Event<?> event) {
    ConcurrentHashMap<EventListener<Object>, Executor> subscribers = subscribersByType.get(event.getType());
    if (subscribers == null) { return Collections.emptySet(); }
    return subscribers.entrySet();
  }

  void drainPendingEvents() {
    Queue<Event<?>> pendingEventsCopy = null;
    // The swap happens under the lock, so a second drain finds null and returns early.
    synchronized (this) {
      if (this.pendingEvents != null) {
        pendingEventsCopy = this.pendingEvents;
        this.pendingEvents = null;
      }
    }

    if (pendingEventsCopy == null) { return; }
    // pendingEvents is now null, so each publish call dispatches rather than re-queuing.
    for (Event<?> event : pendingEventsCopy) { publish(event); }
  }

  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);

    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    for (Map.Entry<EventListener<Object>, Executor> entry : getSubscribers(event)) {
      // Each listener runs on its own executor; the publishing thread does not wait for handlers.
      entry.getValue().execute(() -> entry.getKey().handle(event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, EventListener<? super T> listener) {
    // Falls back to the executor given at construction.
    subscribe(type, executor, listener);
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type,
      Executor executor,
      EventListener<? super T> listener) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(listener);
    Preconditions.checkNotNull(executor);
    if (!subscribersByType.containsKey(type)) {
      subscribersByType.put(type, new ConcurrentHashMap<EventListener<Object>, Executor>());
    }
    ConcurrentHashMap<EventListener<Object>, Executor> listeners = subscribersByType.get(type);
    // unchecked cast to EventListener<Object>
    listeners.put((EventListener<Object>) listener, executor);
  }
}
