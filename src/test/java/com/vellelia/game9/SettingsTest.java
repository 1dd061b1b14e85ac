/*
 * Exercises saving and loading the settings file in headless local storage, which has a primary
 * file and a ".bak" copy. saveStage writes a stage and then zeroes it in memory; reload loads from
 * disk. Together they show what the files hold: an unreadable payload, a CRC that rejects a
 * changed byte, a fallback to the previous save, day counting and a skin unlocked by level count.
 */
package com.vellelia.game9;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.files.FileHandle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class SettingsTest {
	/**
	 * These are the two files that the tests delete, change and check.
	 */
	private final FileHandle primary = new HeadlessFiles().local("data/VelleLia-Game9.properties");
	private final FileHandle backup = new HeadlessFiles().local("data/VelleLia-Game9.properties.bak");

	@Before
	public void setUp() {
		Gdx.files = new HeadlessFiles();
		Object platform = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{EventSink.class, TaskHandler.class},
				(proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
		new Game9((EventSink) platform, (TaskHandler) platform, false, 0);
		Settings.init();
		primary.delete();
		backup.delete();
		// Loading with both files deleted gives each test the same starting state.
		Settings.load(null);
	}

	@After
	public void tearDown() {
		primary.delete();
		backup.delete();
		primary.parent().delete();
	}

	// Writes the settings with the given stage, then forgets them in memory.
	private void saveStage(int stage) {
		Settings.stage.setValue(stage);
		// Raised the way a play action would raise it before save().
		Settings.actionCount++;
		Settings.dirty = true;
		Settings.save();
		Settings.stage.setValue(0);
	}

	private void reload() {
		Settings.actionCount = 0;
		Settings.load(null);
	}

	@Test
	public void savedFileIsEncryptedCheckedAndBackedUp() {
		saveStage(7);
		saveStage(8);
		byte[] data = primary.readBytes();
		// ISO-8859-1 turns each byte into a single char, so the search sees the raw file contents.
		assertFalse(new String(data, StandardCharsets.ISO_8859_1).contains("stage"));
		reload();
		assertEquals(8, Settings.stage.getValue());

		// A changed payload byte fails the CRC and nothing is taken from the file
		data[20] ^= 1;
		primary.writeBytes(data, false);
		Settings.stage.setValue(0);
		reload();
		assertEquals(0, Settings.stage.getValue());

		// A cut file falls back to the backup of the previous save
		primary.writeBytes(new byte[8], false);
		reload();
		assertEquals(7, Settings.stage.getValue());
	}

	@Test
	public void newDayCountsDaysAndStreak() {
		saveStage(1);
		reload();
		int days = Settings.daysInRow.getValue();
		int streak = Settings.dayStreak.getValue();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		// Moves the last load date back one day, so the next load counts a new day.
		Settings.lastLoadDayOfYear = (short) yesterday.get(Calendar.DAY_OF_YEAR);
		Settings.lastLoadDay = yesterday.get(Calendar.DAY_OF_MONTH);
		Settings.lastLoadMonth = yesterday.get(Calendar.MONTH) + 1;
		Settings.lastLoadYear = yesterday.get(Calendar.YEAR);
		Settings.bestScoreDay.setValue(500);
		saveStage(1);
		reload();
		assertEquals(days + 1, Settings.daysInRow.getValue());
		assertEquals(streak + 1, Settings.dayStreak.getValue());
		// A new day also clears the day's best score, here 500.
		assertEquals(0, Settings.bestScoreDay.getValue());
	}

	@Test
	public void passingLevelsUnlocksTheMissionSkin() {
		// Slot 2 is "Pass 15 levels"
		Settings.skinBits.setToOne();
		saveStage(14);
		reload();
		assertEquals(0, Settings.skinBits.andBits(1 << 2));
		saveStage(15);
		reload();
		assertNotEquals(0, Settings.skinBits.andBits(1 << 2));
		// Once the bit is set, the slot's refresh reports nothing new.
		assertFalse(Settings.skinSlots[2].refresh());
	}
}
