package com.google.firebase.events;

/** Sends an event to the subscribers of its type. */
public interface Publisher {
  void publish(Event<?> event);
}
