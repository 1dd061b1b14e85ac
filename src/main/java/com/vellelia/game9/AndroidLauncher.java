/*
 * Runs the libGDX game on Android inside a RelativeLayout that also holds an AdMob banner pinned
 * to the bottom, and handles PlatformBridge's requests on the main thread. onCreate stores the
 * activity and a main-looper Handler in PlatformBridge's static fields, so messages the game posts
 * arrive in handleMessage on the UI thread, where views may be changed. Purchase and
 * rewarded-video outcomes come back through the listener callbacks, which write Game9's static
 * fields and call its hooks. The interstitial and the rewarded video are loaded in onCreate and
 * reloaded after each one closes.
 */
package com.vellelia.game9;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import billing.BillingService;
import rewarded.RewardedVideo;

/**
 * The Android start: runs Game9 with a banner below it, acts on the messages PlatformBridge sends,
 * and logs the analytics events; sign-in and the leaderboards are LeaderboardTasks'.
 */
public class AndroidLauncher extends AndroidApplication implements Handler.Callback,
		BillingService.Listener, RewardedVideo.Listener {

	/**
	 * Log tag shared by the event, analytics and close lines below.
	 */
	private final String tag = "Game9";
	// AdMob's sample ad units, which serve test ads
	private static final String bannerUnit = "ca-app-pub-3940256099942544/6300978111";
	private static final String interstitialUnit = "ca-app-pub-3940256099942544/1033173712";

	/**
	 * Both ad fields are created in onCreate, and handleMessage uses them without null checks, so
	 * it relies on onCreate having run.
	 */
	AdView adView;
	InterstitialAd interstitialAd;
	/**
	 * Both services report back to this activity, which is passed as their listener on every call.
	 */
	private final BillingService billing = new BillingService();
	private final RewardedVideo rewardedVideo = new RewardedVideo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These static fields are set before initializeForView builds the game, and a recreated
		// activity overwrites them.
		PlatformBridge.context = this;
		// The Looper is the main one and this activity is the Callback, so posted messages run
		// handleMessage on the UI thread whatever thread sent them.
		PlatformBridge.handler = new Handler(Looper.getMainLooper(), this);
		com.onesignal.al.setNotificationOpenedHandler(new PushNotificationHandler(this));

		// True only when the app is marked debuggable; the flag is handed to Game9.
		boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		RelativeLayout layout = new RelativeLayout(this);
		// The game view is added first, so the banner added later draws above it.
		layout.addView(initializeForView(new Game9(new PlatformBridge(), new LeaderboardTasks(), debug, 0), new AndroidApplicationConfiguration()));

		// The banner stays hidden until the game asks for ads (message 1)
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(bannerUnit);
		adView.setAdListener(new AdLogListener(this));
		adView.setVisibility(View.GONE);
		// Wrap-content size with the bottom and horizontal-centre rules places the banner centred
		// along the bottom edge, over the game.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(adView, params);
		setContentView(layout);

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(interstitialUnit);
		interstitialAd.setAdListener(new AdLogListener(this) {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				// The next interstitial loads while the player is in the next level
				interstitialAd.loadAd(new AdRequest.Builder().build());
			}
		});
		interstitialAd.loadAd(new AdRequest.Builder().build());
		// This activity is the listener, so a finished load reaches onRewardedVideoLoaded and sets
		// Game9.adReady.
		rewardedVideo.load(this);
	}

	/**
	 * Message codes from PlatformBridge; codes 2, 5, 9 to 12 and 21 are never sent on Android.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// A code not listed falls out of the switch unhandled, and true is returned for every
		// message, so the Handler treats each one as consumed.
		switch (msg.what) {
		case 0:
			// banner off, on
			adView.setVisibility(View.GONE);
			break;
		case 1:
			adView.setVisibility(View.VISIBLE);
			// A fresh ad request is made each time the banner is turned on.
			adView.loadAd(new AdRequest.Builder().build());
			break;
		case 3:
			// The SDK shows the interstitial only once one has loaded
			interstitialAd.show();
			// onInterstitialShown is called right after show, whether or not an ad was ready.
			Game9.onInterstitialShown();
			break;
		case 4:
			// A rewarded video has closed: the next one loads
			Game9.clearAdBusy();
			rewardedVideo.load(this);
			break;
		case 6:
			// premium (no ads); the answer comes back to onPurchased or onPurchaseFailed
			billing.purchase(0, 0, this);
			break;
		case 17:
			// skin arg1
			billing.purchase(2, msg.arg1, this);
			break;
		case 7:
			// the video that pays for the second chance
			Game9.adReady = false;
			rewardedVideo.show(this);
			break;
		case 8:
			// The game is created: the banner follows the premium state
			Game9.refreshAds();
			// logged like the events below
		case 13:
		case 14:
		case 15:
		case 16:
		case 18:
		case 19:
		case 20:
			// For what 13, arg1 2 and no obj this logs "event 13 2"; obj is appended only when
			// present.
			Log.i(tag, "event " + msg.what + " " + msg.arg1 + (msg.obj != null ? " " + msg.obj : ""));
			break;
		}
		return true;
	}

	// Analytics events (no analytics service is built in, so they go to the log)

	void setTag(String name) {
		Log.i(tag, name);
	}

	void logWith(String name, String key, Object value) {
		Log.i(tag, name + " " + key + "=" + value);
	}

	/**
	 * keys and values are parallel, and values needs at least keys.length entries: name "x" with
	 * keys a, b and values 1, 2 logs "x a=1 b=2".
	 */
	void logArgs(String name, String[] keys, Object[] values) {
		StringBuilder event = new StringBuilder(name);
		for (int i = 0; i < keys.length; i++) {
			event.append(' ').append(keys[i]).append('=').append(values[i]);
		}
		Log.i(tag, event.toString());
	}

	void close() {
		Log.i(tag, "close " + Game9.pendingNotice);
	}

	// Billing

	@Override
	public void onPurchased(int type, int id, String orderId, String token) {
		// Both outcomes clear the busy flag after reporting, so the game leaves its waiting state
		// whether the purchase went through or failed.
		Game9.onPurchase(type, id, orderId, token);
		Game9.clearAdBusy();
	}

	@Override
	public void onPurchaseFailed(int type, int id, String error) {
		Game9.onPurchaseFailed(type, id, error);
		Game9.clearAdBusy();
	}

	// Rewarded video

	@Override
	public void onRewardedVideoLoaded() {
		// Set here on load; message 7 clears it again before showing.
		Game9.adReady = true;
	}

	@Override
	public void onRewarded() {
		Game9.onAdShowing();
	}

	@Override
	public void onRewardedVideoClosed() {
		Game9.onAdClosed();
	}
}
