/*
 * Swaps the thumb drawable of an AbsListView's fast scroller by reflection: it reads the view's
 * private mFastScroller object, then sets that object's mThumbDrawable field to the drawable
 * loaded from the given resource id.
 */
package com.jalnovel.book.util;

import android.graphics.drawable.Drawable;
import android.widget.AbsListView;

import java.lang.reflect.Field;

/**
 * 设置AbsListView的拖动图标 （滚动条图标）
 */
public class AbsListViewUtil {

	public static final String TAG = "AbsListViewUtil";

	public static void setFastScroller(AbsListView view, int resid) {
		// Any reflection failure, such as fields with other names on some platform, is only logged
		// and leaves the thumb unchanged.
		try {
			Field f = AbsListView.class.getDeclaredField("mFastScroller");
			f.setAccessible(true);
			Object o = f.get(view);
			f = f.getType().getDeclaredField("mThumbDrawable");
			f.setAccessible(true);
			Drawable drawable = (Drawable) f.get(o);
			Drawable thumbDrawable = view.getResources().getDrawable(resid);
			f.set(o, thumbDrawable);
		} catch (SecurityException e) {
			Log.i(TAG, e.getMessage());
		} catch (NoSuchFieldException e) {
			Log.i(TAG, e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.i(TAG, e.getMessage());
		} catch (IllegalAccessException e) {
			Log.i(TAG, e.getMessage());
		}
	}
}
