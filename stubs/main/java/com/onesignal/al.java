package com.onesignal;

import org.json.JSONObject;

/**
 * Stands in for the OneSignal SDK's entry class, "al" in the build the game was written against
 * (the SDK itself needs support libraries and a Firebase Messaging that can't be had here). No
 * push reaches this machine: it keeps the handler the launcher registers and hands it the result
 * when a notification with the given data is opened.
 */
public class al {

	/** The handler of opened notifications. */
	public interface j {
		void a(ad result);
	}

	private static j openedHandler;

	public static void setNotificationOpenedHandler(j handler) {
		openedHandler = handler;
	}

	public static void notificationOpened(JSONObject additionalData) {
		ad result = new ad();
		result.a = new ad.Notification();
		result.a.d = new ad.Payload();
		result.a.d.f = additionalData;
		result.b = new ac();
		result.b.a = ac.a_2.Opened;
		openedHandler.a(result);
	}
}
