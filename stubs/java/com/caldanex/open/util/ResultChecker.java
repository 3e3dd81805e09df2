// Stand-in for the Alipay secure-pay result checker: with no Alipay key to verify against, every
// result fails the signature check (1).
package com.caldanex.open.util;

public class ResultChecker {

	private static final int RESULT_CHECK_SIGN_FAILED = 1;

	public ResultChecker(String result) {
	}

	public int checkSign() {
		return RESULT_CHECK_SIGN_FAILED;
	}
}
