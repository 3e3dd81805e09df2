/*
 * Returns an offer's resolved link with its tag, or a failed request.
 */
package com.eltatro.integralwall.callback;

public interface ItemClickCallback {

	void onResponse(String url, String tag);

	void onError();
}
