// Stand-in for the Baidu mobile ads SDK's InterstitialAdListener.
package com.jalnovel.book.activity.bd;

public interface InterstitialAdListener {

	void onAdReady();

	void onAdPresent();

	void onAdFailed(String reason);

	void onAdDismissed();

	void onAdClick(InterstitialAd ad);
}
