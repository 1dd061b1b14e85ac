/*
 * Keeps the whole scene as static state. The objects list holds the player, its afterburn, the
 * axis and the disk plate at indices 0 to 3, followed by the generated disks, and effects holds
 * score popups. loadWorld resets the counters, keeps or rebuilds the four fixed objects, picks the
 * stage palette with setupLevelColors and then appends disks with buildDisks. The disk models and
 * speeds come from Settings values that onLevelComplete raises between stages. update moves
 * objects and popups along but passes a zero time step until stopWorld sets phase 4. Palette and
 * disk generation reseed the shared GameUtils.random from the stage number, so a stage repeats its
 * layout and colors, and then reseed it from the clock.
 */
package com.vellelia.game9;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;

public class World {
    /**
     * Gates time in update: below 4, every object and popup gets a zero step. loadWorld sets it to
     * 0 and stopWorld sets it to 4.
     */
    public static int phase;
    public static int tickCount;
    public static int frameCount;
    /**
     * parity and altParity start as 0 and 1, loadWorld restores that pair, and toggleParity swaps
     * both once per update call, so one is 0 whenever the other is 1.
     */
    public static int parity;
    public static int altParity = 1;
    public static float offsetX;
    public static float offsetY;
    /**
     * Unit vector; setupLevelColors overwrites it with another normalized direction on each load.
     */
    public static Vector3 lightDirection = new Vector3(1f, 1f, 1f).nor();
    public static Vector3 lightScale = new Vector3(1f, 1f, 1f);
    /**
     * These are starting values only. On every load setupLevelColors sets fogAmount to 0, fogNear
     * to 100, fogFar to 40000 and a fixed ambient color.
     */
    public static float fogAmount = 0f;
    public static Vector3 ambientColor = new Vector3(0f, 0f, 0f);
    public static float fogNear = 1000f;
    public static float fogFar = 1000f;
    public static int progress = 0;
    public static int sequence = 0;
    public static int stepCount = 0;
    /**
     * Index of the last fixed object, the disk plate at 3. buildDisks and resetObjects set it to
     * 3, and buildDisks adds i + 1 to it to get each disk's group id.
     */
    public static int currentObjectIndex = 0;
    /**
     * Number of disks drawn by the last buildDisks call; it sizes both selected and
     * diskFailCounts.
     */
    public static int diskTotal = 0;
    /**
     * Score multiplier for spawnScoreEffect. initMixer puts it back to its start value, and each
     * popup raises it by one.
     */
    public static MaskedValues.MaskedInt mixer = new MaskedValues.MaskedInt();
    /**
     * The casts in resetObjects depend on this layout: index 0 is the Player, 1 the afterburn, 2
     * the axis, 3 the disk plate, and every index from 4 on is a Disk appended by buildDisks in
     * build order.
     */
    public static final ArrayList<ModelEntity> objects = new ArrayList<>();
    /**
     * Live score popups. update drops each one as soon as its own update returns false, and reset
     * clears them all.
     */
    public static final ArrayList<DamagePopup> effects = new ArrayList<>();

    static String[] diskModelsAlt = {
            "disk340.object",
            "disk320.object",
            "disk160-160-2.object",
            "disk135-135.object",
            "disk160-160.object",
            "disk90.object",
            "disk90-90.object",
            "disk90.object",
            "disk90-90.object",
            "disk90.object",
            "disk90-90.object",
            "disk70-70-70-70.object",
            "disk100-100-100.object",
            "disk75-75-75.object",
            "disk155-45-45.object",
            "disk45.object",
            "disk45-45.object",
            "disk45-45-45-45.object"
    };
    /**
     * Model files that buildDisks picks by index. weights has one slot per entry, so the 28
     * indices 0 to 27 are the range every remap and speed tier refers to. Some names repeat:
     * indices 6, 8 and 10 name one file, and 7, 9 and 11 name another.
     */
    static String[] diskModels = {
        "disk340.object",
        "disk320.object",
        "disk160-160-2.object",
        "disk135-135.object",
        "disk160-160.object",
        "disk100-100-100.object",
        "disk90.object",
        "disk90-90.object",
        "disk90.object",
        "disk90-90.object",
        "disk90.object",
        "disk90-90.object",
        "disk60-60-60-60.2.object",
        "disk70-70-70-70.object",
        "disk100-100.object",
        "disk75-75-75.object",
        "disk155-45-45.object",
        "disk-x2.object",
        "disk-x1.object",
        "disk60-60-60-60.object",
        "disk-x3.object",
        "disk50-50-50-50.object",
        "disk45.object",
        "disk45-45.object",
        "disk45-45-45-45.object",
        "disk40x6.object",
        "disk40-40.object",
        "disk40-40-40-40.object"
    };

    /**
     * Reallocated with one zeroed entry per disk every time buildDisks runs, so after a build its
     * length matches diskTotal.
     */
    public static int[] diskFailCounts = null;

    public static void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Setting -6 and then adding 7 leaves the multiplier at 1, which is the value spawnScoreEffect
     * uses for the first popup of a run.
     */
    public static void initMixer() {
        mixer.setValue(-6);
        mixer.add(7);
    }

    /**
     * Awards stage + 1 times the current multiplier, because adding 300 and taking away 299 nets
     * +1, then raises the multiplier for the next call. Example at stage 4 with multiplier 1: the
     * first call adds 5 to the score and returns 1, and the second adds 10 and returns 2. The
     * return value is the multiplier before the increment, and the popup shows the awarded amount.
     */
    public static int spawnScoreEffect() {
        int scoreIndex = (Settings.stage.getValue() + 300) - 299;
        int colorIndex = mixer.getValue();
        int scoreValue = scoreIndex * colorIndex;
        mixer.increment();
        Settings.score.add(scoreValue);
        effects.add(new DamagePopup(scoreValue, 600f, 960f, 2.0f));
        return colorIndex;
    }

    private static void toggleParity() {
        if (parity == 0) {
            parity = 1;
            altParity = 0;
        } else {
            parity = 0;
            altParity = 1;
        }
    }

    /**
     * Before phase 4, objects still receive update calls, but with dt 0 they do not move forward
     * in time.
     */
    public static void update(float dt, RenderBatcher renderBatcher) {
        if (phase < 4) {
            dt = 0.0f;
        } else if (phase == 5 && phase == 6) {
            Game9.log("*******************************************************");
            Game9.log("USED WORLD_ID STATS: ");
            Game9.log("*******************************************************");
            Game9.log("FINAL : Accuracy Factor=");
            Game9.log("FINAL : Brave Factor=");
        }
        // The loop starts at index 1, so the player at index 0 is not updated from here.
        for (int i = 1; i < objects.size(); i++) {
            objects.get(i).update(dt, renderBatcher);
        }
        int effectCount = effects.size();
        // Removes in place. After index j is removed, j steps back and the cached count shrinks,
        // so the popup that shifted into slot j is still visited and the loop never reads past the
        // shorter list. Example: with three popups where the first expires, j returns to 0 and the
        // former second popup is updated next.
        for (int j = 0; j < effectCount; j++) {
            if (!effects.get(j).update(dt)) {
                effects.remove(j--);
                effectCount--;
            }
        }
        // Flips parity once per frame, after all objects and popups have run, so they all see the
        // same value during one update.
        toggleParity();
    }

    /**
     * Usage counters for the three last model indices. Nothing here resets them, so they build up
     * over every buildDisks call and are logged at the end of each one.
     */
    static int lastDiskCount = 0;
    static int secondLastDiskCount = 0;
    static int thirdLastDiskCount = 0;
    static long timeStamp = 1L;


    public static void tick(float delta) {

    }

    /**
     * Starts a new run: the score mixer goes back to 1 and the score popups are dropped. The
     * objects and phase are left as they are.
     */
    public static void reset() {
        initMixer();
        effects.clear();
    }

    /**
     * Returns the new Player when the four fixed objects are rebuilt, and null when keepPlayer
     * keeps the existing ones, so a caller passing true must already hold its player. In both
     * cases the disks from the previous load are gone before buildDisks appends the new set.
     */
    public static Player loadWorld(boolean keepPlayer) {
        // Every load restarts in phase 0, so update passes dt 0 until stopWorld sets phase 4.
        phase = 0;
        parity = 0;
        altParity = 1;
        progress = 0;
        sequence = 0;
        initMixer();
        Player player = null;
        loader = null;
        int objStartIndex = objects.size();
        int needPlayerLoad = 1;
        // More than three objects means the four fixed ones exist, so only the disks after them
        // are dropped. With three or fewer objects, or without keepPlayer, the list is cleared and
        // rebuilt.
        if (objStartIndex > 3 && keepPlayer) {
            Game9.log("World.ReLoad()");
            // Removing index 4 each time lets the later entries shift down, and the loop stops
            // once exactly four remain. Example: 30 objects take 26 removals.
            while (4 < objStartIndex) {
                objects.remove(4);
                objStartIndex--;
            }
            // Zero skips the block below that creates the fixed objects.
            needPlayerLoad = 0;

        } else {
            Game9.log("World.Load()");
            objects.clear();
        }

        progress = 0;
        // The palette is chosen before the disks. setupLevelColors ends by reseeding the shared
        // random from the clock, and buildDisks reseeds it from the stage, so the disk layout does
        // not depend on how many draws the palette took.
        setupLevelColors(progress);

        if (needPlayerLoad != 0) {
            // On a cleared list, the four add calls at indices 0 to 3 put each fixed object at the
            // index that matches its group id. resetObjects and the disk group ids rely on this.
            player = new Player();
            player.loadProperties(Settings.getCurrentSkinPath());
            player.setTargetPosition(0f, 3.35f, -0.7f);
            player.setGroupId(0);
            player.setState(0);
            player.advanceYaw(0f);
            objects.add(0, player);

            // afterburn
            PlayerLinkedEntity afterburn = new PlayerLinkedEntity();
            afterburn.loadProperties("objects/player-afterburn.object");
            afterburn.setTargetPosition(0, 3.35f, -0.76f);
            afterburn.setGroupId(1);
            objects.add(1, afterburn);

            // axis
            SpecularEntity axis = new SpecularEntity();
            axis.loadProperties("objects/axis.object");
            axis.setTargetPosition(0f, -0.85f, 0f);
            axis.setState(2);
            axis.setGroupId(2);
            // Stretches the axis model to 10 times its height and narrows it to 0.7 across.
            axis.scale.set(0.7f, 10.0f, 0.7f);
            objects.add(2, axis);

            // disk plate
            ModelEntity disk = new ModelEntity();
            disk.loadProperties("objects/disk.object");
            disk.setTargetPosition(0f, -0.85f, 0f);
            disk.setState(2);
            disk.setGroupId(3);
            disk.lit = false;
            objects.add(3, disk);
        }

        // Disks are appended after index 3, so disk i lands at index i + 4.
        buildDisks();

        return player;
    }

