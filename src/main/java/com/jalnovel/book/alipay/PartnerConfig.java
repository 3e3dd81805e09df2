/*
 * Holds a plugin APK's file name as a shared constant.
 */
package com.jalnovel.book.alipay;

public class PartnerConfig {
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp.apk";
}
