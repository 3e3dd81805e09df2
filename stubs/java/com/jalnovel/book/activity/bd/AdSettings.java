// Stand-in for the Baidu mobile ads SDK's AdSettings (kept in the app's package). No ad service
// is rebuilt, so the keywords go nowhere.
package com.jalnovel.book.activity.bd;

public class AdSettings {

	public static void setKey(String[] keywords) {
	}
}
