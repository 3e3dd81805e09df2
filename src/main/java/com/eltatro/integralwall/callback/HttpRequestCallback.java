/*
 * Reports the response text on success, or a description on failure.
 */
package com.eltatro.integralwall.callback;

public interface HttpRequestCallback {

	void onSucess(String response);

	void onFailed(String desc);
}