    /**
     * Raises each speed factor by its speed step, but only past stage 4 and only while the player
     * is not behind overall or has a streak above 2. If a factor plus its span (speedSpan plus
     * diskFactor) passes its cap of 180, 130 or 100, the factor drops back to 0 rather than being
     * clamped. diskFactor advances on every call and returns to 0 once it exceeds the last
     * diskModels index.
     */
    public static void onLevelComplete() {
        Game9.log("World:Level Complete");
        if (Settings.stage.getValue() > 4 && (Settings.winLoseFactor.getValue() > -1 || Settings.winStreak.getValue() > 2)) {
            // Example for the first tier: factor 20 plus step 10 gives 30, and with span 140 and
            // diskFactor 15 the sum is 185. That is above 180, so the factor becomes 0 for the
            // next build.
            float speedSum0 = Settings.speedFactor0.add(Settings.speedStep0.getValue());
            float speedSum1 = speedSum0 + Settings.speedSpan0.getValue() + Settings.diskFactor.getValue();
            if (speedSum1 > 180.0f) {
                Settings.speedFactor0.setValue(0f);
            }

            speedSum0 = Settings.speedFactor1.add(Settings.speedStep1.getValue());
            speedSum1 = speedSum0 + Settings.speedSpan1.getValue() + Settings.diskFactor.getValue();
            if (speedSum1 > 130.0f) {
                Settings.speedFactor1.setValue(0f);
            }

            speedSum0 = Settings.speedFactor2.add(Settings.speedStep2.getValue());
            speedSum1 = speedSum0 + Settings.speedSpan2.getValue() + Settings.diskFactor.getValue();
            if (speedSum1 > 100.0f) {
                Settings.speedFactor2.setValue(0f);
            }

            Game9.log("World.buildLevel: SPEED INCREASE. winlostFactor=" + Settings.winLoseFactor.getValue() + ", winingStreak=" + Settings.winStreak.getValue());
        } else {
            Game9.log("World.buildLevel: SKIP SPEED INCREASE. winlostFactor=" + Settings.winLoseFactor.getValue() + ", winingStreak=" + Settings.winStreak.getValue());
        }

        // add returns the new value. Example: diskFactor 26 with step 2 reaches 28, which is above
        // the last index 27, so it restarts at 0; 25 plus 2 gives 27 and is kept.
        if (Settings.diskFactor.add(Settings.diskFactorStep.getValue()) > diskModels.length - 1) {
            Settings.diskFactor.setValue(0f);
        }
    }

    /**
     * Needs the layout that loadWorld sets up. It casts index 0 to Player and every index from 4
     * on to Disk, so any other type at those positions throws ClassCastException. Each disk
     * recomputes its speed before the player is reset.
     */
    public static void resetObjects() {
        Game9.log("Winning streak:" + Settings.winStreak.getValue());
        Game9.log("Losing streak:" + Settings.loseStreak.getValue());
        Game9.log("Win\\Lost:" + Settings.winLoseFactor.getValue());
        int dist = objects.size();
        int i;

        // Starts at 4 to skip the player, afterburn, axis and plate.
        for (i = 4; i < dist; i++) {
            ((Disk) objects.get(i)).computeUsedSpeed();
        }
        // This is the same value buildDisks uses as the base for disk group ids.
        currentObjectIndex = 3;
        ((Player) objects.get(0)).reset();
    }

    /**
     * Adds a decaying peak around center to the weights. A center outside the array is moved by
     * one array length in either direction. The wave itself does not wrap and stops at both ends
     * of the array.
     */
    private static void addWeightWave(float[] weights, int center) {
        int dist = weights.length;
        if (center >= dist) {
            center -= dist;
        } else if (center < 0) {
            center += dist;
        }

        // Пик на центре
        float peak = dist * 3.0f + 0.55f;
        // Both halves start at the full peak, so center - 1 and center each get it, and the decay
        // by 0.55 runs outward from that pair. Example with 28 weights and center 5: weights[4]
        // and weights[5] gain 84.55, weights[3] and weights[6] gain about 46.50, and weights[2]
        // and weights[7] gain about 25.58.
        float peakRef = peak;

        // Заполняем от центра к началу массива
        for (int i = center - 1; i >= 0; i--) {
            weights[i] += peakRef;
            peakRef *= 0.55f;
        }

        // Заполняем от центра до конца массива
        for (int i = center; i < dist; i++) {
            weights[i] += peak;
            peak *= 0.55f;
        }
    }

