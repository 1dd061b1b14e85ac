package com.google.android.gms.common.util;

// Stand-in for play-services-basement's VisibleForTesting (not in the 8.4.0 basement in use): marks members open for tests
public @interface VisibleForTesting {
}
