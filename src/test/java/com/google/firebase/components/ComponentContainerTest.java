/*
 * Tests ComponentContainer built with an executor and no registrars. Construction rejects a
 * missing required dependency and a dependency cycle with DependencyException. Factories run
 * lazily, at most once per component, and a factory that asks for a type it never declared is
 * refused. Components added with intoSet() are gathered into one set. Events published before
 * eagerInitialize(true) are held, then handed to the executor for delivery.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class ComponentContainerTest {
  interface Clock {}

  interface Plugin {}

  /**
   * Takes the Clock in its constructor so a test can check which Clock instance the container
   * injected.
   */
  static class Service {
    final Clock clock;

    Service(Clock clock) {
      this.clock = clock;
    }
  }

  /**
   * Runs each task at once on the calling thread, so nothing is ever queued.
   */
  private static final Executor DIRECT = Runnable::run;

  /**
   * Only the listed components are registered, since the registrar list is empty.
   */
  private static ComponentContainer container(Component<?>... components) {
    return new ComponentContainer(DIRECT, Collections.<ComponentRegistrar>emptyList(), components);
  }

  /**
   * The fail() AssertionError is not a DependencyException, so it escapes the catch; a container
   * that builds without error fails the test.
   */
  private static void assertRejected(String messagePart, Component<?>... components) {
    try {
      container(components);
      fail("expected DependencyException");
    } catch (DependencyException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
    }
  }

  @Test
  public void dependenciesAreValidatedAndResolvedLazily() {
    // Service requires Clock, and no Clock is registered, so building the container alone must
    // fail before any factory runs.
    Component<Service> service =
        Component.builder(Service.class)
            .add(Dependency.required(Clock.class))
            .factory(c -> new Service(c.getProvider(Clock.class).get()))
            .build();
    assertRejected("Unsatisfied dependency", service);

    // This Clock requires Service while Service requires Clock, closing the cycle Service → Clock
    // → Service.
    Component<Clock> a = Component.builder(Clock.class)
        .add(Dependency.required(Service.class)).factory(c -> new Clock() {}).build();
    assertRejected("cycle", service, a);

    Clock clock = new Clock() {};
    // A one-element array, so the lambda can increment a captured variable that must stay
    // effectively final.
    int[] created = {0};
    Component<Service> counted =
        Component.builder(Service.class)
            .add(Dependency.required(Clock.class))
            .factory(c -> { created[0]++; return new Service(c.getProvider(Clock.class).get()); })
            .build();
    Component<Plugin> nosy = Component.builder(Plugin.class)
        .factory(c -> { c.getProvider(Clock.class); return new Plugin() {}; }).build();
    ComponentContainer container = container(Component.of(clock, Clock.class), counted, nosy);
    // No factory has run after construction.
    assertEquals(0, created[0]);
    Service made = container.getProvider(Service.class).get();
    assertSame(clock, made.clock);
    // The second get returns the same instance, and the counter below stays at 1.
    assertSame(made, container.getProvider(Service.class).get());
    assertEquals(1, created[0]);
    // The refusal surfaces only when Plugin is requested, because only then does its factory run.
    try {
      container.getProvider(Plugin.class).get();
      fail("an undeclared dependency must be refused");
    } catch (DependencyException expected) {
    }
  }

  @Test
  public void setComponentsFormOneSet() {
    Plugin p1 = new Plugin() {};
    Plugin p2 = new Plugin() {};
    ComponentContainer container = container(
        Component.builder(Plugin.class).intoSet().factory(c -> p1).build(),
        Component.builder(Plugin.class).intoSet().factory(c -> p2).build());
    // Both intoSet() values land in one set for the type.
    assertEquals(new HashSet<>(Arrays.asList(p1, p2)), container.getSetProvider(Plugin.class).get());
    // For a type registered only through intoSet(), the plain provider is null.
    assertNull(container.getProvider(Plugin.class));
    // A type with no set components yields an empty set, not null.
    assertTrue(container.getSetProvider(Clock.class).get().isEmpty());
  }

  @Test
  public void eventsReachSubscribersOnceDrained() {
    // This executor only queues tasks, so the test decides when delivery runs.
    List<Runnable> queued = new ArrayList<>();
    ComponentContainer container =
        new ComponentContainer(queued::add, Collections.<ComponentRegistrar>emptyList());
    List<Object> received = new ArrayList<>();
    // This subscriber listens only for String events.
    container.getProvider(Subscriber.class).get()
        .subscribe(String.class, event -> received.add(event.getPayload()));
    Publisher publisher = container.getProvider(Publisher.class).get();
    publisher.publish(new Event<>(String.class, "early"));
    publisher.publish(new Event<>(Integer.class, 1));
    // Before eagerInitialize, no publish reaches the executor, so both events are held.
    assertTrue(queued.isEmpty());

    // Releases the held events. The test expects two tasks, one per String event; the Integer
    // event, which has no subscriber, adds none.
    container.eagerInitialize(true);
    publisher.publish(new Event<>(String.class, "late"));
    assertEquals(2, queued.size());
    // Nothing is delivered until the queued tasks run.
    assertTrue(received.isEmpty());
    for (Runnable r : queued) {
      r.run();
    }
    // Delivery keeps publish order: early, then late.
    assertEquals(Arrays.asList("early", "late"), received);
  }
}
