package com.google.firebase;

// Stand-in for firebase-common's FirebaseApp (the served one names isDefaultApp() otherwise): an app's name and
// its data collection default
public class FirebaseApp {

	public static final String DEFAULT_APP_NAME = "[DEFAULT]";

	private final String name;
	private final boolean dataCollectionDefaultEnabled;

	public FirebaseApp(String name, boolean dataCollectionDefaultEnabled) {
		this.name = name;
		this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
	}

	// True for the default app
	public boolean d() {
		return DEFAULT_APP_NAME.equals(name);
	}

	/**
	 * This value is fixed here; the real FirebaseApp can change it through
	 * setDataCollectionDefaultEnabled.
	 */
	public boolean isDataCollectionDefaultEnabled() {
		return dataCollectionDefaultEnabled;
	}
}
