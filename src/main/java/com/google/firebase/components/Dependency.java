package com.google.firebase.components;

/** An interface a component needs; a required one must be provided by a value component. */
public final class Dependency {
  private final Class<?> anInterface;
  private final boolean required;

  private Dependency(Class<?> anInterface, boolean required) {
    this.anInterface = Preconditions.checkNotNull(anInterface, "Null dependency interface.");
    this.required = required;
  }

  public static Dependency required(Class<?> anInterface) {
    return new Dependency(anInterface, true);
  }

  public static Dependency optional(Class<?> anInterface) {
    return new Dependency(anInterface, false);
  }

  public Class<?> getInterface() {
    return anInterface;
  }

  public boolean isRequired() {
    return required;
  }

  @Override
  public String toString() {
    return (required ? "required " : "optional ") + anInterface.getName();
  }
}
