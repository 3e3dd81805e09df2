// Stand-in for the Baidu offer-wall SDK's PointsChangeListener (kept in the app's package).
package com.jalnovel.book.activity.bw;

public interface PointsChangeListener {

	void onPointsChanged(int points);
}
