package com.jalnovel.book.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

/** Helpers of the screens' tests: a bounded wait that runs the main looper, the stored login. */
class StoreTestSupport {

	interface Cond {
		boolean ok();
	}

	static void waitFor(Cond c) throws InterruptedException {
		for (int i = 0; i < 500 && !c.ok(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", c.ok());
	}

	/** The stub server's user 13800000000, stored as a password login leaves it. */
	static void login() {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("oauth_token", "tok-13800000000").putString("name", "13800000000")
				.putString("pwd", "123456").putInt("login_mode", 1).commit();
	}

	/** Rows of a list, not counting its header and footer views. */
	static int rows(ListView list) {
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static String started(android.app.Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}
}
