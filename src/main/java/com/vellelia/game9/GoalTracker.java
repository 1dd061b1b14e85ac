package com.vellelia.game9;

public class GoalTracker {

    MaskedValues.MaskedLong progress = new MaskedValues.MaskedLong();
    MaskedValues.MaskedInt timer = new MaskedValues.MaskedInt();
    MaskedValues.MaskedInt meter = new MaskedValues.MaskedInt();
    int mode = -1;

    /**
     * Stores 47 minus timerMax as the target that progress must reach. For example, timerMax 7
     * gives 40, so a larger timerMax lowers the target.
     */
    public void start(int aMode, int timerMax) {
        mode = aMode;

        progress.refresh();

        timer.setValue(47 - timerMax);

        meter.reset();
    }

    public void pause() {
        meter.setToOne();
    }

    /**
     * Returns true only when this call changed the meter value. When there is no change, it
     * returns false.
     */
    public boolean update() {
        boolean bRet = false;
        int prevMeterValue = meter.getValue();

        if (meter.isZero()) {

            if (mode == 0)
            {
                Engine.log("Day:" + Settings.survivalDays.getValue());

                // With no score yet and gameState at most 2, one less than the stored value is
                // used.
                if( Engine.currentScore > 0 || Engine.gameState > 2 )
                    progress.setValue(Settings.survivalDays.getValue());
                else
                    progress.setValue(Settings.survivalDays.getValue()-1);

            }
            else if (mode == 1)
            {
                if( Engine.currentScore > 0 || Engine.gameState > 2 )
                    progress.setValue(Settings.survivalPoints.getValue());
                else
                    progress.setValue(Settings.survivalPoints.getValue()-1);
            }
            else if (mode == 2)
            {
                progress.setValue(Settings.achievementsCount.getValue());
            }
            else if (mode == 3)
            {
                // The run in progress counts only once it has a score or gameState is past 2.
                if( Engine.currentScore > 0 || Engine.gameState > 2 )
                    progress.setValue(Settings.runsCount+1);
                else
                    progress.setValue(Settings.runsCount);
            }
            else if (mode == 4)
            {
                // The larger of the collected coins and the coin record counts.
                progress.setValue(Math.max(Settings.coinsCollected.getValue(), Settings.coinsRecord.getValue()));
            }
            else if (mode == 5)
            {
                progress.setValue(Settings.totalScore.getValue());
            }

            // An unknown mode leaves progress as it was, but it is still compared here.
            if (timer.getValue() <= progress.getValue()) {
                meter.setToOne();
            }

        }

        if (prevMeterValue != meter.getValue())
            bRet = true;

        return bRet;
    }
}