    /**
     * Generates the stage's disks and appends them to objects. Each model index gets a weight made
     * of fixed bonuses plus one to three waves centred on diskFactor, and a disk count is drawn
     * from the stage's band. For each disk, a model index is drawn, remapped by stage rules, given
     * a speed range from its tier and streak state, and then overridden for a few fixed stages.
     * The shared random is seeded from the stage first, so the same stage and settings give the
     * same disks.
     */
    private static void buildDisks() {
        Game9.log("DIFFICULTY: " + Settings.diskFactor.getValue());
        Game9.log("DIFFICULTY SPEED 0: " + Settings.speedFactor0.getValue());
        Game9.log("DIFFICULTY SPEED 1: " + Settings.speedFactor1.getValue());
        Game9.log("DIFFICULTY SPEED 2: " + Settings.speedFactor2.getValue());
        // dist is the number of model indices, 28; it sizes both weights and the counts array at
        // the end.
        int dist = diskModels.length;
        float[] weights = new float[dist];
        for (int i = 0; i < dist; i++) {
            weights[i] = 0;
        }
        // Indices 7 and 8 keep a base weight of 5 each, even where no wave reaches them.
        weights[7] = 5.0f;
        weights[8] = 5.0f;
        int center = (int) Settings.diskFactor.getValue();
        // stage % 3 picks the waves. 0 gives one wave plus 5 more on indices 7 and 8, 1 gives two
        // waves half the array apart, and 2 gives three waves 8 apart. Example: stage 4 with
        // diskFactor 3 falls in case 1, with waves at 3 and 17.
        switch (Settings.stage.getValue() % 3) {
            case 0:
                Game9.log("DIFFICULTY WAVE 0 : " + center);
                addWeightWave(weights, center);
                weights[7] += 5.0f;
                weights[8] += 5.0f;
                break;

            case 1:
                // With diskFactor 20 this is 34, which addWeightWave wraps to 6.
                int midDist = weights.length / 2 + center;
                Game9.log("DIFFICULTY WAVE 1 : " + center + ", " + midDist);
                addWeightWave(weights, center);
                addWeightWave(weights, midDist);
                break;

            // With diskFactor 20 the waves sit at 20, 28 and 36, which addWeightWave wraps to 20,
            // 0 and 8.
            case 2:
            default:
                Game9.log("DIFFICULTY WAVE 2 : " + center + ", " + (center + 7) + ", " + (center + 14));
                addWeightWave(weights, center);
                addWeightWave(weights, center + 8);
                center += 16;
                addWeightWave(weights, center);
                break;
        }
        Game9.log("weight: " + Arrays.toString(weights));

        // Disk count bands as min and max pairs passed to randomRange. Stages below 3 use the
        // first row, then the rows apply below 20, 50, 100, 150 and 200, and stage 200 or more
        // uses 25 and 50.
        int[][] rast = new int[][]{
            new int[]{5, 8},
            new int[]{8, 15},
            new int[]{15, 25},
            new int[]{18, 33},
            new int[]{20, 36},
            new int[]{23, 40}
        };

        // The product is taken in int and widened. The same stage number restarts the shared
        // random at the same point, so the count, models, angles and drawn speeds repeat.
        long seed = Settings.stage.getValue() * 33;
        GameUtils.random.setSeed(seed);
        currentObjectIndex = 3;
        if (Settings.stage.getValue() < 3) {
            diskTotal = GameUtils.randomRange(rast[0][0], rast[0][1], false);
        } else if (Settings.stage.getValue() < 20) {
            diskTotal = GameUtils.randomRange(rast[1][0], rast[1][1], false);
        } else if (Settings.stage.getValue() < 50) {
            diskTotal = GameUtils.randomRange(rast[2][0], rast[2][1], false);
        } else if (Settings.stage.getValue() < 100) {
            diskTotal = GameUtils.randomRange(rast[3][0], rast[3][1], false);
        } else if (Settings.stage.getValue() < 150) {
            diskTotal = GameUtils.randomRange(rast[4][0], rast[4][1], false);
        } else if (Settings.stage.getValue() < 200) {
            diskTotal = GameUtils.randomRange(rast[5][0], rast[5][1], false);
        } else {
            diskTotal = GameUtils.randomRange(25, 50, false);
        }

        // selected keeps the final index for each disk, only for the log summary at the end.
        int[] selected = new int[diskTotal];
        diskFailCounts = null;
        diskFailCounts = new int[diskTotal];

        for (int i = 0; i < diskTotal; i++) {
            ModelEntity mainDisk = new Disk();
            // selectedIdx keeps the drawn index for logging, while diskMapIdx receives every later
            // replacement.
            int selectedIdx = GameUtils.randomWeightedIndex(weights);
            // early and mid hold only while winLoseFactor is below 0. early covers stages up to 13
            // and mid covers stages up to 33, because the checks compare stage + 1.
            boolean early = Settings.stage.getValue() + 1 < 15 && Settings.winLoseFactor.getValue() < 0;
            boolean mid = Settings.stage.getValue() + 1 < 35 && Settings.winLoseFactor.getValue() < 0;
            if (Settings.stage.getValue() + 1 < 45) {
                Settings.winLoseFactor.getValue();
            }
            int diskMapIdx;
            // The remaps run in order on the running diskMapIdx, so a later rule can act on an
            // earlier rule's result but never the reverse. Example at stage 2: a draw of 15
            // becomes 10 here because stage + 1 is below 6, and the rule for stage + 1 below 9
            // then turns 10 into 7.
            if (selectedIdx == 15 && (Settings.stage.getValue() + 1 < 6 || early)) {
                diskMapIdx = selectedIdx - 5;
                Game9.log("FIX SELECTED DISK selected:" + (diskMapIdx + 5) + ", used:" + diskMapIdx);
            } else {
                diskMapIdx = selectedIdx;
            }
            // Index 16 moves to 14 through stage 8, or later while early holds.
            if (diskMapIdx == 16 && (Settings.stage.getValue() + 1 < 10 || early)) {
                diskMapIdx -= 2;
                Game9.log("FIX SELECTED DISK selected:" + (diskMapIdx + 2) + ", used:" + diskMapIdx);
            }
            // Index 19 moves to 17 only when early holds.
            if (diskMapIdx == 19 && early) {
                diskMapIdx -= 2;
                Game9.log("FIX SELECTED DISK selected:" + (diskMapIdx + 2) + ", used:" + diskMapIdx);
            }
            // Indices 22 to 27 move down by 6 while mid holds and by 4 otherwise, so 27 becomes 21
            // or 23 and 22 becomes 16 or 18. The rules above do not check these results again.
            if (diskMapIdx > 21) {
                if (mid) {
                    diskMapIdx -= 6;
                    Game9.log("FIX SELECTED DISK selected:" + (diskMapIdx + 5) + ", used:" + diskMapIdx);
                } else {
                    diskMapIdx -= 4;
                    Game9.log("FIX SELECTED DISK selected:" + (diskMapIdx + 3) + ", used:" + diskMapIdx);
                }
            }
            // Through stage 7, indices 6, 8 and 10, which share one model file, are all replaced
            // by 7.
            if (Settings.stage.getValue() + 1 < 9) {
                if (diskMapIdx == 6 || diskMapIdx == 8 || diskMapIdx == 10) {
                    Game9.log("Marmon Fix");
                    diskMapIdx = 7;
                }
            }
            // From stage 8 through stage 23 the same replacement applies only to the first three
            // disks.
            if (Settings.stage.getValue() + 1 > 8 && Settings.stage.getValue() + 1 < 25) {
                if (i < 3) {
                    if (diskMapIdx == 6 || diskMapIdx == 8 || diskMapIdx == 10) {
                        Game9.log("Marmon Fix");
                        diskMapIdx = 7;
                    }
                }
            }
            // Through stage 13, index 12 becomes 11.
            if (Settings.stage.getValue() + 1 < 15) {
                if (diskMapIdx == 12) {
                    diskMapIdx--;
                    Game9.log("FIX SELECTED DISK selected:" + (diskMapIdx + 1) + ", used:" + diskMapIdx);
                }
            }
            // At stage 4 the disks at positions 4, 8 and 9 are forced to index 5 whatever was
            // drawn, but only those positions the count reaches: position 9 exists only when ten
            // or more disks were drawn.
            if (Settings.stage.getValue() + 1 == 5) {
                if (i == 4 || i == 8 || i == 9) {
                    Game9.log("FIX SELECTED DISK selected:" + diskMapIdx + ", used:5");
                    diskMapIdx = 5;
                }
            }
            // Through stage 13, indices 17 and 18 both become 15.
            if (Settings.stage.getValue() + 1 < 15) {
                if (diskMapIdx == 18 || diskMapIdx == 17) {
                    Game9.log("FIX SELECTED DISK selected:" + diskMapIdx + ", used:15");
                    diskMapIdx = 15;
                }
            }
            // At stage 8 the second disk is forced to index 5.
            if (Settings.stage.getValue() + 1 == 9) {
                if (i == 1) {
                    Game9.log("FIX SELECTED DISK selected:" + diskMapIdx + ", used:5");
                    diskMapIdx = 5;
                }
            }
            if (diskMapIdx == selectedIdx) {
                Game9.log("disk_" + i + ", id:" + diskMapIdx + ": " + diskModels[diskMapIdx]);
            } else {
                Game9.log("disk_" + i + ", id:" + diskMapIdx + ": " + diskModels[diskMapIdx] + ", Original id:" + selectedIdx + ": " + diskModels[selectedIdx]);
            }
            selected[i] = diskMapIdx;
            mainDisk.loadProperties("objects/" + diskModels[diskMapIdx]);

            // These compare against the last three indices, 27, 26 and 25, and count across every
            // build.
            if (diskMapIdx == diskModels.length - 1) {// last
                lastDiskCount++;
            }
            if (diskMapIdx == diskModels.length - 2) {// second to last
                secondLastDiskCount++;
            }
            if (diskMapIdx == diskModels.length - 3) {
                thirdLastDiskCount++;
            }
            // Disks stack upward from height 1 with a gap of 1.45. The group id is i + 4
            // (currentObjectIndex 3 plus 1), which equals the disk's index in objects because exactly four
            // fixed objects come before it.
            mainDisk.setTargetPosition(0f, 1.45f * i + 1f, 0f);
            mainDisk.setGroupId(currentObjectIndex + i + 1);
            mainDisk.setState(0);
            // The start angle also comes from the stage-seeded random, so it repeats along with
            // the layout.
            int angle = GameUtils.randomSteppedRange(0, 360, true, 10);
            // mainDisk was created as a Disk, so the cast holds.
            Disk worldDisk = (Disk) mainDisk;
            worldDisk.resetSpin(angle);
            int rangeMin, rangeMax;
            int step;

            // The speed tier follows the model index. Models 0 to 3 use speedFactor0 with base 40,
            // models 17 and above use speedFactor2 with base 30 and step 5, and the rest use
            // speedFactor1 with base 35. The span above the base is the tune value plus
            // diskFactor. Example: speedFactor1 0, speedSpan1 20 and diskFactor 5 give 35 to 60 in
            // steps of 10.
            if (diskMapIdx < 4) {
                rangeMin = (int) (Settings.speedFactor0.getValue()) + 40;
                rangeMax = (int) (Settings.speedSpan0.getValue() + Settings.diskFactor.getValue()) + rangeMin;
                step = 10;
            } else if (diskMapIdx >= 17) {
                rangeMin = (int) (Settings.speedFactor2.getValue()) + 30;
                rangeMax = (int) (Settings.speedSpan2.getValue() + Settings.diskFactor.getValue()) + rangeMin;
                step = 5;
            } else {
                rangeMin = (int) (Settings.speedFactor1.getValue()) + 35;
                rangeMax = (int) (Settings.speedSpan1.getValue() + Settings.diskFactor.getValue()) + rangeMin;
                step = 10;
            }

            // Lose mode lowers the whole range but keeps its width. The shift is 20 for each step
            // the current streak sits below min(lastWinStreak, 3) + 1, and the new minimum never
            // goes under 30. Example: last 5, streak 1 and range 45..70 give delta 3 and shift 60;
            // the minimum -15 is clamped to 30 and the maximum becomes 55.
            if (Settings.winLoseFactor.getValue() < 0 && Settings.winStreak.getValue() < 4 && Settings.lastWinStreak > 1) {//lose mode
                int peakStreak;
                if (Settings.lastWinStreak < 4) {
                    peakStreak = Settings.lastWinStreak;
                } else {
                    peakStreak = 3;
                }
                int spread = rangeMax - rangeMin;
                int deltaFromBest = peakStreak - (Settings.winStreak.getValue() - 1);
                if (deltaFromBest > 0) {
                    int factor = 20;
                    int centerShift = deltaFromBest * factor;
                    int newMin = rangeMin - centerShift;
                    if (newMin <= 30) {
                        newMin = 30;
                    }
                    int newMax = spread + newMin;
                    Game9.log("Fix min/max. Decriment: " + newMin + "/" + newMax + " was: " + rangeMin + "/" + rangeMax);
                    rangeMin = newMin;
                    rangeMax = newMax;
                }
            } else if (Settings.stage.getValue() + 1 > 12 && Settings.winLoseFactor.getValue() > 2 && Settings.winStreak.getValue() > 3 && Settings.lastWinStreak < 3) {
                // This boost and the win-mode one below both add 5 to the minimum and 10 to the
                // maximum, which widens the range by 5; they differ only in their conditions and
                // log text. Example: 35..60 becomes 40..70.
                rangeMin += 5;
                rangeMax += 10;
                Game9.log("Fix min/max. #1 Increment: " + rangeMin + "/" + rangeMax);
            } else if (Settings.winStreak.getValue() > 4) {//win mode
                rangeMin += 5;
                rangeMax += 10;
                Game9.log("Fix min/max. #2 Increment: " + rangeMin + "/" + rangeMax);
            }
            // The stepped draw comes first. The fixed-stage rules below then overwrite it in
            // order, so the last rule that matches decides.
            float dSpeed = GameUtils.randomSteppedRange(rangeMin, rangeMax, true, step);
            // At stage 11, a disk with index 17 is pinned to 30 unless winLoseFactor is 2 or more.
            if (Settings.stage.getValue() + 1 == 12) {
                if (diskMapIdx == 17) {
                    if (Settings.winLoseFactor.getValue() < 2) {
                        dSpeed = 30f;
                        Game9.log("Fix speed 30");
                    }
                }
            }
            // At stage 4 the sixth disk is pinned to 65 under the same winLoseFactor condition.
            if (Settings.stage.getValue() + 1 == 5) {
                if (i == 5) {
                    if (Settings.winLoseFactor.getValue() < 2) {
                        dSpeed = 65f;
                        Game9.log("Fix speed 65");
                    }
                }
            }
            // At stage 7 with winLoseFactor below 2, the disks at positions 6 and 10 get the
            // negative speeds -50 and -65.
            if (Settings.stage.getValue() + 1 == 8) {
                if (Settings.winLoseFactor.getValue() < 2) {
                    if (i == 6) {
                        dSpeed = -50f;
                    }
                    if (i == 10) {
                        dSpeed = -65f;
                    }
                    Game9.log("Fix speed 50");
                }
            }
            // At stage 4, any disk with index 13 is set to 50 whatever winLoseFactor is.
            if (Settings.stage.getValue() + 1 == 5) {
                if (diskMapIdx == 13) {
                    dSpeed = 50f;
                    Game9.log("Fix speed 50");
                }
            }
            // At stage 4 the fourth disk's speed has its sign flipped after the overrides above,
            // so if that disk has index 13 it ends at -50.
            if (Settings.stage.getValue() + 1 == 5) {
                if (i == 3) {
                    dSpeed = -dSpeed;
                }
            }
            // Runs last. Through stage 23 with winLoseFactor below 1, indices 18 to 21 are set to
            // 50, replacing any earlier value including a flipped one. Example: at stage 4, a
            // fourth disk with index 20 and winLoseFactor 0 is first negated and then set back to
            // 50.
            if (Settings.stage.getValue() + 1 < 25) {
                if (Settings.winLoseFactor.getValue() < 1) {
                    if (diskMapIdx > 17 && diskMapIdx < 22) {
                        dSpeed = 50f;
                        Game9.log("Fix speed 50");
                    }
                }
            }
            // Every chosen speed, including the pinned ones, is scaled by the settings multiplier
            // before it reaches the disk.
            worldDisk.setInitSpeed(dSpeed * Settings.getSpeedMultiplier());
            // Only the first disk is switched to spinning here.
            if (i == 0) {
                worldDisk.spinning = true;
            }
            objects.add(mainDisk);
        }

        Game9.log("selected s_disks id: " + Arrays.toString(selected));
        // Count of how often each model index was used, logged next to selected.
        int[] counts = new int[dist];
        for (int i = 0; i < selected.length; i++) {
            counts[selected[i]]++;
        }
        Game9.log("use count" + Arrays.toString(counts));
        // Reseeds from the clock so random draws after the build no longer follow the stage's
        // sequence.
        GameUtils.random.setSeed(System.currentTimeMillis());
        Game9.log("disk17 total use count: " + lastDiskCount);
        Game9.log("disk16 total use count: " + secondLastDiskCount);
        Game9.log("disk15 total use count: " + thirdLastDiskCount);
    }

