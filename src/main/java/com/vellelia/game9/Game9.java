/*
 * Root libGDX application for the game: it sets up a fixed 1200 by 1920 virtual camera plus a
 * perspective camera, derives screen scale factors, and runs the frame loop that updates and draws
 * the current screen while switching to a queued next screen. All state is static, so the rest of
 * the game reads and writes these fields and calls these methods directly. The constructor must
 * run before create, because create uses the cameras and the event sink that setup stores. Screens
 * are swapped only through setScreen, and render performs the swap. Purchases, ad timing,
 * leaderboard calls and analytics events are passed to the injected EventSink and TaskHandler.
 */
package com.vellelia.game9;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.WindowedMean;

import java.util.Locale;

public class Game9 extends ApplicationAdapter {

	/**
	 * Orthographic camera for UI drawing, fixed in create to a 1200 by 1920 virtual viewport
	 * centred on its midpoint.
	 */
	public static OrthographicCamera uiCamera;
	/**
	 * Receives analytics events, tags, ad and share requests; assigned once in setup and used by
	 * nearly every static helper below.
	 */
	private static EventSink eventSink;
	private static TaskHandler taskHandler;

	/**
	 * Seconds left in the current screen transition; render subtracts each smoothed dt and swaps
	 * screens once it is no longer above zero.
	 */
	private static float transitionTime = 0;

	/**
	 * The screen being updated and drawn; render does nothing while it is null.
	 */
	private static GameScreen currentScreen;
	/**
	 * Screen queued by setScreen; non-null only while a transition is pending.
	 */
	private static GameScreen nextScreen;
	/**
	 * A screen equal to this one is paused but not disposed when render replaces it.
	 */
	private static GameScreen baseScreen;
	public static PerspectiveCamera perspectiveCamera;
	public static SpriteBatch batch;
	public static Vector3 touchPoint;

	public static InputMultiplexer inputMultiplexer;
	public static long lastTickTime = 0;
	/**
	 * Lock object held while the input multiplexer is created in the constructor.
	 */
	final public static Object inputLock = new Object();

	public static boolean limitFrames = true;
	public static GameUtils.RunningAverage frameAverage = new GameUtils.RunningAverage();
	/**
	 * Caps frames at 30 per second, but only after frames whose update returned false while
	 * limitFrames is set.
	 */
	private static final FrameLimiter frameLimiter = new FrameLimiter(30);
	public static int launchCount = 1;

	public static int totalRam = 0;
	public static boolean lowEndGpu = false;
	public static int platform = -1;
	/**
	 * Averages the clamped frame delta over the last 20 frames, so one slow frame moves dt by at
	 * most 0.1 / 20.
	 */
	private static WindowedMean frameMean = new WindowedMean(20);

	/**
	 * Total unclamped seconds spent rendering while not paused.
	 */
	static float elapsedTime = 0;
	/**
	 * Wall-clock millis when pause began; -1 until the first pause.
	 */
	static long pauseStart = -1;

	public static volatile long lastSyncTime = 0;

	public static int startCount = 0;
	public static int completeCount = 0;
	public static int failCount = 0;
	public static int adShownCount = 0;
	public static int rewardCount = 0;
	private static int colorChangeCount = 0;

	public static volatile long cloudSyncTime = 0;

	public static volatile String pendingNotice = "";

	/**
	 * Holds -1 at start; removeAds stores 1920, and setAdsEnabled, tryShowAd and refreshAds check
	 * for that value.
	 */
	public static volatile MaskedValues.MaskedInt premiumState = new MaskedValues.MaskedInt(-1);
	public static volatile String[] prices = new String[]{"2.99USD", "1.99USD", "0.99USD", "0.99USD", "0.99USD", "0.99USD", "0.99USD", "0.99USD", "0.99USD"};
	public static volatile int[] purchaseCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static volatile int[] purchaseCountsAlt = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static volatile MaskedValues.MaskedInt premiumOffer = new MaskedValues.MaskedInt(-1);

	public static volatile boolean adBusy = false;
	public static volatile int shopOpenCount = 0;
	public static volatile int iapCompleteCount = 0;
	public static volatile int iapFailCount = 0;
	public static volatile boolean hasPendingReward = false;


	public static volatile int lastSkinIndex = -1;
	public static volatile int lastLevelIndex = -1;

	public static volatile boolean russianLocale = false;
	public static volatile boolean paused = false;
	public static volatile boolean ready = false;

