/*
 * Keeps the player's settings and progress counters in static fields and stores them in an
 * encrypted properties file. init() sets defaults once. load() reads the local file, falling back
 * to a backup, or reads a cloud byte array. It merges that data only when it records more actions
 * than memory holds, then advances the day counters and brings the skin unlock bits into line.
 * save() writes every field back as properties, encrypts them with Triple DES in CBC mode and puts
 * a four-int big-endian header in front; load() and save() share saveLock and the state field, and
 * save() does nothing until a load has set state to 1 or 2.
 */
package com.vellelia.game9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.compression.CRC;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;

public class Settings {
    /**
     * Lifecycle marker: -1 until init() runs, 0 after it, then 1 after a local load and 2 after a
     * cloud load; save() needs at least 1.
     */
    public static volatile int state = -1;
    public static volatile int phase = 0;
    public static volatile boolean busy = false;
    /**
     * Set by load() when cloud data was rejected as older than memory; save() clears it once a
     * write completes.
     */
    public static boolean cloudPending = false;
    /**
     * Gate for save(): it returns at once while this is false, and a completed write resets it.
     */
    public static boolean dirty = false;
    public static volatile String status = "";
    public static volatile String statusMessage = "";
    public static int mui = 0;
    static int likeRound = 3;
    static int shadowQuality = 0;
    static boolean shadowsUnavailable = false;
    static int tuneL = 1;
    static int tuneM = 1;
    static int tuneN = 1;
    static float diskFactorDefault = 0.5f;
    static int tuneP = 0;
    static int skinTuneQ = 0;
    static float speedFactorDefault = 1.0f;
    public static boolean flagS = false;
    public static boolean flagT = false;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    public static boolean flagW = false;
    static int tuneX = 1;
    /**
     * The masked counters start from negative constructor values, and init() calls add() with the
     * opposite number (for example -3 and 3).
     */
    static MaskedValues.MaskedInt stage = new MaskedValues.MaskedInt(-3);
    static MaskedValues.MaskedLong score = new MaskedValues.MaskedLong(-3L);
    static MaskedValues.MaskedLong bestScore = new MaskedValues.MaskedLong(-3L);
    static MaskedValues.MaskedLong bestScoreDay = new MaskedValues.MaskedLong(-3L);
    static MaskedValues.MaskedLong lastScore = new MaskedValues.MaskedLong(-3L);
    static MaskedValues.MaskedFloat diskFactor = new MaskedValues.MaskedFloat(0.0f);
    static MaskedValues.MaskedFloat diskFactorStep = new MaskedValues.MaskedFloat(0.25f);
    static MaskedValues.MaskedFloat speedFactor0 = new MaskedValues.MaskedFloat(0.0f);
    static MaskedValues.MaskedFloat speedSpan0 = new MaskedValues.MaskedFloat(40.0f);
    static MaskedValues.MaskedFloat speedStep0 = new MaskedValues.MaskedFloat(5.0f);
    static MaskedValues.MaskedFloat speedFactor1 = new MaskedValues.MaskedFloat(0.0f);
    static MaskedValues.MaskedFloat speedSpan1 = new MaskedValues.MaskedFloat(40.0f);
    static MaskedValues.MaskedFloat speedStep1 = new MaskedValues.MaskedFloat(5.0f);
    static MaskedValues.MaskedFloat speedFactor2 = new MaskedValues.MaskedFloat(0.0f);
    static MaskedValues.MaskedFloat speedSpan2 = new MaskedValues.MaskedFloat(30.0f);
    static MaskedValues.MaskedFloat speedStep2 = new MaskedValues.MaskedFloat(5.0f);
    static MaskedValues.MaskedInt winStreak = new MaskedValues.MaskedInt(-11);
    static MaskedValues.MaskedInt loseStreak = new MaskedValues.MaskedInt(-11);
    static int lastWinStreak = 0;
    static int lastLoseStreak = 0;
    static MaskedValues.MaskedInt winLoseFactor = new MaskedValues.MaskedInt(-11);
    static MaskedValues.MaskedInt skinIndex = new MaskedValues.MaskedInt();
    static MaskedValues.MaskedInt skinBits = new MaskedValues.MaskedInt();
    static int skinCount = 8;
    /**
     * One slot per skin bit; init() refills every entry and load() configures and unlocks them
     * from skinBits.
     */
    static SkinSlot[] skinSlots = new SkinSlot[skinCount];
    static int worldRecordFlags = 0;
    static long runCount = 0;
    static int runCountDay0 = 0;
    static long actionCount = 0;
    static volatile long firstSessionMillis = 0;
    static short installDayOfYear = 0;
    static int installDay = 0;
    static int installMonth = 0;
    static int installYear = 0;
    static long installMillis = 0;
    static short lastLoadDayOfYear = 0;
    static int lastLoadDay = 0;
    static int lastLoadMonth = 0;
    static int lastLoadYear = 0;
    static long lastLoadMillis = 0;
    static short lastPlayDayOfYear = 0;
    static int lastPlayDay = 0;
    static int lastPlayMonth = 0;
    static int lastPlayYear = 0;
    static long lastPlayMillis = 0;
    static MaskedValues.MaskedInt daysInRow = new MaskedValues.MaskedInt(-4);
    static MaskedValues.MaskedInt dayStreak = new MaskedValues.MaskedInt(-4);
    static int retentionDay = -1;
    static int likeInterval = 10;
    static boolean likeRated = false;
    static boolean pressedShare = false;
    static boolean pressedRecords = false;
    static boolean pressedColors = false;
    static boolean premiumOfferSeen = false;
    static boolean signInUsed = false;
    static short todayDayOfYear = 0;
    static int todayDay = 0;
    static int todayMonth = 0;
    static int todayYear = 0;
    static long todayMillis = 0;
    /**
     * Serializes load() and save(), so a save cannot write while a load is still filling the
     * fields.
     */
    private static final Object saveLock = new Object();
    // placeholder: supply the real 24-byte save key
    private static final byte[] cipherKey = new byte[24];
    /**
     * Indexed by skinIndex in getCurrentSkinPath() and by a caller's id in getSkinPath(); entry 0
     * is the fallback for an index too large.
     */
    private static final String[] skinPaths = new String[]{"objects/player-ball.object", "objects/skins/player-ball-06.object", "objects/skins/player-ball-04.object", "objects/skins/player-ball-09.object", "objects/skins/player-ball-08.object", "objects/skins/player-ball-10.object", "objects/skins/player-ball-11.object", "objects/skins/player-ball-12.object", "objects/skins/player-ball-13.object"};

/**
 * Seeds defaults exactly once, because the body runs only while state is still negative and it
 * sets state to 0; later calls only log the streak values.
 */
public static void init() {
    Game9.log("Settings.Init()");
    if (state < 0) {
        state = 0;
        runCount = 0;
        actionCount = 0;
        likeInterval = Game9.defaultLikeInterval;
        daysInRow.add(4);
        dayStreak.add(5);
        stage.add(3);
        score.add(3L);
        bestScore.add(3L);
        bestScoreDay.add(3L);
        lastScore.add(3L);
        winStreak.add(11);
        loseStreak.add(11);
        winLoseFactor.add(11);
        skinIndex.reset();
        skinBits.setToOne();
        if (skinSlots == null) {
            skinSlots = new SkinSlot[skinCount];
        }
        for (int i1 = 0; i1 < skinCount; i1++) {
            skinSlots[i1] = new SkinSlot();
        }
        phase = 0;
        cloudPending = false;
        dirty = false;
        // mui follows the locale flag: 1 for a Russian locale, otherwise 0; load() later clamps
        // any value above 1 back to 0.
        if (!Game9.russianLocale) {
            mui = 0;
        } else {
            mui = 1;
        }
        // likeRound is 3 only with at least 700 of reported RAM and no low-end GPU flag, else 0.
        if (Game9.totalRam >= 700 && !Game9.lowEndGpu) {
            likeRound = 3;
        } else {
            likeRound = 0;
        }
        Game9.log("m_state = SETTING_STATE_INITIALIZED");
    }
    Game9.log("Settings.m_losingStreak = " + loseStreak.getValue());
    Game9.log("Settings.m_winingStreak = " + winStreak.getValue());
    Game9.log("Settings.m_winlostFactor = " + winLoseFactor.getValue());
}

/**
 * Restores saved fields from the local file when cloudData is null, or from cloudData otherwise.
 * Any read, version or checksum failure leaves props empty, so every field keeps its current value
 * or the listed default.
 */
public static void load(byte[] cloudData) {
    FileHandle fileHandle;
    InputStream inputStream;
    int fileSize;
    int fileVersion;
    synchronized (saveLock) {
        Properties props = new Properties();
        boolean usedBackup = false;
        fileHandle = null;
        inputStream = null;
        fileSize = -1;
        if (cloudData == null) {
            fileHandle = Gdx.files.local("data/VelleLia-Game9.properties");
            if (fileHandle.exists()) {
                fileSize = (int) fileHandle.length();
            }
        } else {
            fileSize = cloudData.length;
        }
        if (cloudData == null && fileHandle != null) {
            // A primary file that is missing or shorter than 32 bytes cannot hold the 16-byte
            // header plus a payload; save() renames the old file to the backup before writing, so
            // the backup can then hold the last complete save.
            if (!fileHandle.exists() || fileHandle.length() < 32) {
                Game9.log("Seting.Load: Abnormal file size=" + fileHandle.length());
                FileHandle backupHandle = Gdx.files.local("data/VelleLia-Game9.properties.bak");
                if (backupHandle.exists() && backupHandle.length() > 32) {
                    Game9.log("Seting.Load: Use backup file");
                    fileHandle = backupHandle;
                    usedBackup = true;
                }
            }
        }
        Game9.onLoad(cloudData == null, fileHandle == null, usedBackup, fileSize);
        // For the local case the file must exist; cloud data is always read.
        if (fileHandle != null && fileHandle.exists() || cloudData != null) {
            try {
                if (cloudData == null) {
                    inputStream = fileHandle.read();
                } else {
                    inputStream = new ByteArrayInputStream(cloudData);
                }
                // Header: version major, version minor, payload length, CRC of the encrypted payload
                byte[] buffer = new byte[4];
                long fileLength = -1;
                // Each header field reuses the same 4-byte buffer and is decoded big-endian by
                // bytesToInt, so bytes 0,0,1,2 give 258.
                inputStream.read(buffer, 0, 4);
                int versionMajor = bytesToInt(buffer);
                inputStream.read(buffer, 0, 4);
                int versionMinor = bytesToInt(buffer);
                // Only format 1.0 is decoded; any other pair is reported under the tag "s.load.1"
                // and nothing is parsed.
                if (versionMajor == 1 && versionMinor == 0) {
                    inputStream.read(buffer, 0, 4);
                    int dataLen = bytesToInt(buffer);
                    inputStream.read(buffer, 0, 4);
                    int expectedChecksum = bytesToInt(buffer);
                    byte[] encrypted = new byte[dataLen];
                    inputStream.read(encrypted);
                    inputStream.close();
                    // The checksum covers the encrypted bytes exactly as save() computed it, so
                    // any change to the stored payload makes it differ and skips decryption (tag
                    // "s.load.2").
                    CRC crc = new CRC();
                    crc.Update(encrypted);
                    int calculatedChecksum = crc.GetDigest();
                    if (expectedChecksum != calculatedChecksum) {
                        Game9.log("CRC do not the same!");
                        boolean fileNullFlag = fileHandle == null;
                        boolean dataNull = cloudData == null;
                        long value = fileLength;
                        if (!fileNullFlag) {
                            value = fileHandle.length();
                        }
                        String[] fields = new String[]{"where", "file.null", "file.exist", "file.size", "cloud.null", "CRC.file", "CRC.val"};
                        Object[] values = new Object[]{"s.load.2", fileNullFlag, fileNullFlag ? false : fileHandle.exists(), value, dataNull, expectedChecksum, calculatedChecksum};
                        Game9.logEvent(fields, values);
                    } else {
                        // Mirrors the cipher setup in save(), but with false in init() for
                        // decryption; key and mode must match or the padding check in doFinal
                        // fails.
                        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new DESedeEngine()));
                        cipher.reset();
                        cipher.init(false, new KeyParameter(cipherKey));
                        byte[] decrypted = new byte[cipher.getOutputSize(encrypted.length)];
                        int outputLen = cipher.processBytes(encrypted, 0, encrypted.length, decrypted, 0);
                        try {
                            cipher.doFinal(decrypted, outputLen);
                        } catch (InvalidCipherTextException ex) {
                            ex.printStackTrace();
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                        } catch (DataLengthException ex) {
                            ex.printStackTrace();
                        }
                        props.load(new ByteArrayInputStream(decrypted));
                    }
                } else {
                    inputStream.close();
                    boolean fileNullFlag = fileHandle == null;
                    boolean dataNull = cloudData == null;
                    long value = fileLength;
                    if (!fileNullFlag) {
                        value = fileHandle.length();
                    }
                    String[] fields = new String[]{"where", "file.null", "file.exist", "file.size", "cloud.null", "ver.maj", "ver.min"};
                    Object[] values = new Object[]{"s.load.1", fileNullFlag, fileNullFlag ? false : fileHandle.exists(), value, dataNull, versionMajor, versionMinor};
                    Game9.logEvent(fields, values);
                }
            } catch (IOException ioEx) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException closeEx) {
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The default "2" means that empty props, after a failed read, count as the current
        // version.
        fileVersion = Integer.parseInt(props.getProperty("FileVersion", "2"));
        if (fileVersion != 2) {
            Game9.log("setting file has a different version");
        }
        int propCount = Integer.parseInt(props.getProperty("Count.run", "0"));
        long propActions = Integer.parseInt(props.getProperty("Count.action", "0"));
        boolean dataValid = false;
        // Saved data replaces memory only when it records more actions. For example, if memory
        // holds 120 actions and the cloud copy holds 90, nothing is copied; dirty and cloudPending
        // are set instead so that the next save() writes the newer local state.
        if (propActions > actionCount) {
            runCount = propCount;
            actionCount = propActions;
            daysInRow.setValue(Integer.parseInt(props.getProperty("Count.days", "" + daysInRow.getValue())));
            dayStreak.setValue(Integer.parseInt(props.getProperty("Count.DayInRow", "" + dayStreak.getValue())));
            runCountDay0 = Integer.parseInt(props.getProperty("Count.run.day0", "0"));
            winStreak.setValue(Integer.parseInt(props.getProperty("Count.streak.win", "0")));
            loseStreak.setValue(Integer.parseInt(props.getProperty("Count.streak.lost", "0")));
            winLoseFactor.setValue(Integer.parseInt(props.getProperty("Count.factor.win.lost", "0")));
            lastLoseStreak = Integer.parseInt(props.getProperty("Count.streak.lost.last", "0"));
            lastWinStreak = Integer.parseInt(props.getProperty("Count.streak.win.last", "0"));
            firstSessionMillis = Long.parseLong(props.getProperty("Count.session.first.timeInMills", "0"));
            soundEnabled = Boolean.parseBoolean(props.getProperty("Sound", "" + soundEnabled));
            musicEnabled = Boolean.parseBoolean(props.getProperty("Music", "" + musicEnabled));
            // Score and stage keys are applied only when present, so an older file without them
            // keeps the masked values set by init().
            if (props.containsKey("stage")) {
                stage.setValue(Integer.parseInt(props.getProperty("stage")));
            }
            if (props.containsKey("score")) {
                score.setValue(Integer.parseInt(props.getProperty("score")));
            }
            if (props.containsKey("score.best")) {
                bestScore.setValue(Integer.parseInt(props.getProperty("score.best")));
            }
            if (props.containsKey("score.best.day")) {
                bestScoreDay.setValue(Integer.parseInt(props.getProperty("score.best.day")));
            }
            if (props.containsKey("score.last")) {
                lastScore.setValue(Integer.parseInt(props.getProperty("score.last")));
            }
            diskFactor.setValue(Float.parseFloat(props.getProperty("dif.disk", "0")));
            speedFactor0.setValue(Float.parseFloat(props.getProperty("dif.speed.0", "0")));
            speedFactor1.setValue(Float.parseFloat(props.getProperty("dif.speed.1", "0")));
            speedFactor2.setValue(Float.parseFloat(props.getProperty("dif.speed.2", "0")));
            if (props.containsKey("skins.cur")) {
                skinIndex.setValue(Integer.parseInt(props.getProperty("skins.cur")));
            }
            // A skin index past the slot count falls back to the reset value rather than
            // addressing a missing slot.
            if (skinIndex.getValue() >= skinCount) {
                skinIndex.reset();
            }
            if (props.containsKey("skins.bits")) {
                skinBits.setValue(Integer.parseInt(props.getProperty("skins.bits")));
            }
            // A zero bit set would leave no skin unlocked, so at least the lowest bit is restored.
            if (skinBits.isZero()) {
                skinBits.setToOne();
            }
            installDayOfYear = Short.parseShort(props.getProperty("Install.DayOfYear", "" + installDayOfYear));
            installDay = Integer.parseInt(props.getProperty("Install.Day", "" + installDay));
            installMonth = Integer.parseInt(props.getProperty("Install.Month", "" + installMonth));
            installYear = Integer.parseInt(props.getProperty("Install.Year", "" + installYear));
            installMillis = Long.parseLong(props.getProperty("Install.TimeInMills", "" + installMillis));
            lastLoadDayOfYear = Short.parseShort(props.getProperty("LastLoad.DayOfYear", "" + lastLoadDayOfYear));
            lastLoadDay = Integer.parseInt(props.getProperty("LastLoad.Day", "" + lastLoadDay));
            lastLoadMonth = Integer.parseInt(props.getProperty("LastLoad.Month", "" + lastLoadMonth));
            lastLoadYear = Integer.parseInt(props.getProperty("LastLoad.Year", "" + lastLoadYear));
            lastLoadMillis = Long.parseLong(props.getProperty("LastLoad.TimeInMills", "" + lastLoadMillis));
            lastPlayDayOfYear = Short.parseShort(props.getProperty("LastPlay.DayOfYear", "" + lastPlayDayOfYear));
            lastPlayDay = Integer.parseInt(props.getProperty("LastPlay.Day", "" + lastPlayDay));
            lastPlayMonth = Integer.parseInt(props.getProperty("LastPlay.Month", "" + lastPlayMonth));
            lastPlayYear = Integer.parseInt(props.getProperty("LastPlay.Year", "" + lastPlayYear));
            lastPlayMillis = Long.parseLong(props.getProperty("LastPlay.TimeInMills", "" + lastPlayMillis));
            retentionDay = Integer.parseInt(props.getProperty("LastPlay.RetentionDay", "" + retentionDay));
            likeInterval = Integer.parseInt(props.getProperty("Like.Interval", "" + likeInterval));
            likeRated = Boolean.parseBoolean(props.getProperty("Like.Rated", "" + likeRated));
            pressedShare = Boolean.parseBoolean(props.getProperty("Pressed.share", "" + pressedShare));
            pressedRecords = Boolean.parseBoolean(props.getProperty("Pressed.records", "" + pressedRecords));
            pressedColors = Boolean.parseBoolean(props.getProperty("Pressed.colors", "" + pressedColors));
            // Clamps fields that load() does not read back into their allowed ranges.
            if (mui > 1) {
                mui = 0;
            }
            if (likeRound > 3) {
                likeRound = 3;
            }
            if (skinTuneQ > 3) {
                skinTuneQ = 0;
            }
            if (tuneP > 1) {
                skinTuneQ = 0;
            }
            dataValid = true;
        } else if (cloudData != null) {
            dirty = true;
            cloudPending = true;
        }
        // Calendar months start at 0, hence the +1; day and month are narrowed through byte before
        // being stored as ints.
        Calendar cal = Calendar.getInstance();
        if (cal != null) {
            todayDayOfYear = (short) cal.get(Calendar.DAY_OF_YEAR);
            todayDay = (byte) cal.get(Calendar.DAY_OF_MONTH);
            todayMonth = (byte) (cal.get(Calendar.MONTH) + 1);
            todayYear = cal.get(Calendar.YEAR);
            todayMillis = cal.getTimeInMillis();
        }
        // A first run, or data with no install day, stamps install and last-load dates with today
        // and starts the day counters. Returning players instead go through the day-difference
        // branch, which runs only when saved data was merged.
        if (runCount == 0 || installDay == 0) {
            installDayOfYear = todayDayOfYear;
            installDay = todayDay;
            installMonth = todayMonth;
            installYear = todayYear;
            installMillis = todayMillis;
            lastLoadDayOfYear = todayDayOfYear;
            lastLoadDay = todayDay;
            lastLoadMonth = todayMonth;
            lastLoadYear = todayYear;
            lastLoadMillis = todayMillis;
            if (daysInRow.isZero()) {
                daysInRow.increment();
                dayStreak.setToOne();
                Game9.onStatsUpdated();
                Game9.reportDaysCount(daysInRow.getValue());
            }
        } else if (dataValid) {
            Game9.log("Load disk: " + diskFactor.getValue() + ", speeds: " + speedFactor0.getValue() + ", " + speedFactor1.getValue() + ", " + speedFactor2.getValue());
            // Older files (version below 2) that show a negative win/lose factor or an open losing
            // streak have all three speed factors reset to zero, and the reset is reported.
            if (fileVersion < 2 && (winLoseFactor.getValue() < 0 || loseStreak.getValue() > 0)) {
                speedFactor0.setValue(0.0f);
                speedFactor1.setValue(0.0f);
                speedFactor2.setValue(0.0f);
                Game9.reportDifficultyReset("load");
                Game9.log("Fixed speed: " + speedFactor0.getValue() + ", " + speedFactor1.getValue() + ", " + speedFactor2.getValue());
            }
            // Counts calendar days since the last load. For example, last load on day 100 and
            // today day 101 gives 1, so the day streak grows; today day 103 gives 3, so the streak
            // restarts at one. Both cases add one to daysInRow and refresh the best daily score.
            int daysDiff = daysBetween(lastLoadDayOfYear, lastLoadDay, lastLoadMonth, lastLoadYear, todayDayOfYear, todayDay, todayMonth, todayYear);
            if (daysDiff > 0) {
                daysInRow.increment();
                Game9.onStatsUpdated();
                bestScoreDay.refresh();
                Game9.reportDaysCount(daysInRow.getValue());
                if (daysDiff == 1) {
                    dayStreak.increment();
                    Game9.reportDaysInRow(dayStreak.getValue());
                } else {
                    dayStreak.setToOne();
                }
            }
            // While the player is still on the first counted day, runCountDay0 tracks the run
            // count.
            if (daysInRow.isOne()) {
                runCountDay0 = (int) runCount;
            }
            // Moving the last-load date to today means a second load on the same day yields a
            // difference of 0 and counts nothing.
            lastLoadDay = todayDay;
            lastLoadMonth = todayMonth;
            lastLoadYear = todayYear;
            lastLoadDayOfYear = todayDayOfYear;
            lastLoadMillis = todayMillis;
        }
        // Each slot gets its fixed configuration, then the two directions are brought into line: a
        // set bit i (mask 1 << i, for example 4 for slot 2) unlocks slot i, and a slot that
        // reports itself unlocked after refresh() gets its bit set.
        if (skinSlots != null) {
            skinSlots[0].configure(0, 47);
            skinSlots[1].configure(1, 44);
            skinSlots[2].configure(2, 32);
            skinSlots[3].configure(1, 40);
            skinSlots[4].configure(2, -3);
            skinSlots[5].configure(0, 33);
            skinSlots[6].configure(4, -19953);
            skinSlots[7].configure(2, -53);
            for (int i = 0; i < skinCount; i++) {
                if (skinBits.andBits(1 << i) != 0) {
                    skinSlots[i].unlock();
                }
                skinSlots[i].refresh();
                if (!skinSlots[i].unlocked.isZero() && skinBits.andBits(1 << i) == 0) {
                    skinBits.orBits(1 << i);
                }
            }
        }
        // The state records where the data came from; either value allows save() to run.
        if (cloudData == null) {
            state = 1;
            Game9.log("m_state = SETTING_STATE_LOADED_LOCAL");
        } else {
            state = 2;
            Game9.log("m_state = SETTING_STATE_LOADED_CLOUD");
        }
    }
    // Called outside the lock, after every field has been updated.
    Game9.onStatsUpdated();
}

