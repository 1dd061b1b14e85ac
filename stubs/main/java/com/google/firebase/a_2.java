package com.google.firebase;

// Stand-in for firebase-common's DataCollectionDefaultChange: the payload of the event sent when an app's data
// collection default changes
public class a_2 {

	// The new default
	public final boolean a;

	public a_2(boolean enabled) {
		this.a = enabled;
	}
}
