/*
 * Returns the user's point balance as text, or an error code.
 */
package com.eltatro.integralwall.callback;

public interface PointCallback {

	void onSucess(String point);

	void onFailed(String errorCode);
}
