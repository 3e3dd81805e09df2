/*
 * Integer codes for pay and install-check requests and for success and failure results, counted up
 * from BASE_ID.
 */
package com.jalnovel.book.alipay;

final public class AlixId {

	/* 基础服务号 */
	public static final int BASE_ID = 0;
	public static final int RQF_PAY = BASE_ID + 1;
	public static final int RQF_INSTALL_CHECK = BASE_ID + 2;
	public static final int RETVAL_SUCCESS = BASE_ID + 3;
	public static final int RETVAL_FAILURE = BASE_ID + 4;

}