    /**
     * Rebuilds shadows only when the shadowQuality setting and the existence of the shadow buffer
     * disagree. Bounds are refreshed for every object before phase 4 lets update pass real time.
     */
    public static void stopWorld() {
        if (Settings.shadowQuality != 0 && GameAssets.shadowBuffer == null ||
                Settings.shadowQuality == 0 && GameAssets.shadowBuffer != null) {
            GameAssets.refreshShadows();
        }

        Game9.log("Winning streak:" + Settings.winStreak.getValue());
        Game9.log("Losing streak:" + Settings.loseStreak.getValue());
        Game9.log("Win\\Lost:" + Settings.winLoseFactor.getValue());
        // Bounds are refreshed from index 0, so unlike update this loop includes the player.
        for (int i2 = 0; i2 < objects.size(); i2++) {
            objects.get(i2).updateBounds();
        }
        // From here on, update gives objects and popups the real dt.
        phase = 4;

    }

    //region -- Color Palettes --

    private static int colorStep = 0;
    /**
     * Shared Color objects that each palette generator fills in place with set, so anyone holding
     * these references sees the new values without reassignment.
     */
    public static Color playerColor = new Color();// player
    public static Color axisColor = new Color();// axis
    public static Color diskColor = new Color();// disks
    /**
     * The background fields are filled as follows: backHigh1 from pair 1 with the hue shift,
     * backHigh2 from pair 1 without it, backLow1 from pair 2 with the opposite shift, and backLow2
     * from pair 2 without it.
     */
    public static Color backHigh1 = new Color();
    public static Color backHigh2 = new Color();
    public static Color backLow1 = new Color();
    public static Color backLow2 = new Color();

    public static float difficulty = 0f;
    /**
     * Lightness of the player color from the last palette, on the same 0 to 1 scale as the HSL
     * inputs.
     */
    public static float playerBrightness = 0f;
    public static float axisBrightness = 0f;
    public static Color buttonColor = new Color();
    public static Color buttonBackColor = new Color();
    private static Vector3 tmpVector = new Vector3();
    private static Thread loader = null;
    private static volatile boolean loading = false;
    private static GameUtils.EmptyHolder randomA = null;
    private static GameUtils.EmptyHolder randomB = null;
    private static volatile float loadProgress = 0.0f;
    private static volatile RenderBatcher pendingUpdate = null;

    /**
     * Cycles the palettes D, C, B, A, B, C, D over colorStep 0 to 6 and then returns to 0, so D
     * runs twice in a row at the wrap. Because the random is seeded from the clock, the result
     * does not repeat per stage as it does in setupLevelColors. Every object's onReady is called
     * afterwards, once the shared colors hold the new values.
     */
    public static void nextPalette() {
        GameUtils.random.setSeed(System.currentTimeMillis());
        if (colorStep == 0) {
            generatePaletteD(1);
        } else if (colorStep == 1) {
            generatePaletteC(1);
        } else if (colorStep == 2) {
            generatePaletteB(1);
        } else if (colorStep == 3) {
            generatePaletteA(1);
        } else if (colorStep == 4) {
            generatePaletteB(1);
        } else if (colorStep == 5) {
            generatePaletteC(1);
        } else if (colorStep == 6) {
            generatePaletteD(1);
        } else {
            generatePaletteD(1);
        }
        colorStep++;
        if (colorStep > 6) {
            colorStep = 0;
        }

        int count = objects.size();
        for (int i = 0; i < count; i++) {
            objects.get(i).onReady();
        }
    }

