// Stand-in for the Baidu offer-wall SDK's OffersManager: a wall with no offers, so no points are
// ever earned. Showing it reports the balance, which stays 0.
package com.jalnovel.book.activity.bw;

import android.content.Context;

public class OffersManager {

	private static int points;

	private static PointsChangeListener listener;

	public static void setPointsChangeListener(PointsChangeListener pointsChangeListener) {
		listener = pointsChangeListener;
	}

	public static void showOffers(Context context) {
		if (listener != null) {
			listener.onPointsChanged(points);
		}
	}

	public static void subPoints(Context context, int count) {
		points = Math.max(0, points - count);
	}
}