/**
 * Writes only when something changed and a load has finished. The backup rename and the file write
 * happen under saveLock, so they cannot interleave with load().
 */
public static void save() {
    if (!dirty) {
        return;
    }
    if (state < 1) {
        Game9.log("Setting.Save() ignored. Reason m_state < SETTING_STATE_LOADED_LOCAL");
        return;
    }
    synchronized (saveLock) {
        Properties props = new Properties();
        props.put("FileVersion", "2");
        // The stored run count is one higher than memory, so each save followed by a load advances
        // runCount by one.
        props.put("Count.run", "" + (runCount + 1));
        props.put("Count.action", "" + actionCount);
        props.put("Count.days", "" + daysInRow.getValue());
        props.put("Count.DayInRow", "" + dayStreak.getValue());
        props.put("Count.streak.win", "" + winStreak.getValue());
        props.put("Count.streak.lost", "" + loseStreak.getValue());
        props.put("Count.factor.win.lost", "" + winLoseFactor.getValue());
        props.put("Count.streak.lost.last", "" + lastLoseStreak);
        props.put("Count.streak.win.last", "" + lastWinStreak);
        props.put("Count.run.day0", "" + runCountDay0);
        // When a session start time is known, the stored value becomes the milliseconds elapsed
        // since it.
        if (Game9.sessionStartMillis != 0) {
            firstSessionMillis = System.currentTimeMillis() - Game9.sessionStartMillis;
        }
        props.put("Count.session.first.timeInMills", "" + firstSessionMillis);
        props.put("MUI", "" + mui);
        props.put("Sound", "" + soundEnabled);
        props.put("Music", "" + musicEnabled);
        props.put("stage", "" + stage.getValue());
        props.put("score", "" + score.getValue());
        // The best and best-daily scores are written as the larger of the stored best and the
        // current score, without updating the in-memory best fields.
        if (score.getValue() > bestScore.getValue()) {
            props.put("score.best", "" + score.getValue());
        } else {
            props.put("score.best", "" + bestScore.getValue());
        }
        if (score.getValue() > bestScoreDay.getValue()) {
            props.put("score.best.day", "" + score.getValue());
        } else {
            props.put("score.best.day", "" + bestScoreDay.getValue());
        }
        props.put("score.last", "" + lastScore.getValue());
        props.put("dif.disk", "" + diskFactor.getValue());
        props.put("dif.speed.0", "" + speedFactor0.getValue());
        props.put("dif.speed.1", "" + speedFactor1.getValue());
        props.put("dif.speed.2", "" + speedFactor2.getValue());
        props.put("skins.bits", "" + skinBits.getValue());
        props.put("skins.cur", "" + skinIndex.getValue());
        props.put("Install.DayOfYear", "" + installDayOfYear);
        props.put("Install.Day", "" + installDay);
        props.put("Install.Month", "" + installMonth);
        props.put("Install.Year", "" + installYear);
        props.put("Install.TimeInMills", "" + installMillis);
        props.put("LastLoad.DayOfYear", "" + lastLoadDayOfYear);
        props.put("LastLoad.Day", "" + lastLoadDay);
        props.put("LastLoad.Month", "" + lastLoadMonth);
        props.put("LastLoad.Year", "" + lastLoadYear);
        props.put("LastLoad.TimeInMills", "" + lastLoadMillis);
        // The current date is written as the last-play date, so LastPlay always records when the
        // save happened.
        Calendar cal = Calendar.getInstance();
        if (cal != null) {
            todayDayOfYear = (short) cal.get(Calendar.DAY_OF_YEAR);
            todayDay = (byte) cal.get(Calendar.DAY_OF_MONTH);
            todayMonth = (byte) (cal.get(Calendar.MONTH) + 1);
            todayYear = cal.get(Calendar.YEAR);
            todayMillis = cal.getTimeInMillis();
        }
        props.put("LastPlay.DayOfYear", "" + todayDayOfYear);
        props.put("LastPlay.Day", "" + todayDay);
        props.put("LastPlay.Month", "" + todayMonth);
        props.put("LastPlay.Year", "" + todayYear);
        props.put("LastPlay.TimeInMills", "" + todayMillis);
        props.put("LastPlay.RetentionDay", "" + retentionDay);
        props.put("Like.Interval", "" + likeInterval);
        props.put("Like.Rated", "" + likeRated);
        props.put("Pressed.share", "" + pressedShare);
        props.put("Pressed.records", "" + pressedRecords);
        props.put("Pressed.colors", "" + pressedColors);
        // The properties text is encrypted with the same Triple DES CBC setup that load() uses to
        // decrypt it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            props.store(out, "Rise On Top (save game)");
            out.flush();
            byte[] plaintext = out.toByteArray();
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new DESedeEngine()));
            cipher.reset();
            cipher.init(true, new KeyParameter(cipherKey));
            // getOutputSize includes room for padding, and the whole buffer is stored and covered
            // by the checksum.
            byte[] encrypted = new byte[cipher.getOutputSize(plaintext.length)];
            int ciphertextLength = cipher.processBytes(plaintext, 0, plaintext.length, encrypted, 0);
            try {
                cipher.doFinal(encrypted, ciphertextLength);
            } catch (InvalidCipherTextException ex) {
                ex.printStackTrace();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } catch (DataLengthException ex) {
                ex.printStackTrace();
            }
            CRC crc = new CRC();
            crc.Update(encrypted, 0, encrypted.length);
            int checksum = crc.GetDigest();
            try {
                // A primary file over 32 bytes is renamed to the backup before the new write, so a
                // write that fails midway leaves the backup for load() to use. If the rename
                // fails, moveTo is tried; any exception is logged and the write still goes ahead.
                FileHandle primaryHandle = Gdx.files.local("data/VelleLia-Game9.properties");
                if (primaryHandle.exists() && primaryHandle.length() > 32) {
                    Game9.log("Setting.Save: make backup");
                    File localFile = primaryHandle.file();
                    FileHandle backupHandle = Gdx.files.local("data/VelleLia-Game9.properties.bak");
                    if (!localFile.renameTo(backupHandle.file())) {
                        Game9.log("Setting.Save: renameTo failed. Do moveTo");
                        Game9.logEvent(new String[]{"where"}, new Object[]{"s.save.0"});
                        primaryHandle.moveTo(Gdx.files.local("data/VelleLia-Game9.properties.bak"));
                    }
                } else {
                    Game9.log("Setting.Save: cur_file.exists() == " + primaryHandle.exists() + ", len=" + primaryHandle.length());
                }
            } catch (Exception renameEx) {
                Game9.log("Setting.Save: Exception");
                renameEx.printStackTrace();
                Game9.logEvent(new String[]{"where"}, new Object[]{"s.save.1"});
            }
            FileHandle hand = Gdx.files.local("data/VelleLia-Game9.properties");
            // The first write replaces the file (append false), and the rest append: major 1,
            // minor 0, payload length, checksum, then the payload, matching the header that load()
            // expects.
            hand.writeBytes(intToBytes(1), false);
            hand.writeBytes(intToBytes(0), true);
            hand.writeBytes(intToBytes(encrypted.length), true);
            hand.writeBytes(intToBytes(checksum), true);
            hand.writeBytes(encrypted, true);
            if (cloudPending) {
                cloudPending = false;
            }
            // Reached only when no exception occurred, so a failed write leaves dirty set and the
            // next save() tries again.
            dirty = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

