// Stand-in for the China Mobile MM billing SDK's Purchase. The billing service is not installed:
// init and order both answer with the failure code, so nothing is ever paid.
package mm.purchasesdk;

import android.content.Context;

public class Purchase {

	private static final int SERVICE_UNAVAILABLE = -1;

	private static Purchase instance;

	public static synchronized Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	public static String getReason(int code) {
		return code == SERVICE_UNAVAILABLE ? "billing service not installed" : "error " + code;
	}

	public void setAppInfo(String appId, String appKey) {
	}

	public void clearCache(Context context) {
	}

	public void init(Context context, OnPurchaseListener listener) {
		listener.onInitFinish(SERVICE_UNAVAILABLE);
	}

	public void order(Context context, String payCode, int count, OnPurchaseListener listener) {
		listener.onBillingFinish(SERVICE_UNAVAILABLE, null);
	}
}
