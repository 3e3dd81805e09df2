/*
 * Returns the points deducted and the remaining balance, or an error code.
 */
package com.eltatro.integralwall.callback;

public interface ReducePointCallback {

	void onSucess(String reducePoint, String currentPoint);

	void onFailed(String errorCode);
}
