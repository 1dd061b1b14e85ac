/*
 * Passes the game's TaskHandler calls to a PlayGames instance and writes what comes back into
 * Game9's static fields: signIn sets signInState 1, onSignedIn sets 2, and onTopScore stores one
 * of three top scores and calls Game9.onStatsUpdated.
 */
package com.vellelia.game9;

import playgames.PlayGames;

/**
 * The game's tasks on the Play Games service: sign-in, the leaderboard (task 0) and its top
 * scores of the day, week and all time (tasks 256 + span), which feed the world-record line.
 */
public class LeaderboardTasks implements TaskHandler, PlayGames.Listener {

	private final PlayGames playGames = new PlayGames();

	@Override
	public void showLeaderboard(int callId) {
		playGames.showLeaderboard(callId);
	}

	@Override
	public void submitScore(int callId, long score) {
		// Scores submitted before sign-in are dropped, not queued.
		if (playGames.isSignedIn()) {
			playGames.submitScore(callId, score);
		}
	}

	@Override
	public void loadTopScore(int callId) {
		if (playGames.isSignedIn()) {
			// The call id minus 256 is the span, so 256 asks for the day, 257 the week and 258 all
			// time, all on leaderboard 0.
			playGames.loadTopScore(0, callId - 256, this);
		}
	}

	@Override
	public void signIn() {
		Game9.signInState = 1;
		playGames.signIn(this);
	}

	@Override
	public boolean isSignedIn() {
		return playGames.isSignedIn();
	}

	@Override
	public void onSignedIn() {
		Game9.signInState = 2;
	}

	@Override
	public void onTopScore(int leaderboard, int span, long score) {
		// Any span other than 0 or 1 is stored as all time.
		if (span == 0) {
			Game9.topScoreDay = score;
		} else if (span == 1) {
			Game9.topScoreWeek = score;
		} else {
			Game9.topScoreAllTime = score;
		}
		Game9.onStatsUpdated();
	}
}
