/*
 * Logs each Google Mobile Ads lifecycle callback at debug level under one tag, turning
 * load-failure codes into short readable text; it does not show or reload ads itself.
 */
package com.vellelia.game9;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class AdLogListener extends AdListener {	
	private Context context;
	
	/**
	 * All callbacks share this log tag, so filtering by it shows the whole ad sequence.
	 */
	private final String tag = "Game9";

	public AdLogListener(Context context) {
		super();
		this.context = context;
	}
	
    @Override
    public void onAdLoaded() {
        Log.d(tag, "onAdLoaded()");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        String message = "";

        // Codes other than these four keep the initial message, so the log line carries only the
        // prefix.
        switch (errorCode) {
        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
            message = "Internal error";
            break;
        case AdRequest.ERROR_CODE_INVALID_REQUEST:
            message = "Invalid request";
            break;
        case AdRequest.ERROR_CODE_NETWORK_ERROR:
            message = "Network Error";
            break;
        case AdRequest.ERROR_CODE_NO_FILL:
            message = "No fill";
            break;
        }
        Log.d(tag, "onAdFailedToLoad() : " + message);
    }

    @Override
    public void onAdOpened() {
        Log.d(tag, "onAdOpened()");
    }

    @Override
    public void onAdClosed() {
        Log.d(tag, "onAdClosed()");
    }

    @Override
    public void onAdLeftApplication() {
        Log.d(tag, "onAdLeftApplication()");
    }
}
