package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Set;

/** Gives the providers of the components that provide an interface. */
public abstract class ComponentAccessor {
  public abstract <T> Provider<T> getProvider(Class<T> anInterface);

  public abstract <T> Provider<Set<T>> getSetProvider(Class<T> anInterface);
}
