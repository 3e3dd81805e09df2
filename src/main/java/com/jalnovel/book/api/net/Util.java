package com.jalnovel.book.api.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Internet connection utilities
 * 
 */
public class Util {

	/**
	 * Check whether the network is available
	 * @param context The application context
	 * @return 
	 * true if the network connection is available 
	 * false if it is not
	 */
	public static boolean checkNetWorkStatus(Context context) {
		// result stays false unless a network is both reported and available.
		boolean result;
	    ConnectivityManager cm = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	    // Null when there is no default network; the check below treats that as unavailable.
	    NetworkInfo networkinfo = cm.getActiveNetworkInfo();
	 
	    if (networkinfo == null || !networkinfo.isAvailable()) {
	        result = false;
	    } else {
	        result = true;
	    }
	    return result;
	}

	/**
	 * Check whether the connection is WIFI
	 * @param context The application context
	 * @return 
	 * true if the connection is WIFI; or it is not
	 */
	public static boolean isWifiConnection(Context context) {

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A link that is still connecting also counts as WIFI, so true does not mean data can flow
		// yet.
		return mWifi.isConnectedOrConnecting();
	}
}
