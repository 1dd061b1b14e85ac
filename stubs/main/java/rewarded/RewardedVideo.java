package rewarded;

/**
 * Stands in for a rewarded-video ad service (play-services-ads 8.4.0 has none). Its video needs no
 * network, so it is ready once loaded, and showing it reports it watched to the end, then closed.
 */
public class RewardedVideo {

	public interface Listener {
		void onRewardedVideoLoaded();
		void onRewarded();
		void onRewardedVideoClosed();
	}

	public void load(Listener listener) {
		listener.onRewardedVideoLoaded();
	}

	public void show(Listener listener) {
		listener.onRewarded();
		listener.onRewardedVideoClosed();
	}
}
