package com.google.firebase.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Describes how to make an instance: the interfaces it provides, its dependencies, when it is
 * created, and whether it is a single value or one member of a set.
 */
public final class Component<T> {
  private static final int LAZY = 0;
  private static final int ALWAYS_EAGER = 1;
  private static final int EAGER_IN_DEFAULT_APP = 2;

  private final Set<Class<? super T>> providedInterfaces;
  private final Set<Dependency> dependencies;
  private final int instantiation;
  private final boolean isValue;
  private final ComponentFactory<T> factory;

  private Component(Builder<T> builder) {
    providedInterfaces = Collections.unmodifiableSet(builder.providedInterfaces);
    dependencies = Collections.unmodifiableSet(builder.dependencies);
    instantiation = builder.instantiation;
    isValue = builder.isValue;
    factory = builder.factory;
  }

  /** A value component that provides an instance made beforehand. */
  @SafeVarargs
  public static <T> Component<T> of(
      T value, Class<T> anInterface, Class<? super T>... additionalInterfaces) {
    return builder(anInterface, additionalInterfaces).factory(container -> value).build();
  }

  @SafeVarargs
  public static <T> Builder<T> builder(
      Class<T> anInterface, Class<? super T>... additionalInterfaces) {
    return new Builder<>(anInterface, additionalInterfaces);
  }

  public Set<Class<? super T>> getProvidedInterfaces() {
    return providedInterfaces;
  }

  public Set<Dependency> getDependencies() {
    return dependencies;
  }

  public ComponentFactory<T> getFactory() {
    return factory;
  }

  public boolean isValue() {
    return isValue;
  }

  public boolean isAlwaysEager() {
    return instantiation == ALWAYS_EAGER;
  }

  public boolean isEagerInDefaultApp() {
    return instantiation == EAGER_IN_DEFAULT_APP;
  }

  @Override
  public String toString() {
    return "Component<" + providedInterfaces + ">{" + (isValue ? "value" : "set")
        + ", deps=" + dependencies + "}";
  }

  public static final class Builder<T> {
    private final Set<Class<? super T>> providedInterfaces = new HashSet<>();
    private final Set<Dependency> dependencies = new HashSet<>();
    private int instantiation = LAZY;
    private boolean isValue = true;
    private ComponentFactory<T> factory;

    @SafeVarargs
    private Builder(Class<T> anInterface, Class<? super T>... additionalInterfaces) {
      providedInterfaces.add(Preconditions.checkNotNull(anInterface, "Null interface"));
      for (Class<? super T> iface : additionalInterfaces) {
        providedInterfaces.add(Preconditions.checkNotNull(iface, "Null interface"));
      }
    }

    public Builder<T> add(Dependency dependency) {
      dependencies.add(Preconditions.checkNotNull(dependency, "Null dependency"));
      return this;
    }

    public Builder<T> alwaysEager() {
      instantiation = ALWAYS_EAGER;
      return this;
    }

    public Builder<T> eagerInDefaultApp() {
      instantiation = EAGER_IN_DEFAULT_APP;
      return this;
    }

    /** Makes the instance one member of the set provided for each of its interfaces. */
    public Builder<T> intoSet() {
      isValue = false;
      return this;
    }

    public Builder<T> factory(ComponentFactory<T> factory) {
      this.factory = Preconditions.checkNotNull(factory, "Null factory");
      return this;
    }

    public Component<T> build() {
      Preconditions.checkNotNull(factory, "Missing required property: factory.");
      return new Component<>(this);
    }
  }
}