    /**
     * Derives the whole palette from one random player color. The axis takes roughly the opposite
     * hue, the disk a nearby hue, and the backgrounds start from the disk hue with the disk
     * lightness flipped around 0.5. Lightness is pushed apart where parts would sit too close, and
     * axis or disk colors much brighter than the player are dimmed. lightnessMode 0 uses fixed
     * offsets and any other value uses randomized ones; every call shown passes 1.
     */
    private static void generatePaletteA(int lightnessMode) {
        Game9.log("----------------- generateColor1 -----------------");

        // make "soft" player color
        float random_hue = (float) GameUtils.random.nextInt(360);
        // The player hue is a whole number of degrees from 0 to 359, and the lightness falls
        // between 0.05 and 0.85, which keeps the player away from pure black and white.
        float random_sat = GameUtils.random.nextFloat();
        float random_l = GameUtils.random.nextFloat() * 0.8f + 0.05f;
        RgbHslColor hslPlayer = new RgbHslColor();
        RgbHslColor hslDisk = new RgbHslColor();
        RgbHslColor hslAxis = new RgbHslColor();
        RgbHslColor hslBack1High = new RgbHslColor();
        RgbHslColor hslBack1Low = new RgbHslColor();
        RgbHslColor hslBack2High = new RgbHslColor();
        RgbHslColor hslBack2Low = new RgbHslColor();

        Game9.log("Color player: hue=" + random_hue + ", sat=" + random_sat + " sat=" + (random_sat * 255) + ", lit=" + random_l + " lit=" + (random_l * 255));
        hslPlayer.setHsl(random_hue, random_sat, random_l);
        hslPlayer.hslToRgb();

        // make axis color
        float axis_sat = GameUtils.random.nextFloat() * 0.2f + 0.1f;
        // In mode 1 the offset is 180 minus (10 minus n) for n from 0 to 20, which is 170 to 190
        // degrees. A single wrap by 360 is enough because the sum stays below 720.
        float axis_hue;
        if (lightnessMode == 0) {
            axis_hue = random_hue + 180.0f;
        } else {
            axis_hue = random_hue + (180.0f - (10.0f - GameUtils.random.nextInt(21)));
        }
        if (axis_hue > 360.0f) {
            axis_hue -= 360.0f;
        }
        if (axis_hue < 0.0f) {
            axis_hue += 360.0f;
        }
        // Axis lightness is the player's lightness shifted by 0.5 and scaled by 0.8. Example:
        // player 0.3 gives 0.64, and player 0.6 gives 0.08, which mode 1 raises to 0.18.
        float axis_l = (random_l > 0.5f ? random_l - 0.5f : random_l + 0.5f) * 0.8f;
        if (lightnessMode == 0) {
            axis_l += 0.1f;
        } else {
            if (axis_l < 0.2f) {
                axis_l += 0.1f;
            }
        }

        Game9.log("Color axis: hue=" + axis_hue + ", sat=" + axis_sat + " sat=" + (axis_sat * 255) + ", lit=" + axis_l + " lit=" + (axis_l * 255));
        hslAxis.setHsl(axis_hue, axis_sat, axis_l);
        hslAxis.hslToRgb();

        // fix if axis color too bright
        float player_avg = (hslPlayer.red + hslPlayer.green + hslPlayer.blue) / 3.0f;
        // Compares the average RGB of axis and player. Above a ratio of 1.5 the axis RGB is scaled
        // by 0.65 and its HSL recomputed from the dimmed RGB, because the colors are converted
        // from HSL again before use.
        float axis_avg = (hslAxis.red + hslAxis.green + hslAxis.blue) / 3.0f;
        if (axis_avg / player_avg > 1.5f) {
            hslAxis.scale(0.65f);
            hslAxis.rgbToHsl();
            Game9.log("Color axis (fixed): hue=" + (hslAxis.hue * 360) + ", sat=" + hslAxis.saturation + " sat=" + (hslAxis.saturation * 255) + ", lit=" + hslAxis.lightness + " lit=" + (hslAxis.lightness * 255));
        }

        // make disk color
        float disk_hue;
        // Mode 1 moves the disk hue 6 to 20 degrees to a random side of the player hue.
        if (lightnessMode == 0) {
            disk_hue = random_hue + (GameUtils.random.nextBoolean() ? 6.0f : -6.0f);
        } else {
            disk_hue = random_hue + (GameUtils.random.nextBoolean() ? 1.0f : -1.0f) * (GameUtils.random.nextInt(15) + 6);
        }
        if (disk_hue > 360.0f) {
            disk_hue -= 360.0f;
        }
        if (disk_hue < 0.0f) {
            disk_hue += 360.0f;
        }
        // Mode 1 keeps saturation below 1 by stepping back to random_sat minus 0.25. Example: 0.9
        // gives 1.15, which becomes 0.65, whereas mode 0 would wrap it to 0.15.
        float disk_sat = random_sat + 0.25f;
        if (lightnessMode == 0) {
            if (disk_sat > 1.0f) {
                disk_sat -= 1.0f;
            }
        } else {
            if (!(disk_sat < 1.0f)) {
                disk_sat = random_sat - 0.25f;
            }
        }

        // Disk lightness uses the same 0.5 flip as the axis, scaled by 0.6 and raised by 0.2, so
        // it starts between 0.2 and 0.8.
        float disk_l = (random_l > 0.5f ? random_l - 0.5f : random_l + 0.5f) * 0.6f + 0.2f;

        // When axis and disk both come out dark, the disk is lifted by 0.3; in mode 1, when both
        // are light, it is lowered by 0.3, so the two end up further apart.
        if (lightnessMode == 0) {
            if (axis_l < 0.15 && disk_l < 0.15) {
                disk_l += 0.3f;
            }
        } else {
            if (axis_l < 0.15 && disk_l < 0.21) {
                disk_l += 0.3f;
            }
            if (axis_l > 0.7f && disk_l > 0.7) {
                disk_l -= 0.3f;
            }
        }

        // lightness difference player <-> disk
        if (lightnessMode == 0) {
            float diff = random_l - disk_l;
            if (diff > 0 && diff < 0.2) {
                disk_l -= 0.2f;
            } else if (diff <= 0 && diff > -0.2) {
                disk_l += 0.2f;
            }
        } else {
            // Mode 1 only separates the colors at the extremes. A player above 0.7 with a disk
            // less than 0.2 darker pushes the disk down by 0.2, a player below 0.3 with a disk
            // less than 0.2 lighter pushes it up, and equal lightness moves the disk 0.2 away
            // toward the middle.
            if (random_l > disk_l && random_l > 0.7 && random_l - disk_l < 0.2f) {
                disk_l -= 0.2f;
            } else if (random_l < disk_l && random_l < 0.3 && disk_l - random_l < 0.2f) {
                disk_l += 0.2f;
            } else if (random_l == disk_l && random_l > 0.5) {
                disk_l -= 0.2f;
            } else if (random_l == disk_l && random_l <= 0.5) {
                disk_l += 0.2f;
            }
        }

        Game9.log("Color disk: hue=" + disk_hue + ", sat=" + disk_sat + " sat=" + (disk_sat * 255) + ", lit=" + disk_l + " lit=" + (disk_l * 255));
        hslDisk.setHsl(disk_hue, disk_sat, disk_l);
        hslDisk.hslToRgb();

        // fix if disk color too bright
        float disk_avg = (hslDisk.red + hslDisk.green + hslDisk.blue) / 3.0f;
        // The disk gets the same brightness test against the player, with a milder scale of 0.7.
        if (disk_avg / player_avg > 1.5f) {
            hslDisk.scale(0.7f);
            hslDisk.rgbToHsl();
            Game9.log("Color disk (fixed): hue=" + (hslDisk.hue * 360) + ", sat=" + hslDisk.saturation + " sat=" + (hslDisk.saturation * 255) + ", lit=" + hslDisk.lightness + " lit=" + (hslDisk.lightness * 255));
        }

        // make background colors
        float back_hue1 = disk_hue;
        float back_hue2;
        if (lightnessMode == 0) {
            back_hue2 = back_hue1 + (!GameUtils.random.nextBoolean() ? -10.0f : 10.0f);
        } else {
            float d = GameUtils.random.nextBoolean() ? 1.0f : -1.0f;
            float t = GameUtils.random.nextBoolean() ? 1.0f : -1.0f;
            // In mode 1, background 1 moves 15 to 36 degrees to a random side of the disk hue, and
            // background 2 sits 10 degrees from it in another random direction.
            back_hue1 += d * (GameUtils.random.nextInt(22) + 15.0f);
            back_hue2 = back_hue1 + t * 10.0f;
        }
        // Background 1 is 0.25 more saturated than the disk. In mode 1 an overflow lowers both sat
        // and disk_sat by 0.25; hslDisk was already set, so the lower disk_sat only feeds
        // background 2.
        float sat = disk_sat + 0.25f;
        if (lightnessMode == 0) {
            if (sat > 1.0f) {
                sat -= 1.0f;
            }
        } else {
            if (sat > 1.0f) {
                sat -= 0.25f;
                disk_sat -= 0.25f;
            }
        }
        // l1 flips the disk lightness around 0.5, l2 sits 0.1 above it and wraps past 1, and the
        // swap leaves l1 as the lighter of the two. Example: disk 0.3 gives l1 0.8 and l2 0.4,
        // while disk 0.75 gives 0.25 and 0.85, which are swapped to 0.85 and 0.25.
        float l1;
        if (disk_l > 0.5f) {
            l1 = disk_l - 0.5f;
        } else {
            l1 = disk_l + 0.5f;
        }
        float l2 = disk_l + 0.1f;
        if (l2 > 1.0f) {
            l2 -= 1.0f;
        }
        if (l1 < l2) {
            float l = l2;
            l2 = l1;
            l1 = l;
        }
        Game9.log("Color back: hue1=" + back_hue1 + ", sat1=" + sat + " sat1=" + (sat * 255) + ", lit1=" + l1 + " lit1=" + (l1 * 255));
        Game9.log("Color back: hue2=" + back_hue2 + ", sat2=" + disk_sat + " sat2=" + (disk_sat * 255) + ", lit2=" + l2 + " lit2=" + (l2 * 255));

        // The High entries shift each pair's hue by 25 degrees in opposite directions, giving each
        // background a second tone at the same saturation and lightness.
        hslBack1High.setHsl(back_hue1 + 25.0f, sat, l1);
        hslBack1Low.setHsl(back_hue1, sat, l1);
        hslBack2High.setHsl(back_hue2 - 25.0f, disk_sat, l2);
        hslBack2Low.setHsl(back_hue2, disk_sat, l2);

        // convert HSL to RGB
        hslPlayer.hslToRgb();
        hslAxis.hslToRgb();
        hslDisk.hslToRgb();
        hslBack1High.hslToRgb();
        hslBack1Low.hslToRgb();
        hslBack2High.hslToRgb();
        hslBack2Low.hslToRgb();

        Game9.log("Color player: r=" + (hslPlayer.red * 255) + ", g=" + (hslPlayer.green * 255) + ", b=" + (hslPlayer.blue * 255));
        Game9.log("Color axis: r=" + (hslAxis.red * 255) + ", g=" + (hslAxis.green * 255) + ", b=" + (hslAxis.blue * 255));
        Game9.log("Color disk: r=" + (hslDisk.red * 255) + ", g=" + (hslDisk.green * 255) + ", b=" + (hslDisk.blue * 255));

        // return as "Color"
        playerBrightness = hslPlayer.lightness;
        playerColor.set(hslPlayer.red, hslPlayer.green, hslPlayer.blue, 1f);
        axisColor.set(hslAxis.red, hslAxis.green, hslAxis.blue, 1f);
        diskColor.set(hslDisk.red, hslDisk.green, hslDisk.blue, 1f);

        backHigh1.set(hslBack1High.red, hslBack1High.green, hslBack1High.blue, 1f);
        backHigh2.set(hslBack1Low.red, hslBack1Low.green, hslBack1Low.blue, 1f);
        backLow1.set(hslBack2High.red, hslBack2High.green, hslBack2High.blue, 1f);
        backLow2.set(hslBack2Low.red, hslBack2Low.green, hslBack2Low.blue, 1f);

    }

