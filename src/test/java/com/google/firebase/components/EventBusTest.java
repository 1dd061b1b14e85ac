/*
 * Checks, through one shared log list, the order in which the bus under test runs executors and
 * handlers. Each executor notes its own name and then runs its task, and each handler notes its
 * name and the value b() gives for its event. The tests build a fresh bus over a "default"
 * executor, subscribe handlers by type, post events, call the no-argument a() between steps and
 * compare the whole log at the end.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.a.a_2;
import com.google.firebase.a.b_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class EventBusTest {

	private final List<String> log = new ArrayList<>();

	// An executor that notes its name, then runs the task
	private Executor executor(String name) {
		return task -> {
			log.add(name);
			task.run();
		};
	}

	private b_2<Object> handler(String name) {
		// The entry is "name:value", for example "text:early", so one list records both which
		// handler ran and what it received.
		return event -> log.add(name + ":" + event.b());
	}

	@Test
	public void holdsEventsUntilFirstFlushThenDeliversByTypeOnEachExecutor() {
		o bus = new o(executor("default"));
		bus.a(String.class, handler("text"));
		bus.a(Integer.class, executor("own"), handler("number"));
		bus.a(new a_2<>(String.class, "early"));
		bus.a(new a_2<>(Double.class, 1.5));
		// Nothing is logged before the first no-argument a(), so both posted events must still be
		// held at this point.
		assertEquals(0, log.size());

		bus.a();
		// Only the String event appears, run on "default"; the Double event has no subscriber and
		// leaves no entry at all.
		assertEquals(Arrays.asList("default", "text:early"), log);

		bus.a(new a_2<>(Integer.class, 7));
		bus.a();
		assertEquals(Arrays.asList("default", "text:early", "own", "number:7"), log);
	}

	@Test
	public void handlerSubscribedTwiceRunsOnceOnItsLastExecutor() {
		o bus = new o(executor("default"));
		b_2<Object> handler = handler("text");
		bus.a(String.class, handler);
		bus.a(String.class, executor("own"), handler);
		bus.a();
		bus.a(new a_2<>(String.class, "late"));
		// A single executor and handler pair is expected, so the second subscription replaced the
		// first one, and an event posted after a() is delivered straight away.
		assertEquals(Arrays.asList("own", "text:late"), log);
	}
}
