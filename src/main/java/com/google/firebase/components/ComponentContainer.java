/*
 * Builds a dependency-injection container from each registrar's components plus any extra ones,
 * with the event bus added first as a value component that provides EventBus, Subscriber and
 * Publisher. Each component gets a Lazy that, when asked, calls its factory with a
 * RestrictedComponentContainer bound to that component, so no instance is made at construction.
 * Value components are indexed one provider per provided interface, while all other components are
 * grouped per interface into one set provider. The constructor validates the graph and every
 * required dependency before returning, and eagerInitialize later creates eager components and
 * releases the events the bus queued.
 */
package com.google.firebase.components;

import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Manages components and their dependencies and exposes the {@link EventBus} as a component.
 */
public class ComponentContainer extends ComponentAccessor {
  /**
   * Handed out by getSetProvider for interfaces that no set component provides, so callers get an
   * empty set instead of null.
   */
  private static final Provider<Set<Object>> EMPTY_SET_PROVIDER = EmptySetFactory.create();
  /**
   * Holds every component, the event bus included; a value is the deferred factory call for its
   * key.
   */
  private final Map<Component<?>, Lazy<?>> componentProviders = new HashMap<>();
  private final Map<Class<?>, Lazy<?>> providersByInterface = new HashMap<>();
  private final Map<Class<?>, Lazy<Set<?>>> setProvidersByInterface = new HashMap<>();
  private final EventBus eventBus;

  public ComponentContainer(
      Executor defaultEventExecutor,
      Iterable<ComponentRegistrar> registrars,
      Component<?>... additionalComponents) {
    eventBus = new EventBus(defaultEventExecutor);
    List<Component<?>> components = new ArrayList<>();

    // The event bus goes in as an already-built instance, so other components can declare
    // Subscriber or Publisher dependencies.
    components.add(Component.of(eventBus, EventBus.class, Subscriber.class, Publisher.class));

    for (ComponentRegistrar registrar : registrars) {
      components.addAll(registrar.getComponents());
    }

    // Null entries in the varargs are dropped rather than rejected.
    for (Component<?> component : additionalComponents) {
      if (component != null) {
        components.add(component);
      }
    }

    // Runs before any Lazy is made; a failure throws out of the constructor.
    DependencyValidator.validate(components);

    // Each factory sees a RestrictedComponentContainer tied to its own component, with this
    // container behind it.
    for (final Component<?> component : components) {
      componentProviders.put(
          component,
          new Lazy<>(
              () -> component.getFactory().create(new RestrictedComponentContainer(component, this))));
    }
    // Order matters: the single-provider index is filled and checked by validateDependencies
    // before set providers are built.
    indexImmediateProviders();
    indexSetProviders();
  }

  /* Index the component providers by their provided interface */
  private void indexImmediateProviders() {
    for (Map.Entry<Component<?>, Lazy<?>> entry : componentProviders.entrySet()) {
      Component<?> component = entry.getKey();
      if (!component.isValue()) {
        continue;
      }
      Lazy<?> provider = entry.getValue();
      for (Class<?> intf : component.getProvidedInterfaces()) {
        providersByInterface.put(intf, provider);
      }
    }
    validateDependencies();
  }

  /* Index the set component providers by their set interfaces */
  private void indexSetProviders() {
    // Groups providers per interface first, so each interface ends up with one Lazy set covering
    // all its contributors.
    Map<Class<?>, Set<Lazy<?>>> intermediarySetProviders = new HashMap<>();
    for (Map.Entry<Component<?>, Lazy<?>> entry : componentProviders.entrySet()) {
      Component<?> component = entry.getKey();
      if (component.isValue()) {
        continue;
      }
      Lazy<?> provider = entry.getValue();
      for (Class<?> intf : component.getProvidedInterfaces()) {
        if (!intermediarySetProviders.containsKey(intf)) {
          intermediarySetProviders.put(intf, new HashSet<Lazy<?>>());
        }
        Set<Lazy<?>> providers = intermediarySetProviders.get(intf);
        providers.add(provider);
      }
    }
    for (Map.Entry<Class<?>, Set<Lazy<?>>> entry : intermediarySetProviders.entrySet()) {
      Set<Lazy<?>> value = entry.getValue();
      // The set is built on first get by calling get on each contributor, then wrapped as
      // unmodifiable; equal instances collapse in the HashSet.
      setProvidersByInterface.put(
          entry.getKey(),
          new Lazy<Set<?>>(
              () -> {
                Set<Object> set = new HashSet<>();
                for (Lazy<?> provider : value) {
                  set.add(provider.get());
                }
                return Collections.unmodifiableSet(set);
              }));
    }
  }

  private void validateDependencies() {
    for (Component<?> component : componentProviders.keySet()) {
      for (Dependency dependency : component.getDependencies()) {
        // Only required dependencies are checked, and only against value providers; e.g. a
        // component requiring X, where X is offered only by non-value components, throws
        // DependencyException naming the component and X.
        if (dependency.isRequired() && !providersByInterface.containsKey(dependency.getInterface())) {
          throw new DependencyException(
              String.format(
                  "Unsatisfied dependency for component %s: %s", component, dependency.getInterface()));
        }
      }
    }
  }

  public void eagerInitialize(boolean isDefaultApp) {
    for (Map.Entry<Component<?>, Lazy<?>> entry : componentProviders.entrySet()) {
      // Example: a component that is eager only in the default app is skipped when isDefaultApp is
      // false, while an always-eager one is created either way.
      if (!entry.getKey().isAlwaysEager() && !(entry.getKey().isEagerInDefaultApp() && isDefaultApp)) {
        continue;
      }
      entry.getValue().get();
    }
    // Draining comes after eager creation, so events published while those components were built
    // are delivered now, to subscriptions made meanwhile.
    eventBus.drainPendingEvents();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Provider<T> getProvider(Class<T> anInterface) {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    // Yields null when no value component provides the interface.
    return (Provider<T>) providersByInterface.get(anInterface);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Provider<Set<T>> getSetProvider(Class<T> anInterface) {
    Lazy<Set<?>> provider = setProvidersByInterface.get(anInterface);
    if (provider != null) {
      return (Provider) provider;
    }

    return (Provider) EMPTY_SET_PROVIDER;
  }
}