    /**
     * Builds a three-way palette: the axis hue sits about 120 degrees to one random side of the
     * player and the disk about 120 degrees to the other side. The lightness, dimming and
     * background steps follow generatePaletteA. Unlike A, the disk saturation wraps below 1 in
     * both modes, and in mode 1 the disk lightness lift uses a threshold of 0.23.
     */
    private static void generatePaletteB(int lightnessMode) {
        Game9.log("----------------- generateColor2 -----------------");

        // make "soft" player color
        float random_hue = (float) GameUtils.random.nextInt(360);
        float random_sat = GameUtils.random.nextFloat();
        float random_l = GameUtils.random.nextFloat() * 0.8f + 0.05f;
        RgbHslColor hslPlayer = new RgbHslColor();
        RgbHslColor hslDisk = new RgbHslColor();
        RgbHslColor hslAxis = new RgbHslColor();
        RgbHslColor hslBack1High = new RgbHslColor();
        RgbHslColor hslBack1Low = new RgbHslColor();
        RgbHslColor hslBack2High = new RgbHslColor();
        RgbHslColor hslBack2Low = new RgbHslColor();

        Game9.log("Color player: hue=" + random_hue + ", sat=" + random_sat + " sat=" + (random_sat * 255) + ", lit=" + random_l + " lit=" + (random_l * 255));
        hslPlayer.setHsl(random_hue, random_sat, random_l);
        hslPlayer.hslToRgb();

        // make axis color
        float r;
        // r picks the side once and is reused with the opposite sign for the disk, so axis and
        // disk fall on opposite sides of the player hue.
        if (GameUtils.random.nextBoolean()) {
            r = 1.0f;
        } else {
            r = -1.0f;
        }
        float axis_sat = GameUtils.random.nextFloat() * 0.2f + 0.1f;
        float axis_hue;
        if (lightnessMode == 0) {
            axis_hue = random_hue + r * 120.0f;
        } else {
            // Mode 1 spreads the offset over 110 to 130 degrees.
            axis_hue = random_hue + (10.0f - GameUtils.random.nextInt(21) + 120.0f) * r;
        }
        if (axis_hue > 360.0f) {
            axis_hue -= 360.0f;
        }
        if (axis_hue < 0.0f) {
            axis_hue += 360.0f;
        }
        // Axis lightness follows generatePaletteA: flipped by 0.5, scaled by 0.8, and raised by
        // 0.1 in mode 0, or in mode 1 only when it is under 0.2.
        float axis_l = (random_l > 0.5f ? random_l - 0.5f : random_l + 0.5f) * 0.8f;
        if (lightnessMode == 0) {
            axis_l += 0.1f;
        } else {
            if (axis_l < 0.2f) {
                axis_l += 0.1f;
            }
        }
        Game9.log("Color axis: hue=" + axis_hue + ", sat=" + axis_sat + " sat=" + (axis_sat * 255) + ", lit=" + axis_l + " lit=" + (axis_l * 255));
        hslAxis.setHsl(axis_hue, axis_sat, axis_l);
        hslAxis.hslToRgb();

        // fix if axis color too bright
        float player_avg = (hslPlayer.red + hslPlayer.green + hslPlayer.blue) / 3.0f;
        float axis_avg = (hslAxis.red + hslAxis.green + hslAxis.blue) / 3.0f;
        if (axis_avg / player_avg > 1.5f) {
            hslAxis.scale(0.65f);
            hslAxis.rgbToHsl();
            Game9.log("Color axis (fixed): hue=" + (hslAxis.hue * 360) + ", sat=" + hslAxis.saturation + " sat=" + (hslAxis.saturation * 255) + ", lit=" + hslAxis.lightness + " lit=" + (hslAxis.lightness * 255));
        }

        // make disk color
        float disk_hue;
        if (lightnessMode == 0) {
            disk_hue = random_hue - r * 120.0f;
        } else {
            disk_hue = random_hue - r * (10.0f - GameUtils.random.nextInt(21) + 120.0f);
        }
        if (disk_hue > 360.0f) {
            disk_hue -= 360.0f;
        }
        if (disk_hue < 0.0f) {
            disk_hue += 360.0f;
        }
        // Saturation above 1 wraps back by subtracting 1 in both modes; for example, a player at
        // 0.9 gives a disk at 0.15.
        float disk_sat = random_sat + 0.25f;
        if (disk_sat > 1.0f) {
            disk_sat -= 1.0f;
        }
        float disk_l = (random_l > 0.5f ? random_l - 0.5f : random_l + 0.5f) * 0.6f + 0.2f;
        if (lightnessMode == 0) {
            if (axis_l < 0.15 && disk_l < 0.15) {
                disk_l += 0.3f;
            }
        } else {
            if (axis_l < 0.15 && disk_l < 0.23) {
                disk_l += 0.3f;
            }
            if (axis_l > 0.7f && disk_l > 0.7) {
                disk_l -= 0.3f;
            }
        }
        if (lightnessMode == 0) {
            float diff = random_l - disk_l;
            if (diff > 0 && diff < 0.2) {
                disk_l -= 0.2f;
            } else if (diff <= 0 && diff > -0.2) {
                disk_l += 0.2f;
            }
        } else {
            if (random_l > disk_l && random_l > 0.7 && random_l - disk_l < 0.2f) {
                disk_l -= 0.2f;
            } else if (random_l < disk_l && random_l < 0.3 && disk_l - random_l < 0.2f) {
                disk_l += 0.2f;
            } else {
                if (random_l == disk_l && random_l > 0.5) {
                    disk_l -= 0.2f;
                } else if (random_l == disk_l && random_l <= 0.5) {
                    disk_l += 0.2f;
                }
            }
        }
        Game9.log("Color disk: hue=" + disk_hue + ", sat=" + disk_sat + " sat=" + (disk_sat * 255) + ", lit=" + disk_l + " lit=" + (disk_l * 255));
        hslDisk.setHsl(disk_hue, disk_sat, disk_l);
        hslDisk.hslToRgb();

        // fix if disk color too bright
        float disk_avg = (hslDisk.red + hslDisk.green + hslDisk.blue) / 3.0f;
        if (disk_avg / player_avg > 1.5f) {
            hslDisk.scale(0.7f);
            hslDisk.rgbToHsl();
            Game9.log("Color disk (fixed): hue=" + (hslDisk.hue * 360) + ", sat=" + hslDisk.saturation + " sat=" + (hslDisk.saturation * 255) + ", lit=" + hslDisk.lightness + " lit=" + (hslDisk.lightness * 255));
        }

        // make background colors
        float back_hue1 = disk_hue;
        float back_hue2;
        if (lightnessMode == 0) {
            back_hue2 = back_hue1 + (!GameUtils.random.nextBoolean() ? -10.0f : 10.0f);
        } else {
            float d = GameUtils.random.nextBoolean() ? 1.0f : -1.0f;
            float t = GameUtils.random.nextBoolean() ? 1.0f : -1.0f;
            back_hue1 += d * (GameUtils.random.nextInt(22) + 15.0f);
            back_hue2 = back_hue1 + t * 10.0f;
        }
        float sat = disk_sat + 0.25f;
        if (lightnessMode == 0) {
            if (sat > 1.0f) {
                sat -= 1.0f;
            }
        } else {
            if (sat > 1.0f) {
                sat -= 0.25f;
                disk_sat -= 0.25f;
            }
        }
        // Background lightness follows generatePaletteA: l1 is the disk lightness flipped around
        // 0.5, l2 is 0.1 above it, and the swap keeps l1 as the lighter one.
        float l1;
        if (disk_l > 0.5f) {
            l1 = disk_l - 0.5f;
        } else {
            l1 = disk_l + 0.5f;
        }
        float l2 = disk_l + 0.1f;
        if (l2 > 1.0f) {
            l2 -= 1.0f;
        }
        if (l1 < l2) {
            float l = l2;
            l2 = l1;
            l1 = l;
        }
        Game9.log("Color back: hue1=" + back_hue1 + ", sat1=" + sat + " sat1=" + (sat * 255) + ", lit1=" + l1 + " lit1=" + (l1 * 255));
        Game9.log("Color back: hue2=" + back_hue2 + ", sat2=" + disk_sat + " sat2=" + (disk_sat * 255) + ", lit2=" + l2 + " lit2=" + (l2 * 255));

        hslBack1High.setHsl(back_hue1 + 25.0f, sat, l1);
        hslBack1Low.setHsl(back_hue1, sat, l1);
        hslBack2High.setHsl(back_hue2 - 25.0f, disk_sat, l2);
        hslBack2Low.setHsl(back_hue2, disk_sat, l2);

        // convert HSL to RGB
        hslPlayer.hslToRgb();
        hslAxis.hslToRgb();
        hslDisk.hslToRgb();
        hslBack1High.hslToRgb();
        hslBack1Low.hslToRgb();
        hslBack2High.hslToRgb();
        hslBack2Low.hslToRgb();

        Game9.log("Color player: r=" + (hslPlayer.red * 255) + ", g=" + (hslPlayer.green * 255) + ", b=" + (hslPlayer.blue * 255));
        Game9.log("Color axis: r=" + (hslAxis.red * 255) + ", g=" + (hslAxis.green * 255) + ", b=" + (hslAxis.blue * 255));
        Game9.log("Color disk: r=" + (hslDisk.red * 255) + ", g=" + (hslDisk.green * 255) + ", b=" + (hslDisk.blue * 255));

        // return as "Color"
        playerBrightness = hslPlayer.lightness;
        playerColor.set(hslPlayer.red, hslPlayer.green, hslPlayer.blue, 1f);
        axisColor.set(hslAxis.red, hslAxis.green, hslAxis.blue, 1f);
        diskColor.set(hslDisk.red, hslDisk.green, hslDisk.blue, 1f);

        backHigh1.set(hslBack1High.red, hslBack1High.green, hslBack1High.blue, 1f);
        backHigh2.set(hslBack1Low.red, hslBack1Low.green, hslBack1Low.blue, 1f);
        backLow1.set(hslBack2High.red, hslBack2High.green, hslBack2High.blue, 1f);
        backLow2.set(hslBack2Low.red, hslBack2Low.green, hslBack2Low.blue, 1f);

    }

