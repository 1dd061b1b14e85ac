package desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.vellelia.game9.EventSink;
import com.vellelia.game9.Game9;
import com.vellelia.game9.LeaderboardTasks;

import java.util.Arrays;

import billing.BillingService;
import rewarded.RewardedVideo;

/**
 * Stands in for the phone: a 600 x 960 desktop window that runs the real Game9 as the Android
 * platform (0). The phone's services are plain stand-ins: links, share text and analytics events
 * are printed, the rewarded video reports watched, billing answers unpaid, and sign-in and the
 * leaderboard go to the Play Games stand-in through LeaderboardTasks. Answers reach the game on
 * its own thread, as the phone's Handler would post them.
 */
public class DesktopLauncher implements EventSink, BillingService.Listener, RewardedVideo.Listener {

	private final BillingService billing = new BillingService();
	private final RewardedVideo rewardedVideo = new RewardedVideo();

	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Game9");
		config.setWindowedMode(600, 960);
		// The game's shaders are GLSL ES 1.0, which desktop GL reads best as GLSL 1.20
		ShaderProgram.prependVertexCode = "#version 120\n";
		ShaderProgram.prependFragmentCode = "#version 120\n";
		new Lwjgl3Application(new Game9(new DesktopLauncher(), new LeaderboardTasks(), false, 0), config);
	}

	private void print(String line) {
		System.out.println("[phone] " + line);
	}

	// EventSink: what PlatformBridge hands to the phone

	@Override
	public void showInterstitial() {
		print("interstitial");
		Gdx.app.postRunnable(Game9::onInterstitialShown);
	}

	@Override
	public void beginSection(int code) {
		logEvent(code, 0, null);
	}

	@Override
	public void logEvent(int code, int arg, Object obj) {
		print("message " + code + " " + arg + (obj != null ? " " + obj : ""));
		if (code == 6 || code == 17) {
			billing.purchase(code == 6 ? 0 : 2, arg, this);
		} else if (code == 7) {
			Game9.adReady = false;
			rewardedVideo.show(this);
		} else if (code == 8) {
			rewardedVideo.load(this);
			Gdx.app.postRunnable(Game9::refreshAds);
		}
	}

	@Override
	public void setEnabled(Boolean enabled) {
		print("banner " + (enabled ? "on" : "off"));
	}

	@Override
	public void openUri(String url) {
		print("open " + url);
	}

	@Override
	public void logWith(String name, String key, Object value) {
		print(name + " " + key + "=" + value);
	}

	@Override
	public void share(String title, String caption, String text, String url, String tags) {
		print("share '" + title + "': " + (caption != null && caption.length() > 0 ? caption + " - " : "")
				+ text + " " + url + " " + tags);
	}

	@Override
	public void logArgs(String name, String[] keys, Object[] values) {
		print(name + " " + Arrays.toString(keys) + " " + Arrays.toString(values));
	}

	@Override
	public void end() {
		Gdx.app.postRunnable(Game9::clearAdBusy);
		rewardedVideo.load(this);
	}

	@Override
	public void setTag(String name) {
		print(name);
	}

	@Override
	public void close() {
		print("close " + Game9.pendingNotice);
	}

	// Billing and the rewarded video

	@Override
	public void onPurchased(int type, int id, String orderId, String token) {
		Gdx.app.postRunnable(() -> {
			Game9.onPurchase(type, id, orderId, token);
			Game9.clearAdBusy();
		});
	}

	@Override
	public void onPurchaseFailed(int type, int id, String error) {
		print("purchase " + type + " " + id + " " + error);
		Gdx.app.postRunnable(() -> {
			Game9.onPurchaseFailed(type, id, error);
			Game9.clearAdBusy();
		});
	}

	@Override
	public void onRewardedVideoLoaded() {
		Game9.adReady = true;
	}

	@Override
	public void onRewarded() {
		print("rewarded video watched");
		Gdx.app.postRunnable(Game9::onAdShowing);
	}

	@Override
	public void onRewardedVideoClosed() {
		Gdx.app.postRunnable(Game9::onAdClosed);
	}
}