	public static final String shareUrls[] = new String[]{
			"https://play.google.com/store/apps/details?id=com.example.rise.on.top&utm_source=android&utm_medium=ms&utm_campaign=share",
			"https://appstore.com/riseontop",
	};
	public static final String developerUrls[] = new String[]{
			"market://search?q=pub:Example+Studio", "itms-apps://itunes.com/apps/exampledeveloper",
	};
	public static final String siteUrls[] = new String[]{
			"https://www.studio.example/?utm_source=inapp-android&utm_medium=main-screen&utm_campaign=game9",
			"https://www.studio.example/?utm_source=inapp-ios&utm_medium=main-screen&utm_campaign=game9",
			"https://www.studio.example/?utm_source=inapp-windows&utm_medium=main-screen&utm_campaign=game9",
	};
	public static final String rateUrls[] = new String[]{
			"market://details?id=com.example.rise.on.top", "itms-apps://itunes.com/apps/riseontop"
	};
	public static final String privacyUrls[] = new String[]{
			"https://www.studio.example/privacy.php?src=game9&platform=android",
			"https://www.studio.example/privacy.php?src=game9&platform=ios",
			"https://www.studio.example/privacy.php?src=game9&platform=windows",
	};

	/**
	 * 5 / 8 is 0.625, the same ratio as the 1200 by 1920 virtual viewport, so a screen of that
	 * shape gives heightScale and widthScale of 1.
	 */
	public static float referenceAspect = 5f / 8f;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static float aspectRatio = 1;
	public static float heightScale = 1;
	public static float widthScale = 1;
	public static float scaleX = 1;
	public static float scaleY = 1;

	public static int pendingCountA = 0;
	public static int pendingCountB = 0;
	public static volatile int defaultLikeInterval = 10;
	public static volatile int premiumGiftInterval = 5;
	public static volatile int giftInterval = 10;
	public static volatile int interstitialCount = 0;
	/**
	 * System.nanoTime stamp of the last interstitial or timer reset; tryShowAd and canShowAd
	 * measure whole seconds from it.
	 */
	private static long lastAdTime = 0;
	public static volatile int crossPromoSkip = 0;
	public static volatile boolean interstitialEnabled = false;
	public static volatile boolean rewardEnabled = true;
	public static volatile boolean resetAdTimer = false;

	/**
	 * Minimum seconds between interstitials, chosen by adDelay from how many days in a row the
	 * game was played.
	 */
	public static volatile MaskedValues.MaskedInt adDelayLow = new MaskedValues.MaskedInt(95);
	public static volatile MaskedValues.MaskedInt adDelayMid = new MaskedValues.MaskedInt(90);
	public static volatile MaskedValues.MaskedInt adDelayHigh = new MaskedValues.MaskedInt(80);
	public static volatile MaskedValues.MaskedInt adSessionLimit = new MaskedValues.MaskedInt(2);

	public static volatile boolean adReady = false;
	public static volatile boolean adShowing = false;

	public static volatile int signInState = 0;

	public static long topScoreDay = 0;
	public static long topScoreWeek = 0;
	public static long topScoreAllTime = 0;

	// push_id and text_id of the notification that launched the app, -1 when none
	public static volatile int launchNotificationId = -1;
	public static volatile int launchNotificationTextId = -1;

	public static long startTime = System.currentTimeMillis();
	// Start of the first session, 0 while not measured
	public static long sessionStartMillis = 0;
	// 1 starts the intro with the logo already shown
	public static int introMode = 0;
	// Safe-area insets (notch, navigation bar) in virtual units
	public static float topInset = 0;
	public static float bottomInset = 0;
	// Size factor of the point-sprite particles, set in create
	public static float particleScale = 1;
	public static volatile boolean hasStoragePermission = false;
	// The alternative layout has no leaderboard button and puts the gift button in its slot
	public static volatile boolean altLayout = false;
	public static volatile boolean loading = true;
	// The store promo is picked at random instead of the first one
	public static volatile boolean usePromoAlt = false;

	/**
	 * Stores the sinks and platform, records whether the device language is Russian before forcing
	 * the default locale to en_US, then creates a fresh input multiplexer.
	 */
	public Game9(EventSink eventSink, TaskHandler taskHandler, boolean debug, int p) {
		setup(eventSink, taskHandler, p);

		// Set locale language;
		if (Locale.getDefault().getLanguage().equals("ru")) {
			Game9.russianLocale = true;
		} else {
			Game9.russianLocale = false;
		}
		System.out.println("Default locale:" + Locale.getDefault().toString());
		System.out.println("\nSetting default locale to US");
		Locale.setDefault(new Locale("en", "US"));
		System.out.println("New default locale:" + Locale.getDefault().toString());

		// The locale test has to come before setDefault, since afterwards the default language is
		// always English.
		synchronized (inputLock) {
			inputMultiplexer = new InputMultiplexer();
		}
		// Screens are static and outlive an instance, so any left from an earlier instance of this
		// class are disposed here.
		if (currentScreen != null) {
			currentScreen.dispose();
			currentScreen = null;
		}
		if (nextScreen != null) {
			nextScreen.dispose();
			nextScreen = null;
		}
	}

