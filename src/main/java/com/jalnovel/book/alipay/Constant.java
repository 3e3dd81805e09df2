/*
 * Holds one server URL as a shared string constant.
 */
package com.jalnovel.book.alipay;

public class Constant {
	public static final String server_url = "https://msp.alipay.com/x.htm";
}
