package com.onesignal;

/**
 * Stands in for OneSignal's action on a notification, "ac" in the build the game was written
 * against; a is its type.
 */
public class ac {
	public a_2 a;

	public enum a_2 {
		Opened
	}
}
