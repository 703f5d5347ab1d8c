package com.google.firebase.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rejects a list of components whose dependencies form a cycle. */
final class DependencyValidator {
  private DependencyValidator() {}

  static void validate(List<Component<?>> components) {
    Map<Class<?>, List<Component<?>>> providers = new HashMap<>();
    for (Component<?> component : components) {
      for (Class<?> intf : component.getProvidedInterfaces()) {
        if (!providers.containsKey(intf)) {
          providers.put(intf, new ArrayList<Component<?>>());
        }
        providers.get(intf).add(component);
      }
    }
    // FALSE while a component is on the current path, TRUE once all it reaches is checked.
    Map<Component<?>, Boolean> visited = new HashMap<>();
    for (Component<?> component : components) {
      visit(component, providers, visited);
    }
  }

  private static void visit(
      Component<?> component,
      Map<Class<?>, List<Component<?>>> providers,
      Map<Component<?>, Boolean> visited) {
    Boolean state = visited.get(component);
    if (Boolean.TRUE.equals(state)) {
      return;
    }
    if (state != null) {
      throw new DependencyException("Dependency cycle detected: " + component);
    }
    visited.put(component, Boolean.FALSE);
    for (Dependency dependency : component.getDependencies()) {
      // A dependency nobody provides is reported by the container, not here.
      List<Component<?>> dependencies = providers.get(dependency.getInterface());
      if (dependencies != null) {
        for (Component<?> next : dependencies) {
          visit(next, providers, visited);
        }
      }
    }
    visited.put(component, Boolean.TRUE);
  }
}
