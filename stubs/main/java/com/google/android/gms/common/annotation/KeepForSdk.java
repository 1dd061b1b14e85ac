package com.google.android.gms.common.annotation;

// Stand-in for play-services-basement's KeepForSdk (not in the 8.4.0 basement in use): marks members the Firebase SDKs call
public @interface KeepForSdk {
}
