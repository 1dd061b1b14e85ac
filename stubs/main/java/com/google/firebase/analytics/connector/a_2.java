package com.google.firebase.analytics.connector;

import android.os.Bundle;

// Stand-in for firebase-measurement-connector's AnalyticsConnector (not served): what the Firebase SDKs log
// through, by origin
public interface a_2 {

	// Logs an event
	void a(String origin, String name, Bundle params);

	// Registers the origin's listener; null when it is not taken
	a_3 a(String origin, b_3 listener);

	// Sets a user property
	void a(String origin, String name, Object value);

	// Handle of a registered listener
	interface a_3 {
	}

	// Listener of an origin; the measurement service calls it, not the connector
	interface b_3 {
	}
}