	/**
	 * Runs from the constructor, so the cameras exist before create configures them and the sinks
	 * exist before any event helper is called.
	 */
	private static void setup(EventSink eventSink, TaskHandler taskHandler, int p) {
		Game9.eventSink = eventSink;
		Game9.taskHandler = taskHandler;
		uiCamera = new OrthographicCamera();
		perspectiveCamera = new PerspectiveCamera();
		platform = p;
	}

	public static boolean isIos() {
		return platform == 1;
	}

	public static void log(String msg, Vector3 v) {
		log(msg + " x:" + v.x + ", y:" + v.y + ", z:" + v.z);
	}

	@Override
	public void create() {
		System.out.println("Game9::create begin");
		eventSink.beginSection(8);
		// Set the size to 1200 x 1920
		uiCamera.viewportWidth = 1200f;
		uiCamera.viewportHeight = 1920f;
		uiCamera.position.set(uiCamera.viewportWidth / 2f, uiCamera.viewportHeight / 2f, 0);
		uiCamera.update();

		perspectiveCamera.fieldOfView = 55f;
		perspectiveCamera.viewportWidth = 1200f;
		perspectiveCamera.viewportHeight = 1920f;
		perspectiveCamera.near = 0.1f;
		perspectiveCamera.far = 2000f;
		perspectiveCamera.position.set(0, 0, 0);
		perspectiveCamera.lookAt(0, 0, 1f);
		perspectiveCamera.up.x = 0;
		perspectiveCamera.up.y = 1;
		perspectiveCamera.up.z = 0;
		perspectiveCamera.update();
		// Memory size is read on every platform except 1, the one isIos reports.
		if (platform != 1) {
			totalRam = GameUtils.getMemoryMb();
			log("readTotalRam() =" + totalRam);
		}

		try {
			log("Screen width = " + Gdx.app.getGraphics().getWidth() + "  height = "
					+ Gdx.app.getGraphics().getHeight());
			screenWidth = Gdx.app.getGraphics().getWidth();
			screenHeight = Gdx.app.getGraphics().getHeight();
			// Width and height are swapped when the surface is wider than tall, so the values used
			// below always describe portrait. A 1920 x 1080 surface becomes 1080 x 1920, giving
			// aspectRatio 0.5625, scaleX 0.9 and scaleY 1.0.
			if (screenWidth > screenHeight) {
				int tmp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tmp;
			}
			aspectRatio = (float)screenWidth / (float)screenHeight;
			scaleX = (float) screenWidth / 1200f;
			scaleY = (float) screenHeight / 1920f;
			particleScale = scaleX;
			String renderer = Gdx.gl.glGetString(GL20.GL_RENDERER);
			String vendor = Gdx.gl.glGetString(GL20.GL_VENDOR);
			lowEndGpu = false;
			// lowEndGpu is set only when the renderer or vendor string contains one of two fixed
			// substrings; null strings leave it false.
			if (renderer != null && vendor != null) {
				if (renderer.toUpperCase().contains("GC1000") || vendor.toUpperCase().contains("VIVANTE")) {
					lowEndGpu = true;
				}
			}
		} catch (Exception e) {
			log("GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS = FAILED");
		}

		// A batch left from an earlier create is disposed before a new one is made, so the GL
		// resources are not held twice.
		if (batch != null) {
			batch.dispose();
			batch = null;
		}

		batch = new SpriteBatch();

		touchPoint = new Vector3();

		// Settings and localized strings are initialised before the intro screen is built, and
		// that screen becomes current without a transition.
		Settings.init();
		LocalizedStrings.loadStrings();
		currentScreen = new IntroScreen();
		System.out.println("Game9::create end");
	}

	public static void loadGame() {
		Settings.load(null);
		GameAssets.load();
	}

	@Override
	public void dispose() {

		// Settings are saved on exit only if a level was completed or failed during this run.
		if (completeCount != 0 || failCount != 0) {
			Settings.save();
		}

		log("Game9.dispose()");
		System.out.println("Game#9: Game9.dispose() by system");
		if (currentScreen != null) {
			currentScreen.dispose();
		}
		if (nextScreen != null) {
			nextScreen.dispose();
		}
		// Both references are cleared so that a later render or setScreen does not use disposed
		// screens.
		currentScreen = nextScreen = null;

		GameUtils.noOp();
		GameAssets.releaseAll();
		if (batch != null) {
			batch.dispose();
			batch = null;
		}
	}

