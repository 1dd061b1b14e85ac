package com.vellelia.game9;

/**
 * Leaderboards are addressed by the int callId given to showLeaderboard, submitScore and loadTopScore.
 */
public interface TaskHandler {
	void showLeaderboard(int callId);
	void submitScore(int callId,long score);
	void loadTopScore(int callId);
	void signIn();
	boolean isSignedIn();
}
