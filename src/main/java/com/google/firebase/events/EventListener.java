package com.google.firebase.events;

/** Receives the events of the type it subscribed to. */
public interface EventListener<T> {
  void handle(Event<? extends T> event);
}
