package com.google.firebase.events;

import java.util.concurrent.Executor;

/** Registers listeners for an event type, run on a given executor or on the default one. */
public interface Subscriber {
  <T> void subscribe(Class<T> type, EventListener<? super T> listener);

  <T> void subscribe(Class<T> type, Executor executor, EventListener<? super T> listener);
}
