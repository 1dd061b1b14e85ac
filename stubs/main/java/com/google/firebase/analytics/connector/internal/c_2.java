package com.google.firebase.analytics.connector.internal;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.analytics.connector.a_2;

// Stand-in for firebase-measurement-connector's handler of the "fiam" (In-App Messaging) origin (not served):
// ties the origin's listener to the measurement that serves it
public class c_2 {

	final AppMeasurement measurement;
	final a_2.b_3 listener;

	public c_2(AppMeasurement measurement, a_2.b_3 listener) {
		this.measurement = measurement;
		this.listener = listener;
	}
}
