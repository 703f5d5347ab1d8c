package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Runs its provider once, on the first get, and keeps the result; safe across threads. */
class Lazy<T> implements Provider<T> {
  private static final Object UNINITIALIZED = new Object();

  private volatile Object instance = UNINITIALIZED;
  private Provider<T> provider;

  Lazy(Provider<T> provider) {
    this.provider = provider;
  }

  @Override
  @SuppressWarnings("unchecked")
  public T get() {
    Object result = instance;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          result = provider.get();
          instance = result;
          // The provider is not needed again.
          provider = null;
        }
      }
    }
    return (T) result;
  }
}
