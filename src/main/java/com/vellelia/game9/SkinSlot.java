/*
 * Tracks whether one skin has been unlocked by reaching a progress goal. configure picks which
 * counter the mode reads and sets the target. Each refresh copies that counter from Settings into
 * progress and unlocks once progress reaches the target, while unlock forces it without a check.
 * All three values live in MaskedValues wrappers and are read through getValue.
 */
package com.vellelia.game9;

public class SkinSlot {

    MaskedValues.MaskedLong progress = new MaskedValues.MaskedLong();
    MaskedValues.MaskedInt target = new MaskedValues.MaskedInt();
    MaskedValues.MaskedInt unlocked = new MaskedValues.MaskedInt();
    /**
     * Stays -1 until configure runs. A mode outside 0 to 5 copies no counter.
     */
    int mode = -1;

    /**
     * Stores 47 minus timerMax as the target that progress must reach. For example, timerMax 7
     * gives 40, so a larger timerMax lowers the target.
     */
    public void configure(int aMode, int timerMax) {
        mode = aMode;

        progress.refresh();

        target.setValue(47 - timerMax);

        unlocked.reset();
    }

    /**
     * Skips the mode and target checks. A later refresh then returns false, since unlocked is
     * already set before that call.
     */
    public void unlock() {
        unlocked.setToOne();
    }

    /**
     * Returns true only when this call changed the unlocked value. When there is no change, it
     * returns false.
     */
    public boolean refresh() {
        // Read before any change, so the result reports only this call's unlock.
        int prevUnlocked = unlocked.getValue();

        // Once the slot is unlocked, progress is no longer updated and every call returns false.
        if (unlocked.isZero()) {

            if (mode == 0)
            {
                // Example: daysInRow 5, score 0 and signInState 2 store a progress of 4.
                Game9.log("Day:" + Settings.daysInRow.getValue());

                // With no score yet and signInState at most 2, one less than the stored value is
                // used.
                if( Settings.score.getValue() > 0 || Game9.signInState > 2 )
                    progress.setValue(Settings.daysInRow.getValue());
                else
                    progress.setValue(Settings.daysInRow.getValue()-1);

            }
            else if (mode == 1)
            {
                // Same rule as mode 0, applied to dayStreak.
                if( Settings.score.getValue() > 0 || Game9.signInState > 2 )
                    progress.setValue(Settings.dayStreak.getValue());
                else
                    progress.setValue(Settings.dayStreak.getValue()-1);
            }
            else if (mode == 2)
            {
                // Stage is copied as is, with no adjustment.
                progress.setValue(Settings.stage.getValue());
            }
            else if (mode == 3)
            {
                // The run in progress counts only once it has a score or signInState is past 2.
                if( Settings.score.getValue() > 0 || Game9.signInState > 2 )
                    progress.setValue(Settings.runCount+1);
                else
                    progress.setValue(Settings.runCount);
            }
            else if (mode == 4)
            {
                // The larger of the score and the best score counts.
                progress.setValue(Math.max(Settings.score.getValue(), Settings.bestScore.getValue()));
            }
            else if (mode == 5)
            {
                // The win streak is copied without the score or sign-in adjustment.
                progress.setValue(Settings.winStreak.getValue());
            }

            // An unknown mode leaves progress as it was, but it is still compared here.
            if (target.getValue() <= progress.getValue()) {
                unlocked.setToOne();
            }

        }

        return prevUnlocked != unlocked.getValue();
    }
}