	/**
	 * Unlike create, this does not swap width and height. heightScale widens the vertical field to
	 * match the screen: at 1080 x 2160 the aspect is 0.5, heightScale is 0.625 / 0.5 = 1.25 and
	 * the perspective viewport height becomes 2400.
	 */
	@Override
	public void resize(int width, int height) {
		log("Screen width = " + Gdx.app.getGraphics().getWidth() + "  height = "
				+ Gdx.app.getGraphics().getHeight());
		screenWidth = Gdx.app.getGraphics().getWidth();
		screenHeight = Gdx.app.getGraphics().getHeight();
		aspectRatio = (float)screenWidth / (float)screenHeight;
		heightScale = referenceAspect / aspectRatio;
		widthScale = aspectRatio / referenceAspect;
		scaleX = (float) screenWidth / 1200f;
		scaleY = (float) screenHeight / 1920f;

		perspectiveCamera.fieldOfView = 55f;
		perspectiveCamera.viewportWidth = 1200f;
		perspectiveCamera.viewportHeight = heightScale * 1920f;
		perspectiveCamera.near = 0.1f;
		perspectiveCamera.far = 2000f;
		perspectiveCamera.position.set(0, 0, 0);
		perspectiveCamera.lookAt(0, 0, 1f);
		perspectiveCamera.up.x = 0;
		perspectiveCamera.up.y = 1;
		perspectiveCamera.up.z = 0;
		perspectiveCamera.update();
	}

	/**
	 * Milliseconds slept by the frame limiter, converted by throttle and added to the next frame's
	 * delta so that time spent sleeping is not lost.
	 */
	private static float pendingDelta = 0;

	@Override
	public void render() {
		if (!paused && currentScreen != null) {
			// The raw delta plus any carried limiter time feeds elapsedTime, but the delta used
			// for updates is clamped to 0.1 s and then averaged. A 0.5 s hitch therefore enters
			// the window as 0.1.
			final float actualDelta = Gdx.graphics.getDeltaTime() + pendingDelta;
			elapsedTime += actualDelta;
			pendingDelta = 0;
			float dt = actualDelta > 0.1f ? 0.1f : actualDelta;
			frameMean.addValue(dt);

			dt = frameMean.getMean();

			// When no screen is queued, the current screen updates and draws normally. Only a
			// frame whose update returns false may be throttled.
			if (nextScreen == null) {
				if (!currentScreen.update(dt) && limitFrames) {
					pendingDelta = frameLimiter.throttle();
				}
				// This is checked again because update may have called setScreen.
				if (nextScreen == null) {
					currentScreen.draw(dt, true);
				} else {
					// A positive delay draws the outgoing screen first, with the new one over it;
					// a zero delay draws only the new screen on this frame.
					if (transitionTime > 0) {
						currentScreen.draw(dt, true);
						nextScreen.draw(dt, false);
					} else {
						nextScreen.draw(dt, true);
					}
				}

			} else {

				// While the transition runs, the incoming screen is also updated so that it can
				// animate before it takes over.
				if (transitionTime > 0) {
					transitionTime -= dt;
					currentScreen.draw(dt, true);
					nextScreen.update(dt);
					nextScreen.draw(dt, false);
				} else {
					// When time is up, the outgoing screen is paused and disposed unless it is
					// baseScreen, and the queued screen becomes current and gets its first full
					// update and draw this frame.
					currentScreen.pause();
					if (currentScreen != baseScreen) {
						currentScreen.dispose();
						currentScreen = null;
					}
					currentScreen = nextScreen;
					nextScreen = null;
					currentScreen.update(dt);
					currentScreen.draw(dt, true);
				}
			}
		}
	}

	@Override
	public void pause() {
		System.out.println("Game9.pause() - set game paused. Game9=" + this);
		// The flag makes a repeated pause call a no-op. Continuous rendering stops so that no
		// frames are drawn while paused.
		if (!paused) {
			paused = true;
			pauseStart = System.currentTimeMillis();
			GameAssets.pauseMusic();
			if (currentScreen != null) {
				currentScreen.pause();
			}
			Gdx.graphics.setContinuousRendering(false);
			// Settings are saved on pause from every screen except the intro screen and
			// GameScreen2.
			if (currentScreen instanceof IntroScreen || currentScreen instanceof GameScreen2) {
				// Don't save settings while on the game or intro screen
			} else {
				// Save all settings and records
				System.out.println("Save game on pause");
				Settings.save();
				System.out.println("Game9.pause() - end");
			}
		}
	}

