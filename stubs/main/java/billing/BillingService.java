package billing;

/**
 * Stands in for the Play Store's in-app billing service. There is no store to pay in here, so
 * every purchase flow ends unpaid.
 */
public class BillingService {

	/** Told how a purchase flow ended; type and id are the caller's, handed back. */
	public interface Listener {
		void onPurchased(int type, int id, String orderId, String token);
		void onPurchaseFailed(int type, int id, String error);
	}

	public void purchase(int type, int id, Listener listener) {
		listener.onPurchaseFailed(type, id, "unpaid");
	}
}
