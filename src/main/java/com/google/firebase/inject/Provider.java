package com.google.firebase.inject;

/** Supplies an instance of {@code T}, possibly created on the first call. */
public interface Provider<T> {
  T get();
}