	@Override
	public void resume() {
		System.out.println("Game9.resume() - set game resume. Game9=" + this);
		if (paused) {
			paused = false;
			// The sleep length is logged only if a pause time was recorded.
			if (pauseStart > 0) {
				logSleep(System.currentTimeMillis() - pauseStart);
			}
			if (currentScreen != null) {
				currentScreen.resume();
			}
			Gdx.graphics.setContinuousRendering(true);
			GameAssets.resumeMusic();
		}
	}
	private static void logSleep(float ms) {
		log("sleeping "+ms*0.001f+" sec");
	}
	/**
	 * With no current screen, the new one is installed at once and the frame average is cleared so
	 * that smoothing restarts. Otherwise the screen is queued, and render switches to it after
	 * delay seconds. A second call before the swap replaces the queued screen without disposing
	 * it.
	 */
	public static void setScreen(GameScreen screen, float delay) {
		if (currentScreen != null) {
			transitionTime = delay;
			nextScreen = screen;
		} else {
			currentScreen = screen;
			transitionTime = 0;
			frameMean.clear();
		}
	}

	public void showScreen() {
		try {
			// Exceptions from show are swallowed, so a failure here never reaches the caller.
			currentScreen.show();
		} catch (Exception e) {
		}
	}

	public static boolean useAltLayout() {
		return altLayout;
	}

	/**
	 * force marks the settings changed, so save() writes them even when nothing else did.
	 */
	public static void saveSettings(boolean force) {
		if (force) {
			Settings.dirty = true;
		}
		Settings.save();
	}

	public static void signIn() {
		// Sign-in is not asked again while signInState is 1 or 2.
		if (signInState != 1 && signInState != 2) {
			taskHandler.signIn();
		}
	}

	public static boolean isSignedIn() {
		return taskHandler.isSignedIn();
	}

	public static void showLeaderboard(int leaderboard) {
		taskHandler.showLeaderboard(leaderboard);
	}

	public static void submitScore(int leaderboard, long score) {
		taskHandler.submitScore(leaderboard, score);
	}

	/**
	 * Requests three top scores by their fixed board ids, one call each.
	 */
	public static void loadTopScores() {
		taskHandler.loadTopScore(256);
		taskHandler.loadTopScore(257);
		taskHandler.loadTopScore(258);
	}

	/**
	 * The score used is the larger of the current and best scores. The first top score (day, week, all time)
	 * above that score wins, in that order, giving worldRecordFlags of 1, 2 or 8. If none is
	 * above the score, the first nonzero one in the same order decides. With no top score at all,
	 * worldRecordFlags is 0.
	 */
	public static void onStatsUpdated() {
		long score = Settings.score.getValue();
		long best = Settings.bestScore.getValue();
		if(score <= best) {
			score = best;
		}
		// Example: with a score of 500, a day top of 300 and a week top of 800, the day test fails
		// and the week test passes, so the flags become 2.
		if(topScoreDay > score) {
			Settings.worldRecordFlags = 1;
		} else if( topScoreWeek > score) {
			Settings.worldRecordFlags = 2;
		} else if( topScoreAllTime > score) {
			Settings.worldRecordFlags = 8;
		} else {
			// no top score is above the score
			if(topScoreDay > 0) {
				Settings.worldRecordFlags = 1;
			} else if(topScoreWeek > 0) {
				Settings.worldRecordFlags = 2;
			} else if(topScoreAllTime > 0 ) {
				Settings.worldRecordFlags = 8;
			} else {
				Settings.worldRecordFlags = 0;
			}
		}
	}

	/**
	 * adBusy blocks a second purchase or ad flow until clearAdBusy runs. The id sent with the
	 * start event is 1 when premiumOffer holds 1920 and 0 otherwise.
	 */
	public static void purchaseNoAds() {
		if (!Game9.adBusy) {
			Game9.adBusy = true;
			onIapStart("no_ads", Game9.premiumOffer.getValue() == 1920 ? 1 : 0);
			Game9.eventSink.beginSection(6);
			Game9.shopOpenCount++;
		}
	}

	public static void clearAdBusy() {
		Game9.adBusy = false;
	}

	public static void refreshAds() {
		// A premiumState value of 1920 is the state in which ads stay disabled.
		if (Game9.premiumState.getValue() == 1920) {
			Game9.setAdsEnabled(false);
		} else {
			Game9.setAdsEnabled(true);
		}
	}

	public static void purchaseSkin(int skinId) {
		if (!Game9.adBusy) {
			Game9.adBusy = true;
			onIapStart("skin", skinId);
			eventSink.logEvent(17, skinId, null);
			Game9.shopOpenCount++;
		}
	}