    /**
     * Palette with tighter hue spacing: the axis sits about 45 degrees to one side of the player,
     * the disk about 45 degrees to the other, and both backgrounds use the hue opposite the
     * player. Player saturation and lightness come from GameUtils.nextTriangularFloat instead of
     * nextFloat. The disk starts from the player's lightness and is pushed away from it, while the
     * backgrounds take the player's saturation and flipped lightness.
     */
    private static void generatePaletteC(int lightnessMode) {
        Game9.log("----------------- generateColor3 -----------------");

        // make "soft" player color
        float random_hue = (float) GameUtils.random.nextInt(360);
        float random_sat = GameUtils.nextTriangularFloat();
        float random_l = GameUtils.nextTriangularFloat() * 0.8f + 0.05f;
        RgbHslColor hslPlayer = new RgbHslColor();
        RgbHslColor hslDisk = new RgbHslColor();
        RgbHslColor hslAxis = new RgbHslColor();
        RgbHslColor hslBack1High = new RgbHslColor();
        RgbHslColor hslBack1Low = new RgbHslColor();
        RgbHslColor hslBack2High = new RgbHslColor();
        RgbHslColor hslBack2Low = new RgbHslColor();

        Game9.log("Color player: hue=" + random_hue + ", sat=" + random_sat + " sat=" + (random_sat * 255) + ", lit=" + random_l + " lit=" + (random_l * 255));
        hslPlayer.setHsl(random_hue, random_sat, random_l);
        hslPlayer.hslToRgb();

        // make axis color
        float r;
        if (GameUtils.random.nextBoolean()) {
            r = 1.0f;
        } else {
            r = -1.0f;
        }
        float axis_sat = GameUtils.random.nextFloat() * 0.2f + 0.1f;
        float axis_hue;
        if (lightnessMode == 0) {
            axis_hue = random_hue + r * 45.0f;
        } else {
            // Mode 1 offsets range from 40 to 60 degrees.
            axis_hue = random_hue + (GameUtils.random.nextInt(21) + 40) * r;
        }
        if (axis_hue > 360.0f) {
            axis_hue -= 360.0f;
        }
        if (axis_hue < 0.0f) {
            axis_hue += 360.0f;
        }
        // The axis takes the player's lightness flipped by 0.5 without scaling; values near the
        // top are pulled down by 0.05 to 0.15, and values below 0.1 are raised by 0.1. Example:
        // player 0.42 flips to 0.92, which is above 0.9, so it drops by 0.1 to 0.82.
        float axis_l = random_l > 0.5f ? random_l - 0.5f : random_l + 0.5f;
        if (axis_l > 0.95f) {
            axis_l -= 0.15;
        } else if (axis_l > 0.9f) {
            axis_l -= 0.1;
        } else if (axis_l > 0.85f) {
            axis_l -= 0.05;
        } else if (axis_l < 0.1f) {
            axis_l += 0.1;
        }

        Game9.log("Color axis: hue=" + axis_hue + ", sat=" + axis_sat + " sat=" + (axis_sat * 255) + ", lit=" + axis_l + " lit=" + (axis_l * 255));
        hslAxis.setHsl(axis_hue, axis_sat, axis_l);
        hslAxis.hslToRgb();

        // fix if axis color too bright
        float player_avg = (hslPlayer.red + hslPlayer.green + hslPlayer.blue) / 3.0f;
        float axis_avg = (hslAxis.red + hslAxis.green + hslAxis.blue) / 3.0f;
        if (axis_avg / player_avg > 1.5f) {
            hslAxis.scale(0.65f);
            hslAxis.rgbToHsl();
            Game9.log("Color axis (fixed): hue=" + (hslAxis.hue * 360) + ", sat=" + hslAxis.saturation + " sat=" + (hslAxis.saturation * 255) + ", lit=" + hslAxis.lightness + " lit=" + (hslAxis.lightness * 255));
        }

        // make disk color
        float disk_hue;
        if (lightnessMode == 0) {
            disk_hue = random_hue - r * 45.0f;
        } else {
            disk_hue = random_hue - r * (GameUtils.random.nextInt(21) + 40);
        }
        if (disk_hue > 360.0f) {
            disk_hue -= 360.0f;
        }
        if (disk_hue < 0.0f) {
            disk_hue += 360.0f;
        }
        // back_sat stays unwrapped for now. disk_sat takes its wrapped value, and back_sat is
        // wrapped later for background 1.
        float back_sat = 0.25f + random_sat;
        float disk_sat;
        if (back_sat > 1.0f) {
            disk_sat = back_sat - 1.0f;
        } else {
            disk_sat = back_sat;
        }

        float disk_l;
        if (axis_l < 0.15 && random_l < 0.23) {
            disk_l = 0.3f + random_l;
        } else {
            disk_l = random_l;
        }
        if (axis_l > 0.7 && disk_l > 0.7) {
            disk_l -= 0.3f;
        }
        // When disk_l still equals random_l, the last branch moves it 0.2 away toward the middle.
        // Example: a player at 0.6 gives a disk at 0.4, and a player at 0.3 gives 0.5.
        if (random_l > disk_l && random_l > 0.7 && random_l - disk_l < 0.2f) {
            disk_l -= 0.2f;
        } else if (random_l < disk_l && random_l < 0.3 && disk_l - random_l < 0.2f) {
            disk_l += 0.2f;
        } else {
            if (random_l == disk_l && random_l > 0.5) {
                disk_l -= 0.2f;
            } else if (random_l == disk_l && random_l <= 0.5) {
                disk_l += 0.2f;
            }
        }

        Game9.log("Color disk: hue=" + disk_hue + ", sat=" + disk_sat + " sat=" + (disk_sat * 255) + ", lit=" + disk_l + " lit=" + (disk_l * 255));
        hslDisk.setHsl(disk_hue, disk_sat, disk_l);
        hslDisk.hslToRgb();

        // fix if disk color too bright
        float disk_avg = (hslDisk.red + hslDisk.green + hslDisk.blue) / 3.0f;
        if (disk_avg / player_avg > 1.5f) {
            hslDisk.scale(0.7f);
            hslDisk.rgbToHsl();
            Game9.log("Color disk (fixed): hue=" + (hslDisk.hue * 360) + ", sat=" + hslDisk.saturation + " sat=" + (hslDisk.saturation * 255) + ", lit=" + hslDisk.lightness + " lit=" + (hslDisk.lightness * 255));
        }

        // make background colors
        float r_hue = random_hue + 180.0f;
        // Both backgrounds use the hue opposite the player. Background 1 uses the wrapped back_sat
        // and background 2 uses the player's own saturation.
        if (back_sat > 1.0f) {
            back_sat -= 1.0f;
        }
        // l1 flips the player lightness around 0.5 and gains 0.2 when below 0.25. l2 is 0.1 above
        // the player and wraps past 1, and the swap keeps l1 as the lighter one. Example: player
        // 0.6 gives l1 0.3 and l2 0.7, which are swapped to 0.7 and 0.3.
        float l1;
        if (random_l > 0.5f) {
            l1 = random_l - 0.5f;
        } else {
            l1 = random_l + 0.5f;
        }
        if (l1 < 0.25f) {
            l1 += 0.2f;
        }
        float l2 = random_l + 0.1f;
        if (l2 > 1.0f) {
            l2 -= 1.0f;
        }
        if (l1 < l2) {
            float l = l2;
            l2 = l1;
            l1 = l;
        }

        Game9.log("Color back: hue1=" + r_hue + ", sat1=" + back_sat + " sat1=" + (back_sat * 255) + ", lit1=" + l1 + " lit1=" + (l1 * 255));
        Game9.log("Color back: hue2=" + r_hue + ", sat2=" + random_sat + " sat2=" + (random_sat * 255) + ", lit2=" + l2 + " lit2=" + (l2 * 255));

        // The paired tones here sit 21 degrees either side of the base hue, not the 25 used by
        // generatePaletteA and generatePaletteB.
        hslBack1High.setHsl(r_hue + 21.0f, back_sat, l1);
        hslBack1Low.setHsl(r_hue, back_sat, l1);
        hslBack2High.setHsl(r_hue - 21.0f, random_sat, l2);
        hslBack2Low.setHsl(r_hue, random_sat, l2);

        // convert HSL to RGB
        hslPlayer.hslToRgb();
        hslAxis.hslToRgb();
        hslDisk.hslToRgb();
        hslBack1High.hslToRgb();
        hslBack1Low.hslToRgb();
        hslBack2High.hslToRgb();
        hslBack2Low.hslToRgb();

        Game9.log("Color player: r=" + (hslPlayer.red * 255) + ", g=" + (hslPlayer.green * 255) + ", b=" + (hslPlayer.blue * 255));
        Game9.log("Color axis: r=" + (hslAxis.red * 255) + ", g=" + (hslAxis.green * 255) + ", b=" + (hslAxis.blue * 255));
        Game9.log("Color disk: r=" + (hslDisk.red * 255) + ", g=" + (hslDisk.green * 255) + ", b=" + (hslDisk.blue * 255));

        // return as "Color"
        playerBrightness = hslPlayer.lightness;
        playerColor.set(hslPlayer.red, hslPlayer.green, hslPlayer.blue, 1f);
        axisColor.set(hslAxis.red, hslAxis.green, hslAxis.blue, 1f);
        diskColor.set(hslDisk.red, hslDisk.green, hslDisk.blue, 1f);

        backHigh1.set(hslBack1High.red, hslBack1High.green, hslBack1High.blue, 1f);
        backHigh2.set(hslBack1Low.red, hslBack1Low.green, hslBack1Low.blue, 1f);
        backLow1.set(hslBack2High.red, hslBack2High.green, hslBack2High.blue, 1f);
        backLow2.set(hslBack2Low.red, hslBack2Low.green, hslBack2Low.blue, 1f);

    }

