package com.google.android.gms.measurement;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for play-services-measurement's AppMeasurement (not served in a form that matches the Firebase
// connector): records what the connector gives it instead of sending it to Google
public class AppMeasurement {

	// Logged events in order, each as { origin, name, params }
	public final List<Object[]> events = new ArrayList<>();
	// User properties by name, each as { origin, value }
	public final Map<String, Object[]> userProperties = new HashMap<>();
	public boolean dataCollectionEnabled;

	public AppMeasurement(boolean dataCollectionEnabled) {
		this.dataCollectionEnabled = dataCollectionEnabled;
	}

	// Turns data collection on or off
	public void zzd(boolean enabled) {
		dataCollectionEnabled = enabled;
	}

	public void logEventInternal(String origin, String name, Bundle params) {
		events.add(new Object[] {origin, name, params});
	}

	public void setUserPropertyInternal(String origin, String name, Object value) {
		userProperties.put(name, new Object[] {origin, value});
	}
}