	/**
	 * The screen is notified only on the first change to 1920, so repeated calls do nothing.
	 */
	public static void removeAds() {
		if (Game9.premiumState.getValue() != 1920) {
			Game9.premiumState.setValue(1920);
			if (Game9.currentScreen != null) {
				currentScreen.onPremiumPurchased();
			}
		}
	}

	/**
	 * Types 0 and 1 remove ads. Type 2 sets bit sku in skinBits, so sku 3 sets value 8; sku must
	 * stay within 0..31 because int shift counts wrap.
	 */
	public static void onPurchase(int type, int sku, String orderId, String token) {
		if (type == 0 || type == 1) {
			removeAds();
			Game9.setAdsEnabled(false);
		} else if (type == 2) {
			Settings.skinBits.orBits(1 << sku);
		}
		onIapComplete();
		log("--------------------------  REAL BUY  ----------------------------");
		log("buy premium type[" + type + "] id[" + sku + "]");
		log("------------------------------------------------------------------");
		iapCompleteCount++;
	}

	public static void onPurchaseFailed(int type, int sku, String error) {
		onIapFailed();
		// A failure is counted only while a flow marked busy is open.
		if (adBusy) {
			iapFailCount++;
		}
	}

	public static void onAdOpened() {
		if (!adBusy) {
			adBusy = true;
		}
		eventSink.beginSection(7);
	}

	/**
	 * why must be non-null. Starts caused by next, second chance or restart are counted but not
	 * logged. The frame average and color-change count are reset so that the fail and complete
	 * events report this run only.
	 */
	public static void trackEvent(String why) {
		if (!why.equals("next") && !why.equals("second chance") && !why.equals("restart")) {
			eventSink.logWith("start", "param", why);
		}
		startCount++;
		Settings.actionCount++;
		Settings.cloudPending = true;
		Settings.dirty = true;
		frameAverage.reset();
		colorChangeCount = 0;
	}

	public static void onLevelFail(int progress, int disk) {
		// The stage is 0-based, so one is added for display.
		log("event fail. lvl : " + (Settings.stage.getValue() + 1));
		eventSink.logArgs("fail", new String[]{"win_streak", "lost_streak", "win_lost", "progress", "disk", "fps", "newcolor"},
				new Object[]{
				Settings.winStreak.getValue(),
				Settings.loseStreak.getValue(),
				Settings.winLoseFactor.getValue(),
				progress,
				disk,
				frameAverage.getAverage()
				, colorChangeCount});
		failCount++;
	}

	public static void onLevelComplete() {
		log("event complete. lvl : " + (Settings.stage.getValue() + 1));
		Settings.cloudPending = true;
		Settings.dirty = true;

		eventSink.logArgs("complete", new String[]{"win_streak", "lost_streak", "win_lost", "fps", "newcolor"},
				new Object[]{
				Settings.winStreak.getValue(),
				Settings.loseStreak.getValue(),
				Settings.winLoseFactor.getValue(),
				frameAverage.getAverage(),
				colorChangeCount
		});
		// The stage is incremented before saving and before event 20, so both the save and the
		// event see the new stage. The score is submitted only when it beats the stored day best,
		// and it is narrowed to int first.
		Settings.stage.increment();
		Settings.save();
		eventSink.logEvent(20, Settings.stage.getValue(), null);
		if (Settings.bestScoreDay.getValue() < Settings.score.getValue()) {
			submitScore(0, (int) Settings.score.getValue());
		}
		completeCount++;
	}

	public static void onSecondChanceShown() {
		eventSink.setTag("second_chance");
	}

	public static void onShare() {
		eventSink.setTag("share");
	}

	public static void onRate() {
		eventSink.setTag("rate");
	}

	public static void onGoogleLogin() {
		eventSink.setTag("google_login");
	}

	public static void onMoreGames(int where) {
		eventSink.logWith("more_games", "place",where);
	}

	public static void onVisitSite(int where) {
		eventSink.logWith("visit_site","place_id",where);
	}

	public static void onVisitPrivacy() {
		eventSink.setTag("visit_privacy");
	}

	public static void onNoAdsClick() {
		eventSink.setTag("no_ads");
	}

	public static void onAbout() {
		eventSink.setTag("about");
	}

	public static void onNewColor() {
		colorChangeCount++;
	}

	public static void onDontLike() {
		eventSink.setTag("dont_like");
	}

	public static void onLike() {
		eventSink.setTag("like");
	}

	public static void onRecordsUnsigned() {
		eventSink.setTag("records_unsigned");
	}

