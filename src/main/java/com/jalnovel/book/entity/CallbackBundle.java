/*
 * A single-method callback that receives its data as a Bundle.
 */
package com.jalnovel.book.entity;

import android.os.Bundle;

/**
 * 刷新UI的接口
 * 
 */
public interface CallbackBundle
{
	public void callback(Bundle bundle);
}
