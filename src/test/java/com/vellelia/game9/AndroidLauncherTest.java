/*
 * Runs the real Android launcher under Robolectric, with a graphics shadow standing in for the
 * libGDX surface, and drives the game's static Game9 calls against it. Platform work that the
 * launcher posts to the main looper only runs when idle() drains it, so each such call is followed
 * by idle() before anything is asserted. Results are read back from the launcher's views, its
 * started intents, Game9's static fields and the "Game9" log tag. Game9 state is static and
 * outlives a test, so counters are compared against the value read at the start of that test.
 */
package com.vellelia.game9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.badlogic.gdx.Gdx;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import gl.ShadowAndroidGraphics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class AndroidLauncherTest {

	private AndroidLauncher launcher;

	@Before
	public void start() {
		// Set before the activity is built, so every test starts from the same premium value; the
		// ad tests expect the banner to be visible with it.
		Game9.premiumState.setValue(-1);
		launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
	}

	private static void idle() {
		// Robolectric's main looper is paused, so runnables posted to it wait here until drained.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean logged(String event) {
		// The messages must match exactly; a message that only contains the event does not count.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game9")) {
			if (item.msg.equals(event)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void launcherStartsTheGame() {
		// The launcher itself is the libGDX application, and its listener is the game.
		assertSame(launcher, Gdx.app);
		assertTrue(launcher.getApplicationListener() instanceof Game9);
		assertEquals(0, Game9.platform);
		System.out.println("AndroidLauncher is up: Gdx.app = " + Gdx.app.getClass().getSimpleName()
				+ ", listener = " + launcher.getApplicationListener().getClass().getSimpleName() + ", platform " + Game9.platform);
	}

	// Codes 6 and 17 end unpaid, ads stay on; a paying store's answer (the test's own call) turns them off
	@Test
	public void purchasesEndUnpaidAndPremiumTurnsAdsOff() {
		Game9.refreshAds();
		idle();
		assertEquals(View.VISIBLE, launcher.adView.getVisibility());
		// This is the baseline for the counter, which is static and may already have been raised
		// by an earlier test.
		int failures = Game9.iapFailCount;
		Game9.purchaseNoAds();
		idle();
		Game9.purchaseSkin(3);
		idle();
		// Both purchases must have failed, one failure each.
		assertEquals(failures + 2, Game9.iapFailCount);
		assertFalse(Game9.adBusy);
		// Bit 3 of skinBits must still be clear, so skin 3 was not granted.
		assertEquals(0, Settings.skinBits.andBits(1 << 3));
		assertTrue(logged("iap:failed"));
		assertEquals(View.VISIBLE, launcher.adView.getVisibility());

		launcher.onPurchased(0, 0, "order", "token");
		idle();
		// The banner only changes on a fresh refresh after the purchase, so refreshAds runs again
		// before the check.
		Game9.refreshAds();
		idle();
		assertEquals(View.GONE, launcher.adView.getVisibility());
	}

	// Code 7 plays the video, which revives the current screen; code 4 then readies the next one
	@Test
	public void rewardedVideoGivesTheSecondChance() {
		final boolean[] revived = {false};
		// This screen only records whether onSecondChance is called; its other methods do nothing.
		Game9.setScreen(new GameScreen() {
			public boolean update(float delta) { return false; }
			public void draw(float delta, boolean forced) {}
			public void pause() {}
			public void resume() {}
			public void dispose() {}
			@Override
			public void onSecondChance() { revived[0] = true; }
		}, 0);
		assertTrue(Game9.isAdReady());
		Game9.onAdOpened();
		idle();
		assertTrue(revived[0]);
		assertFalse(Game9.adBusy);
		assertFalse(Game9.adShowing);
		// After the video the ad is ready again and neither the busy flag nor the showing flag is
		// left set.
		assertTrue(Game9.isAdReady());
	}

	// Code 3 shows the interstitial, and the next one waits out the delay
	@Test
	public void interstitialResetsTheAdTimer() {
		int shown = Game9.adShownCount;
		Game9.tryShowAd();
		idle();
		assertEquals(shown + 1, Game9.adShownCount);
		// Straight after a show the timer blocks the next interstitial.
		assertFalse(Game9.canShowAd());
	}

	// setTag and the day-count message (18) reach the launcher's log
	@Test
	public void analyticsEventsReachTheLog() {
		Game9.reportDaysCount(5);
		idle();
		assertTrue(logged("day_5"));
		// The single call produces two log lines: the tag "day_5" and the raw "event 18 5".
		assertTrue(logged("event 18 5"));
	}

	// Sign-in, a submitted score, and the records of the day, week and all time read back
	@Test
	public void submittedScoreComesBackAsWorldRecord() {
		// These calls are checked with no idle(), so their results are already in place when each
		// call returns.
		Game9.signIn();
		assertTrue(Game9.isSignedIn());
		Game9.submitScore(0, 700);
		Game9.loadTopScores();
		assertEquals(700, Game9.topScoreDay);
		assertEquals(700, Game9.topScoreAllTime);
		assertEquals(1, Settings.worldRecordFlags);
	}

	@Test
	public void openedPushReachesTheGame() throws Exception {
		// The ids arrive as JSON strings and are read back as int fields.
		com.onesignal.al.notificationOpened(new JSONObject().put("push_id", "50").put("text_id", "3"));
		assertEquals(50, Game9.launchNotificationId);
		assertEquals(3, Game9.launchNotificationTextId);
	}

	// PlatformBridge opens the share chooser and links itself
	@Test
	public void shareAndLinkOpenTheirIntents() {
		Game9.share("I passed level 7");
		// Share goes through a chooser, and the actual send intent is nested in its EXTRA_INTENT.
		Intent chooser = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The text starts with the message, a space and then the first share URL.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I passed level 7 " + Game9.shareUrls[0]));

		Game9.openMoreGames(0);
		Intent view = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Game9.developerUrls[0], view.getDataString());
		assertTrue(logged("more_games place=0"));
	}
}
