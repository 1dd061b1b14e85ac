/*
 * Tests Game9's logic with no device. One dynamic proxy stands in for both platform interfaces and
 * records each call's method name and argument array in calls. count() then reads how many times a
 * platform method was reached. Each start() sets the default locale and builds a new Game9 over a
 * fresh proxy, so later static calls land in this test's list.
 */
package com.vellelia.game9;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.audio.Sound;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Game9Test {
	private final List<Object[]> calls = new ArrayList<>();

	private void start(Locale locale) {
		Locale.setDefault(locale);
		Object platform = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{EventSink.class, TaskHandler.class},
				(proxy, method, args) -> {
					calls.add(new Object[]{method.getName(), args});
					// Boolean methods answer false; everything else answers null.
					return method.getReturnType() == boolean.class ? false : null;
				});
		new Game9((EventSink) platform, (TaskHandler) platform, false, 0);
	}

	private int count(String name) {
		int n = 0;
		for (Object[] call : calls) {
			if (call[0].equals(name)) n++;
		}
		return n;
	}

	@Before
	public void setUp() {
		start(Locale.US);
	}

	@Test
	public void deviceLocalePicksTheStringsRow() {
		start(new Locale("ru", "RU"));
		Settings.state = -1;
		Settings.init();
		LocalizedStrings.loadStrings();
		// The Russian locale selects strings row 1. Setting mui back to 0 switches the same string
		// id to English without reloading.
		assertEquals(1, Settings.mui);
		assertEquals("Загрузка...", LocalizedStrings.get(45));
		Settings.mui = 0;
		assertEquals("Loading...", LocalizedStrings.get(45));
	}

	@Test
	public void adDelayFollowsDaysInRowAndBonusFlagsFollowRecords() {
		Game9.premiumState.setValue(-1);
		Game9.resetInterstitialTimer();
		Game9.adDelayLow.setValue(95);
		Game9.adDelayHigh.setValue(-1);
		Settings.daysInRow.setValue(1);
		Game9.tryShowAd();
		// The same delay blocks the ad at 1 day in a row and allows it at 3.
		assertFalse(Game9.canShowAd());
		Settings.daysInRow.setValue(3);
		assertTrue(Game9.canShowAd());
		Game9.tryShowAd();
		assertEquals(1, count("showInterstitial"));
		// With this premium value the next tryShowAd makes no further showInterstitial call.
		Game9.premiumState.setValue(1920);
		Game9.tryShowAd();
		assertEquals(1, count("showInterstitial"));

		Settings.score.setValue(2000);
		Settings.bestScore.setValue(100);
		Game9.topScoreDay = 0;
		Game9.topScoreWeek = 5000;
		Game9.topScoreAllTime = 1000;
		Game9.onStatsUpdated();
		// These are the expected flag values for each pairing of the score 2000 against the day,
		// week and all-time records.
		assertEquals(2, Settings.worldRecordFlags);
		Game9.topScoreWeek = 0;
		Game9.onStatsUpdated();
		assertEquals(8, Settings.worldRecordFlags);
		Game9.topScoreAllTime = 0;
		Game9.onStatsUpdated();
		assertEquals(0, Settings.worldRecordFlags);
	}

	@Test
	public void flyLoopStopsAfterSoundIsTurnedOff() {
		GameAssets.flySound = (Sound) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Sound.class},
				(proxy, method, args) -> {
					calls.add(new Object[]{method.getName(), args});
					// Methods returning long, such as loop, get a 0L id; the rest return null.
					return method.getReturnType() == long.class ? 0L : null;
				});
		Settings.soundEnabled = true;
		GameAssets.playJump();
		Settings.soundEnabled = false;
		GameAssets.stopFly();
		Settings.soundEnabled = true;
		// Static sound state is restored so that later tests are not affected.
		GameAssets.flySound = null;
		assertEquals(1, count("loop"));
		assertEquals(1, count("stop"));
	}

	@Test
	public void shareKeepsHashtagsWithin140Characters() {
		Game9.share("Hi");
		Game9.share("Hey look! I passed lvl 12 and got 3400 scores.");
		// The calls are picked by their position in the list. Argument 3 holds the URL and
		// argument 4 the hashtag text.
		Object[] shortText = (Object[]) calls.get(calls.size() - 3)[1];
		Object[] longText = (Object[]) calls.get(calls.size() - 1)[1];
		assertEquals("#games ", shortText[4]);
		assertEquals("", longText[4]);
		String url = (String) shortText[3];
		// This is the length of "Hi", plus a space, plus the URL and the hashtags, which must stay
		// within 140.
		assertTrue(2 + 1 + url.length() + ((String) shortText[4]).length() <= 140);
	}
}
