package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Collections;
import java.util.Set;

final class EmptySetFactory {
  private EmptySetFactory() {}

  static Provider<Set<Object>> create() {
    return Collections::emptySet;
  }
}
