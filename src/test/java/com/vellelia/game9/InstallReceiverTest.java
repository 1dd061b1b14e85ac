/*
 * Sends the Play Store's INSTALL_REFERRER broadcast through Robolectric and checks that the
 * receiver declared in the manifest stored the referrer and the dump of its extras in default
 * shared preferences, then started CampaignTrackingService with the same referrer extra.
 */
package com.vellelia.game9;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.CampaignTrackingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

	// The manifest registers InstallReceiver: the Play Store's broadcast is saved and handed to Analytics
	@Test
	public void installReferrerIsSavedAndForwarded() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=push"));
		// The broadcast is delivered on the main looper, so it is drained before anything is read.
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("utm_source=push", preferences.getString("referrer.google", null));
		// The extras are stored as one string, with each key followed by its values.
		assertEquals("KEY:referrer, VALs:utm_source=push; ", preferences.getString("intent.extra", null));
		Intent forwarded = shadowOf(app).getNextStartedService();
		assertEquals(CampaignTrackingService.class.getName(), forwarded.getComponent().getClassName());
		assertEquals("utm_source=push", forwarded.getStringExtra("referrer"));
	}
}