	public static void onRecordsSigned() {
		eventSink.setTag("records_signed");
	}

	public static void onIapStart(String what, int id) {
		eventSink.logArgs("iap:start", new String[]{"what", "id"}, new Object[]{what, id});
	}

	public static void onIapComplete() {
		eventSink.setTag("iap:complete");
	}

	public static void onIapFailed() {
		eventSink.setTag("iap:failed");
	}

	public static void reportDaysCount(int dayNum) {
		eventSink.setTag("day_"+dayNum);
		eventSink.logEvent(18, dayNum, null);
	}

	public static void reportDaysInRow(int dayNum) {
		eventSink.setTag("days.row_"+dayNum);
		eventSink.logEvent(19, dayNum, null);
	}

	public static void onLoad(boolean cloudNull, boolean fileNull, boolean backup, int length) {
		eventSink.logArgs("load", new String[]{"cloud.null", "file.null", "length", "backup"},
				new Object[]{
				cloudNull,
				fileNull,
				length,
				backup});
	}

	public static void onPush(int id, int textId) {
		eventSink.logArgs("push", new String[]{"id", "text_id"}, new Object[]{id, textId});
	}

	public static void onErrorShader(String name, String log) {
		eventSink.logArgs("error_shader", new String[]{"name", "log"}, new Object[]{name, log});
	}

	public static void reportDifficultyReset(String where) {
		eventSink.logArgs("reset_speed", new String[]{"where", "win_streak", "lost_streak", "win_lost"},
				new Object[]{
				where,
				Settings.winStreak.getValue(),
				Settings.loseStreak.getValue(),
				Settings.winLoseFactor.getValue()});
	}

	public static void onSkinSelect() {
		eventSink.setTag("skin_select");
	}

	public static void onSkinReady(int skin) {
		eventSink.logWith("skin_ready","id" , skin);
	}

	public static void logEvent(String keys[], Object values[]) {
		eventSink.logArgs("debug", keys, values);
	}

	public static void closeNotice() {
		// Nothing is closed while pendingNotice is null or at most one character long.
		if (pendingNotice == null || pendingNotice.length() <= 1)
			return;
		eventSink.close();
	}

	public static void onCrossPromoScreen(String url) {
		eventSink.beginSection(15);
		eventSink.logWith("cross_promo_screen", "url",url);
	}

	public static void onNewGameScreen(String url) {
		eventSink.beginSection(13);
		eventSink.logWith("new_game_screen", "url",url);
	}

	/**
	 * Platform 0 opens the link through the event sink; every other platform uses libGDX's net
	 * module.
	 */
	public static void onCrossPromoButton(String url) {
		eventSink.logEvent(16, 0, url);
		if (platform == 0) {
			eventSink.openUri(url);
		} else
			Gdx.net.openURI(url);
		eventSink.logWith("cross_promo_button","url", url);
	}

	public static void onNewGameButton(String url) {
		eventSink.beginSection(14);
		if (platform == 0) {
			eventSink.openUri(url);
		} else
			Gdx.net.openURI(url);
		eventSink.logWith("new_game_button","url", url);
	}

	/**
	 * siteUrls and privacyUrls each have three entries, indexed directly by platform.
	 */
	public static void openWebsite(int where) {
		onVisitSite(where);
		Gdx.net.openURI(siteUrls[platform]);
	}

	public static void openPrivacy() {
		onVisitPrivacy();
		Gdx.net.openURI(privacyUrls[platform]);
	}

	/**
	 * Platform 1 opens the second developer link through libGDX; every other platform opens the
	 * first one through the event sink.
	 */
	public static void openMoreGames(int where) {
		onMoreGames(where);
		if (platform != 1)
			eventSink.openUri(developerUrls[0]);
		else
			Gdx.net.openURI(developerUrls[1]);
	}

	/**
	 * Only platform 0 opens a store link. Platform 1 logs event 21 instead, and other platforms
	 * only record the tag.
	 */
	public static void openRate() {
		onRate();
		if (platform == 0)
			Gdx.net.openURI(rateUrls[platform]);
		else if (platform == 1) {
			eventSink.logEvent(21, 0, null);
		}
	}

