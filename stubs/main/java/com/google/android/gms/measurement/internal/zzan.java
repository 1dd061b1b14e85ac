package com.google.android.gms.measurement.internal;

import android.os.Bundle;

// Stand-in for the measurement service's start parameters (zzan in play-services-measurement-impl, not served):
// read from the bundle the Firebase connector builds
public final class zzan {

	final boolean dataCollectionEnabled;

	private zzan(boolean dataCollectionEnabled) {
		this.dataCollectionEnabled = dataCollectionEnabled;
	}

	// Collection is on unless the bundle says otherwise
	public static zzan zzc(Bundle bundle) {
		return new zzan(bundle.getBoolean("dataCollectionDefaultEnabled", true));
	}
}
