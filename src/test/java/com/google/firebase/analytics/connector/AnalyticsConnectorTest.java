/*
 * Robolectric tests that drive the analytics connector and check what reaches the shared
 * AppMeasurement. setUp builds the connector for the default FirebaseApp with an anonymous
 * subscriber that records each handler by event type. It then clears the measurement's recorded
 * events and user properties, so each test counts from zero. The tests check which event and
 * user-property calls are recorded, that listener registration returns a handle only on the first
 * call for fiam and crash, and that delivering a data-collection event to the recorded handler
 * switches measurement collection on.
 */
package com.google.firebase.analytics.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.internal.zzbw;
import com.google.firebase.FirebaseApp;
import com.google.firebase.a.d_2;
import com.google.firebase.analytics.connector.internal.c_2;
import com.google.firebase.analytics.connector.internal.e;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The connector and the measurement are one per process, so every test meets the same pair
@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorTest {

	// Handlers the connector subscribed, by event type
	private static final Map<Class<?>, com.google.firebase.a.b_2<?>> subscribed = new HashMap<>();
	/**
	 * Both overloads store the handler under its type, and the second ignores the executor. A
	 * later subscription for the same type replaces the earlier one, and since the map is static,
	 * entries outlive each test.
	 */
	private static final d_2 subscriber = new d_2() {
		@Override
		public <T> void a(Class<T> type, com.google.firebase.a.b_2<? super T> handler) {
			subscribed.put(type, handler);
		}

		@Override
		public <T> void a(Class<T> type, Executor executor, com.google.firebase.a.b_2<? super T> handler) {
			subscribed.put(type, handler);
		}
	};

	private a_2 connector;
	private AppMeasurement measurement;

	@Before
	public void setUp() {
		// The default app, with data collection off by default
		connector = b_2.a(new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, false), RuntimeEnvironment.getApplication(), subscriber);
		measurement = zzbw.zza(RuntimeEnvironment.getApplication(), null).zzkm();
		measurement.events.clear();
		measurement.userProperties.clear();
	}

	@Test
	public void logsValidEventsAndUserPropertiesAndDropsInvalidOnes() {
		Bundle params = new Bundle();
		params.putString("campaign", "spring");
		// Of these six calls, only the first two must be recorded. The other four differ from them
		// by origin, by a leading underscore, by event name, or by a google_ parameter.
		connector.a("fcm", "notification_open", params);
		// A null bundle must reach the measurement as an empty one.
		connector.a("fdl", "link_open", (Bundle) null);
		connector.a("ads", "notification_open", params);
		connector.a("fcm", "_open", params);
		connector.a("fcm", "fiam_impression", params);
		Bundle reserved = new Bundle();
		reserved.putString("google_id", "1");
		connector.a("fcm", "notification_open", reserved);

		assertEquals(2, measurement.events.size());
		assertArrayEquals(new Object[] {"fcm", "notification_open", params}, measurement.events.get(0));
		assertEquals("link_open", measurement.events.get(1)[1]);
		assertTrue(((Bundle) measurement.events.get(1)[2]).isEmpty());

		// Only favourite_level must be kept. Both the firebase_ name and the 27-character name
		// from the crash origin must be dropped.
		connector.a("fcm", "favourite_level", "7");
		connector.a("fcm", "firebase_level", "7");
		connector.a("crash", "a_name_over_the_limit_of_24", "7");
		assertEquals(1, measurement.userProperties.size());
		// A stored property maps its name to its origin and value.
		assertArrayEquals(new Object[] {"fcm", "7"}, measurement.userProperties.get("favourite_level"));
	}

	@Test
	public void registersFiamAndCrashListenersOncePerOrigin() {
		a_2.b_3 listener = new a_2.b_3() {};
		// The first registration for an origin returns a handle and a repeat returns null, while
		// fcm and ads never get one.
		assertNotNull(connector.a("fiam", listener));
		assertNull(connector.a("fiam", listener));
		assertNotNull(connector.a("crash", listener));
		assertNull(connector.a("crash", listener));
		assertNull(connector.a("fcm", listener));
		assertNull(connector.a("ads", listener));

		// Reads the connector's map field directly, which must hold exactly one handler for each
		// registered origin.
		Map<String, Object> handlers = ((b_2) connector).a;
		assertTrue(handlers.get("fiam") instanceof c_2);
		assertTrue(handlers.get("crash") instanceof e);
		assertEquals(2, handlers.size());
	}

	@Test
	public void forwardsDataCollectionChangesToMeasurement() {
		assertFalse(measurement.dataCollectionEnabled);
		// Takes the handler that the connector passed to subscriber during setUp.
		com.google.firebase.a.b_2 handler = subscribed.get(com.google.firebase.a_2.class);
		// Delivering an event whose payload is built with true must turn dataCollectionEnabled on.
		handler.a(new com.google.firebase.a.a_2<>(com.google.firebase.a_2.class, new com.google.firebase.a_2(true)));
		assertTrue(measurement.dataCollectionEnabled);
	}
}
