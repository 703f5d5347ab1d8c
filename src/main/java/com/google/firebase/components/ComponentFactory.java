package com.google.firebase.components;

/** Creates a component's instance from the dependencies the container gives it. */
public interface ComponentFactory<T> {
  T create(ComponentAccessor container);
}
