package com.google.android.gms.measurement.internal;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;

// Stand-in for the measurement service (zzbw in play-services-measurement-impl, not served): one per process,
// started with the parameters of its first caller
public final class zzbw {

	private static zzbw instance;

	private final AppMeasurement measurement;

	private zzbw(zzan params) {
		measurement = new AppMeasurement(params.dataCollectionEnabled);
	}

	/**
	 * The context is ignored here, while the real service is built on it.
	 */
	public static synchronized zzbw zza(Context context, zzan params) {
		if(instance == null) {
			instance = new zzbw(params);
		}
		return instance;
	}

	// The service's AppMeasurement
	public AppMeasurement zzkm() {
		return measurement;
	}
}
