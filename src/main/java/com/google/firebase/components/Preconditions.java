package com.google.firebase.components;

final class Preconditions {
  private Preconditions() {}

  static <T> T checkNotNull(T reference) {
    return checkNotNull(reference, "Null reference.");
  }

  static <T> T checkNotNull(T reference, String errorMessage) {
    if (reference == null) {
      throw new NullPointerException(errorMessage);
    }
    return reference;
  }
}
