package com.google.firebase.components;

/** Thrown for a missing, undeclared or cyclic dependency. */
public class DependencyException extends RuntimeException {
  public DependencyException(String msg) {
    super(msg);
  }
}