/**
 * Returns the absolute number of days between two dates. Within one year it subtracts day-of-year
 * values. Across years it swaps so that calendar1 holds the later date, steps it back one year at
 * a time while adding each reached year's length, then subtracts the earlier day-of-year and adds
 * the later one. For example, from day 365 of a 365-day year to day 1 of the next: one pass adds
 * 365, and 365 - 365 + 1 = 1.
 */
public static int daysBetween(short dayOfYear1, int day1, int month1, int year1, short dayOfYear2, int day2, int month2, int year2) {
    int yearDays = 0;
    if (year1 == year2) {
        return Math.abs(dayOfYear1 - dayOfYear2);
    }
    Calendar calendar1 = Calendar.getInstance();
    Calendar calendar2 = Calendar.getInstance();
    calendar1.set(year1, month1 - 1, day1);
    calendar2.set(year2, month2 - 1, day2);
    if (year1 <= year2) {
        Calendar calendarTmp = calendar2;
        calendar2 = calendar1;
        calendar1 = calendarTmp;
    }
    int day1Tmp1 = calendar1.get(Calendar.DAY_OF_YEAR);
    while (calendar1.get(Calendar.YEAR) > calendar2.get(Calendar.YEAR)) {
        calendar1.add(Calendar.YEAR, -1);
        yearDays += calendar1.getActualMaximum(Calendar.DAY_OF_YEAR);
    }
    return (yearDays - calendar2.get(Calendar.DAY_OF_YEAR)) + day1Tmp1;
}

