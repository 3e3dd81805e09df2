/*
 * Reports that an operation succeeded, or failed with an error text.
 */
package com.eltatro.integralwall.callback;

public interface StateCallback {

	void onSucess();

	void onFailed(String error);
}
