/*
 * Handles a OneSignal notification callback by reading two custom keys from the notification's
 * JSON data and storing their integer values in static fields of Game9.
 */
package com.vellelia.game9;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import org.json.JSONObject;

public class PushNotificationHandler extends ContextWrapper implements com.onesignal.al.j {
	
	PushNotificationHandler(Context base) {
		super(base);
	}
	
	/**
	 * Copies "push_id" and "text_id" from the notification data into Game9.launchNotificationId and
	 * Game9.launchNotificationTextId. Missing keys leave those unchanged.
	 */
	@Override
	public void a(com.onesignal.ad result) {
		
		com.onesignal.ac.a_2 actionType = result.b.a;
		JSONObject data = result.a.d.f;
		String customKey;
		
		if (data != null) {
			customKey = data.optString("push_id", null);
			if (customKey != null) {
				Log.i("OneSignalExample", "customkey (push_id) set with value: " + customKey);
				// A value that is not a decimal integer makes Integer.parseInt throw
				// NumberFormatException, which is not caught here, and text_id is then not read.
				Game9.launchNotificationId = Integer.parseInt(customKey); 
			}
			
			customKey = data.optString("text_id", null);
			if (customKey != null) {
				Log.i("OneSignalExample", "customkey (text_id) set with value: " + customKey);
				Game9.launchNotificationTextId = Integer.parseInt(customKey); 
			}
		}
	}	 

}