    /**
     * Palette in quarter turns: the axis sits about 90 degrees from the player, the disk about
     * 180, and both backgrounds further on, all turning in the direction r picks. Player
     * saturation and lightness use the triangular generator as in generatePaletteC. The lightness
     * handling for disk and backgrounds also follows C, with more bands for the axis lightness.
     */
    private static void generatePaletteD(int lightnessMode) {
        Game9.log("----------------- generateColor4 -----------------");

        // make player color
        float random_hue = (float) GameUtils.random.nextInt(360);
        float random_sat = GameUtils.nextTriangularFloat();
        float random_l = GameUtils.nextTriangularFloat() * 0.8f + 0.05f;
        RgbHslColor hslPlayer = new RgbHslColor();
        RgbHslColor hslDisk = new RgbHslColor();
        RgbHslColor hslAxis = new RgbHslColor();
        RgbHslColor hslBack1High = new RgbHslColor();
        RgbHslColor hslBack1Low = new RgbHslColor();
        RgbHslColor hslBack2High = new RgbHslColor();
        RgbHslColor hslBack2Low = new RgbHslColor();

        Game9.log("Color player: hue=" + random_hue + ", sat=" + random_sat + " sat=" + (random_sat * 255) + ", lit=" + random_l + " lit=" + (random_l * 255));
        hslPlayer.setHsl(random_hue, random_sat, random_l);
        hslPlayer.hslToRgb();

        // make axis color
        float r;
        if (GameUtils.random.nextBoolean()) {
            r = 1.0f;
        } else {
            r = -1.0f;
        }
        float axis_sat = GameUtils.random.nextFloat() * 0.2f + 0.1f;
        float axis_hue;
        if (lightnessMode == 0) {
            axis_hue = random_hue + r * 90.0f;
        } else {
            // Mode 1 offsets range from 80 to 100 degrees.
            axis_hue = random_hue + (GameUtils.random.nextInt(21) + 80.0f) * r;
        }
        if (axis_hue > 360.0f) {
            axis_hue -= 360.0f;
        }
        if (axis_hue < 0.0f) {
            axis_hue += 360.0f;
        }
        // Works like generatePaletteC, but the bands from 0.8 upward take off 0.05 to 0.2.
        // Example: player 0.37 flips to 0.87 and drops by 0.1 to 0.77.
        float axis_l = random_l > 0.5f ? random_l - 0.5f : random_l + 0.5f;
        if (axis_l > 0.95f) {
            axis_l -= 0.2;
        } else if (axis_l > 0.9f) {
            axis_l -= 0.15;
        } else if (axis_l > 0.85f) {
            axis_l -= 0.1;
        } else if (axis_l > 0.8f) {
            axis_l -= 0.05;
        } else if (axis_l < 0.1f) {
            axis_l += 0.1;
        }
        Game9.log("Color axis: hue=" + axis_hue + ", sat=" + axis_sat + " sat=" + (axis_sat * 255) + ", lit=" + axis_l + " lit=" + (axis_l * 255));
        hslAxis.setHsl(axis_hue, axis_sat, axis_l);
        hslAxis.hslToRgb();

        // fix if axis color too bright
        float player_avg = (hslPlayer.red + hslPlayer.green + hslPlayer.blue) / 3.0f;
        float axis_avg = (hslAxis.red + hslAxis.green + hslAxis.blue) / 3.0f;
        if (axis_avg / player_avg > 1.5f) {
            hslAxis.scale(0.65f);
            hslAxis.rgbToHsl();
            Game9.log("Color axis (fixed): hue=" + (hslAxis.hue * 360) + ", sat=" + hslAxis.saturation + " sat=" + (hslAxis.saturation * 255) + ", lit=" + hslAxis.lightness + " lit=" + (hslAxis.lightness * 255));
        }

        // make disk color
        float disk_hue;
        // Mode 0 builds on the axis hue, which is already wrapped, so the disk sits 180 degrees
        // from the player. Mode 1 adds a fresh 80 to 100 degree draw to a 90 degree turn, which
        // gives 170 to 190 degrees before wrapping.
        if (lightnessMode == 0) {
            disk_hue = axis_hue + r * 90.0f;
        } else {
            disk_hue = (GameUtils.random.nextInt(21) + 80.0f) * r + (r * 90.0f + random_hue);
        }
        if (disk_hue > 360.0f) {
            disk_hue -= 360.0f;
        }
        if (disk_hue < 0.0f) {
            disk_hue += 360.0f;
        }
        float back_sat = 0.25f + random_sat;
        float disk_sat;
        if (back_sat > 1.0f) {
            disk_sat = back_sat - 1.0f;
        } else {
            disk_sat = back_sat;
        }
        float disk_l;
        if (axis_l < 0.15 && random_l < 0.23) {
            disk_l = 0.3f + random_l;
        } else {
            disk_l = random_l;
        }
        if (axis_l > 0.7 && disk_l > 0.7) {
            disk_l -= 0.3f;
        }
        // As in generatePaletteC, a disk whose lightness equals the player's is moved 0.2 toward
        // the middle.
        if (random_l > disk_l && random_l > 0.7 && random_l - disk_l < 0.2f) {
            disk_l -= 0.2f;
        } else if (random_l < disk_l && random_l < 0.3 && disk_l - random_l < 0.2f) {
            disk_l += 0.2f;
        } else {
            if (random_l == disk_l && random_l > 0.5) {
                disk_l -= 0.2f;
            } else if (random_l == disk_l && random_l <= 0.5) {
                disk_l += 0.2f;
            }
        }
        Game9.log("Color disk: hue=" + disk_hue + ", sat=" + disk_sat + " sat=" + (disk_sat * 255) + ", lit=" + disk_l + " lit=" + (disk_l * 255));
        hslDisk.setHsl(disk_hue, disk_sat, disk_l);
        hslDisk.hslToRgb();
        // fix if disk color too bright
        float disk_avg = (hslDisk.red + hslDisk.green + hslDisk.blue) / 3.0f;
        if (disk_avg / player_avg > 1.5f) {
            hslDisk.scale(0.7f);
            hslDisk.rgbToHsl();
            Game9.log("Color disk (fixed): hue=" + (hslDisk.hue * 360) + ", sat=" + hslDisk.saturation + " sat=" + (hslDisk.saturation * 255) + ", lit=" + hslDisk.lightness + " lit=" + (hslDisk.lightness * 255));
        }

        // make background 2 colors
        float r_hue;
        // In mode 1, r_hue and h2_hue each take their own draw, so the two backgrounds land
        // independently between 260 and 280 degrees from the player. In mode 0 both are the disk
        // hue plus 90.
        if (lightnessMode == 0) {
            r_hue = r * 90.0f + disk_hue;
        } else {
            r_hue = 180.0f * r + random_hue + (GameUtils.random.nextInt(21) + 80.0f) * r;
        }
        if (r_hue > 360.0f) {
            r_hue -= 360.0f;
        }
        if (r_hue < 0.0f) {
            r_hue += 360.0f;
        }

        float h2_hue;
        if (lightnessMode == 0) {
            h2_hue = disk_hue + r * 90.0f;
        } else {
            h2_hue = random_hue + 180.0f * r + r * (GameUtils.random.nextInt(21) + 80.0f);
        }
        if (h2_hue > 360.0f) {
            h2_hue -= 360.0f;
        }
        if (h2_hue < 0.0f) {
            h2_hue += 360.0f;
        }

        // Wraps background 1 saturation; background 2 keeps the player saturation.
        if (back_sat > 1.0f) {
            back_sat -= 1.0f;
        }
        // Uses the same background lightness rule as generatePaletteC, including the 0.2 lift for
        // an l1 below 0.25.
        float l1;
        if (random_l > 0.5f) {
            l1 = random_l - 0.5f;
        } else {
            l1 = random_l + 0.5f;
        }
        if (l1 < 0.25f) {
            l1 += 0.2f;
        }
        float l2 = random_l + 0.1f;
        if (l2 > 1.0f) {
            l2 -= 1.0f;
        }
        if (l1 < l2) {
            float l = l2;
            l2 = l1;
            l1 = l;
        }

        Game9.log("Color back: hue1=" + r_hue + ", sat1=" + back_sat + " sat1=" + (back_sat * 255) + ", lit1=" + l1 + " lit1=" + (l1 * 255));
        Game9.log("Color back: hue2=" + h2_hue + ", sat2=" + random_sat + " sat2=" + (random_sat * 255) + ", lit2=" + l2 + " lit2=" + (l2 * 255));

        hslBack1High.setHsl(r_hue + 21.0f, back_sat, l1);
        hslBack1Low.setHsl(r_hue, back_sat, l1);
        hslBack2High.setHsl(h2_hue - 21.0f, random_sat, l2);
        hslBack2Low.setHsl(h2_hue, random_sat, l2);

        // convert HSL to RGB
        hslPlayer.hslToRgb();
        hslAxis.hslToRgb();
        hslDisk.hslToRgb();
        hslBack1High.hslToRgb();
        hslBack1Low.hslToRgb();
        hslBack2High.hslToRgb();
        hslBack2Low.hslToRgb();

        Game9.log("Color player: r=" + (hslPlayer.red * 255) + ", g=" + (hslPlayer.green * 255) + ", b=" + (hslPlayer.blue * 255));
        Game9.log("Color axis: r=" + (hslAxis.red * 255) + ", g=" + (hslAxis.green * 255) + ", b=" + (hslAxis.blue * 255));
        Game9.log("Color disk: r=" + (hslDisk.red * 255) + ", g=" + (hslDisk.green * 255) + ", b=" + (hslDisk.blue * 255));

        // return as "Color"
        playerBrightness = hslPlayer.lightness;
        playerColor.set(hslPlayer.red, hslPlayer.green, hslPlayer.blue, 1f);
        axisColor.set(hslAxis.red, hslAxis.green, hslAxis.blue, 1f);
        diskColor.set(hslDisk.red, hslDisk.green, hslDisk.blue, 1f);

        backHigh1.set(hslBack1High.red, hslBack1High.green, hslBack1High.blue, 1f);
        backHigh2.set(hslBack1Low.red, hslBack1Low.green, hslBack1Low.blue, 1f);
        backLow1.set(hslBack2High.red, hslBack2High.green, hslBack2High.blue, 1f);
        backLow2.set(hslBack2Low.red, hslBack2Low.green, hslBack2Low.blue, 1f);

    }

    private static void setupLevelColors(int level) {
        lightDirection.set(1.25f, 2.05f, -1.0f).nor();
        lightScale.set(1.0f, 1.0f, 1.0f);
        fogAmount = 0.0f;
        ambientColor.set(0.5254902f, 0.5058824f, 0.41568628f);
        fogNear = 100f;
        fogFar = 40000f;

        int stage = Settings.stage.getValue();
        // stage times 33 is the default seed; stages 0, 9 and 11 add their own offsets to it.
        long seed = stage * 33L;

        if (stage == 0) {
            seed += 16;
        }

        if (stage == 9) {
            seed += 512;
        }

        if (stage == 11) {
            seed += 756;
        }

        GameUtils.random.setSeed(seed);
        // Past stage 21, stage % 5 picks the generator: 1 is A, 2 is B, 3 is C, and 0 or 4 is D.
        // Example: stage 25 uses D and stage 26 uses A.
        if (stage > 21) {
            int r = stage % 5;

            if (r == 1) {
                generatePaletteA(1);
                Game9.log("generateColor1");
            } else if (r == 2) {
                generatePaletteB(1);
                Game9.log("generateColor2");
            } else if (r == 3) {
                generatePaletteC(1);
                Game9.log("generateColor3");
            } else {
                generatePaletteD(1);
                Game9.log("generateColor4");
            }

        } else {
            // special colors for early stages
            if (stage == 0) {
                // Stages 0, 1, 3, 5, 7, 16 and 18 replace the stage seed with their own, so for
                // stage 0 the +16 offset above is overwritten. The other stages up to 21,
                // including 9 and 11, keep the seed set above.
                GameUtils.random.setSeed(11);
                generatePaletteC(1);
            } else if (stage == 1) {
                GameUtils.random.setSeed(81);
                generatePaletteC(1);
            } else if (stage == 3) {
                GameUtils.random.setSeed(21);
                generatePaletteB(1);
            } else if (stage == 5) {
                GameUtils.random.setSeed(211);
                generatePaletteD(1);
            } else if (stage == 7) {
                GameUtils.random.setSeed(301);
                generatePaletteB(1);
            } else if (stage == 16) {
                GameUtils.random.setSeed(131);
                generatePaletteD(1);
            } else if (stage == 18) {
                GameUtils.random.setSeed(141);
                generatePaletteD(1);
            } else {
                generatePaletteD(1);
                Game9.log("generateColor4");
            }
        }

        // Stage 2 tints the generated disk color by scaling each channel separately, cutting green
        // the most; the other colors stay as generated.
        if (stage == 2) {
            diskColor.r *= 0.85f;
            diskColor.g *= 0.15f;
            diskColor.b *= 0.99f;
        }
        // Reseeds from the clock so later random use does not continue the stage's fixed sequence.
        GameUtils.random.setSeed(System.currentTimeMillis());
    }

//endregion
}