	public static void share(String text) {
		onShare();

		String url = shareUrls[platform];
		String tag1 = "";
		String tag2 = "#games ";
		String tag3 = "";
		String tag4 = "#examplestudio ";
		if (platform == 0) {
			tag1 = "#androidgames ";
			tag3 = "#android ";
		} else if (platform == 1) {
			tag1 = "#iosgames ";
			tag3 = "#ios ";
		}

		String msg = "";
		int len = 0;
		String[] tags = { tag1, tag2, tag3, tag4 };
		// The budget starts from the text, the URL, one separator, and one space reserved per tag.
		// Example for platform 0: text 40 and URL 70 give 115; the first tag (14 chars) fits since
		// 25 > 14, giving 130; the second (7) fits since 10 > 7, giving 138; the last two (9 and
		// 15) do not fit.
		len += text.length() + url.length() + 1 + (tags.length * 1);
		// Append only the hashtags that still fit into 140 characters
		for (String tag : tags) {
			if (140 - len > tag.length()) {
				msg += tag;
				len += tag.length() + 1;
			}
		}
		String captions[] = { "Select app to share the game", "Где Вы хотите рассказать об игре" };
		String caption = captions[0];
		// A Settings.mui of 0 picks the first caption; any other value picks the second.
		if (Settings.mui == 0) {
			caption = captions[0];
		} else {
			caption = captions[1];
		}
		eventSink.share(caption, null, text, url, msg);
	}

	/**
	 * Once premiumState is 1920, the request is ignored and ads are always disabled.
	 */
	public static void setAdsEnabled(boolean state) {
		if (Game9.premiumState.getValue() != 1920) {
			eventSink.setEnabled(state);
		} else {
			eventSink.setEnabled(false);
		}
	}

	public static void resetInterstitialTimer() {
		log("AdsInterstitialResetTimer");
		lastAdTime = System.nanoTime();
	}

	public static void onInterstitialShown() {
		adShownCount++;
		crossPromoSkip--;
		log("AdsInterstitialWasShown. crossPromoShowSkip=" + crossPromoSkip);
		resetInterstitialTimer();
	}

	/**
	 * Fewer than 2 days in a row uses adDelayLow, exactly 2 uses adDelayMid, and 3 or more uses
	 * adDelayHigh. With the initial 90 s for 2 days, an ad is allowed at 91 elapsed seconds but
	 * not at 90, since the test is strictly greater.
	 */
	private static int adDelay() {
		if (Settings.daysInRow.getValue() < 2) {
			return adDelayLow.getValue();
		} else if (Settings.daysInRow.getValue() < 3) {
			return adDelayMid.getValue();
		}
		return adDelayHigh.getValue();
	}

	/**
	 * Elapsed time is truncated to whole seconds before the comparison.
	 */
	public static void tryShowAd() {
		if (Game9.premiumState.getValue() != 1920) {
			long difSec = (System.nanoTime() - lastAdTime) / 1000000000;
			if (difSec > adDelay()) {
				eventSink.showInterstitial();
			}
		}
	}

	/**
	 * Same timing test as tryShowAd, but the premium state is not checked.
	 */
	public static boolean canShowAd() {
		long difSec = (System.nanoTime() - lastAdTime) / 1000000000;
		return (difSec > adDelay());
	}

	/**
	 * Counts the reward ad, restarts the interstitial timer only if resetAdTimer is set, and lets
	 * the current screen grant its second chance.
	 */
	public static void onAdShowing() {
		adShowing = true;
		rewardCount++;
		if(resetAdTimer) {
			resetInterstitialTimer();
		}
		if (currentScreen != null) {
			currentScreen.onSecondChance();
		}
	}

	public static boolean isAdReady() {
		return adReady;
	}

	public static void onAdClosed() {
		adShowing = false;
		eventSink.end();
	}

	public static void log(String msg) {
		// Logging is disabled
	}

	/**
	 * Sleeps away whatever is left of a fixed per-frame budget measured from the end of the
	 * previous throttle call. A target of zero or less turns it off.
	 */
	public static class FrameLimiter {

		private long frameTime;
		private long lastFrameStart;
		private int targetFps;

		public FrameLimiter(int fps) {
			this.targetFps = fps;
			this.lastFrameStart = System.currentTimeMillis();
		}

		/**
		 * At 30 fps the budget is 1000 / 30 = 33 ms; after a 20 ms frame it sleeps 13 ms and
		 * returns 13 scaled by 0.0001. The start time is reset after sleeping, so the next budget
		 * counts from here. An interrupt ends the sleep early without any error.
		 */
		public float throttle() {

			float ms = 0;
			if (targetFps > 0) {
				frameTime = System.currentTimeMillis() - lastFrameStart;
				final long leftTime = 1000 / targetFps - frameTime;
				if (leftTime > 0) {
					ms = ((float) leftTime) * 0.0001f;
					try {
						Thread.sleep(leftTime);
					} catch (InterruptedException e) {
					}
				}
				lastFrameStart = System.currentTimeMillis();
			}
			return ms;
		}
	}
}
