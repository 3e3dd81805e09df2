/*
 * Mutable app-wide static counters, both starting at zero.
 */
package com.jalnovel.book.util;

public class StaticInt {
	/**
	 * 页面传过来的bookNumber
	 */
	public static int bookNumber=0; 
	/**
	 * 传书总页数
	 */
	public static int realTotalRow=0;
	
}
