package com.google.firebase.components;

import java.util.List;

/** Contributes components to a {@link ComponentContainer}. */
public interface ComponentRegistrar {
  List<Component<?>> getComponents();
}
