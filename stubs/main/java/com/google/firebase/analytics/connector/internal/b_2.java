package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

// Stand-in for firebase-measurement-connector's checks (not served): which origins may log, and which event,
// parameter and user property names they may use
public final class b_2 {

	// The Firebase SDKs that log through the connector: Cloud Messaging, In-App Messaging, Dynamic Links, Crash
	private static final List<String> ORIGINS = Arrays.asList("fcm", "fiam", "fdl", "crash");
	// Names kept for measurement itself
	private static final String[] RESERVED_PREFIXES = {"_", "firebase_", "google_"};

	private b_2() {
	}

	public static boolean a(String origin) {
		return ORIGINS.contains(origin);
	}

	// The event name and all its parameter names are free to use
	public static boolean a(String name, Bundle params) {
		if(!usable(name, 40)) {
			return false;
		}
		for(String key : params.keySet()) {
			if(!usable(key, 40)) {
				return false;
			}
		}
		return true;
	}

	// The origin uses no name that another origin owns
	public static boolean a(String origin, String name, Bundle params) {
		if(!owned(origin, name)) {
			return false;
		}
		for(String key : params.keySet()) {
			if(!owned(origin, key)) {
				return false;
			}
		}
		return true;
	}

	// The user property name is free to use and not another origin's
	public static boolean a(String origin, String name) {
		return usable(name, 24) && owned(origin, name);
	}

	private static boolean usable(String name, int maxLength) {
		if(name == null || name.isEmpty() || name.length() > maxLength) {
			return false;
		}
		for(String prefix : RESERVED_PREFIXES) {
			if(name.startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}

	// Names under an origin's prefix ("fiam_...") belong to that origin
	private static boolean owned(String origin, String name) {
		for(String other : ORIGINS) {
			if(!other.equals(origin) && name.startsWith(other + "_")) {
				return false;
			}
		}
		return true;
	}
}
