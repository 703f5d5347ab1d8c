package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.HashSet;
import java.util.Set;

/** The view a component's factory gets: only the interfaces the component declared. */
final class RestrictedComponentContainer extends ComponentAccessor {
  private final Component<?> component;
  private final Set<Class<?>> allowedInterfaces = new HashSet<>();
  private final ComponentAccessor delegate;

  RestrictedComponentContainer(Component<?> component, ComponentAccessor delegate) {
    this.component = component;
    this.delegate = delegate;
    for (Dependency dependency : component.getDependencies()) {
      allowedInterfaces.add(dependency.getInterface());
    }
  }

  @Override
  public <T> Provider<T> getProvider(Class<T> anInterface) {
    checkDeclared(anInterface);
    return delegate.getProvider(anInterface);
  }

  @Override
  public <T> Provider<Set<T>> getSetProvider(Class<T> anInterface) {
    checkDeclared(anInterface);
    return delegate.getSetProvider(anInterface);
  }

  private void checkDeclared(Class<?> anInterface) {
    if (!allowedInterfaces.contains(anInterface)) {
      throw new DependencyException(
          String.format(
              "Attempting to request an undeclared dependency %s from component %s.",
              anInterface, component));
    }
  }
}