/**
 * Big-endian encoding, the inverse of bytesToInt: 258 becomes 0,0,1,2.
 */
private static final byte[] intToBytes(int value) {
    return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
}

/**
 * Masks each byte to 0..255 before shifting, so bytes with the high bit set do not spread their
 * sign into other positions.
 */
private static final int bytesToInt(byte[] bytes) {
    return ((((bytes[0] & 255) << 24) & 0xff000000) | (((bytes[1] & 255) << 16) & 16711680)) | (((bytes[2] & 255) << 8) & 65280) | (bytes[3] & 255);
}

/**
 * Scales speed with stage up to stage 3: stage 2 gives 0.2 + 0.7 = 0.9, stage 3 gives 1.0, and any
 * stage above 3 gives a fixed 1.0.
 */
public static float getSpeedMultiplier() {
        float stageVal = stage.getValue();
        return stageVal > 3.0f ? 1.0f : (stageVal * 0.1f) + 0.7f;
    }

/**
 * An index at or beyond the path table falls back to entry 0.
 */
public static String getCurrentSkinPath() {
    int idx = skinIndex.getValue();
    if (idx >= skinPaths.length) {
        idx = 0;
    }
    return skinPaths[idx];
}

/**
 * Same fallback as getCurrentSkinPath(), for a caller-supplied id.
 */
public static String getSkinPath(int skinId) {
    int idx = skinId;
    if (idx >= skinPaths.length) {
        idx = 0;
    }
    return skinPaths[idx];
}

/**
 * Never reports fewer than one day, so a zero counter before the first load reads as 1.
 */
public static int getDaysInRow() {
    int val = daysInRow.getValue();
    return val < 1 ? 1 : val;
}

    public static String identity(String value) {
        return value;
    }
}
