package playgames;

import java.util.ArrayList;

/**
 * Stands in for the Google Play Games sign-in and leaderboard service. There is no server: signing
 * in succeeds on request, and a leaderboard is the scores submitted to it in this run, which also
 * answer the top-score queries of the last day, week and all time.
 */
public class PlayGames {

	/** Spans 0, 1 and 2: a day, a week, all time. */
	private static final long[] spanMillis = {24L * 3600 * 1000, 7L * 24 * 3600 * 1000, Long.MAX_VALUE};

	public interface Listener {
		void onSignedIn();
		void onTopScore(int leaderboard, int span, long score);
	}

	private boolean signedIn;
	/** Each entry: leaderboard, score, time submitted. */
	private final ArrayList<long[]> scores = new ArrayList<long[]>();

	public void signIn(Listener listener) {
		signedIn = true;
		listener.onSignedIn();
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	public void submitScore(int leaderboard, long score) {
		scores.add(new long[]{leaderboard, score, System.currentTimeMillis()});
	}

	public void showLeaderboard(int leaderboard) {
		StringBuilder board = new StringBuilder("leaderboard " + leaderboard + ":");
		for (long[] entry : scores) {
			if (entry[0] == leaderboard) {
				board.append(' ').append(entry[1]);
			}
		}
		System.out.println(board);
	}

	/** Answers the best score of the span, 0 when there is none. */
	public void loadTopScore(int leaderboard, int span, Listener listener) {
		long now = System.currentTimeMillis();
		long top = 0;
		for (long[] entry : scores) {
			if (entry[0] == leaderboard && now - entry[2] < spanMillis[span] && entry[1] > top) {
				top = entry[1];
			}
		}
		listener.onTopScore(leaderboard, span, top);
	}
}
