package com.google.android.gms.common.internal;

// Stand-in for play-services-basement's Preconditions (not in the 8.4.0 basement in use)
public final class Preconditions {

	private Preconditions() {
	}

	// Fails on null, else hands the reference back
	public static <T> T checkNotNull(T reference) {
		if(reference == null) {
			throw new NullPointerException("null reference");
		}
		return reference;
	}
}
