package com.onesignal;

import org.json.JSONObject;

/**
 * Stands in for OneSignal's result of an opened notification, "ad" in the build the game was
 * written against: the notification (a) and the action taken on it (b).
 */
public class ad {
	public Notification a;
	public ac b;

	/** The notification; d is its payload. */
	public static class Notification {
		public Payload d;
	}

	/** The payload; f is the additional data sent with the push. */
	public static class Payload {
		public JSONObject f;
	}
}
