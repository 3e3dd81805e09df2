package com.eltatro.integralwall.http;

import android.os.Handler;
import android.os.Message;

final class ResultHandler2 extends Handler {
	private HttpRequestThread owner;

	ResultHandler2(HttpRequestThread owner) {
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		int key = msg.what;
		String value = (String) msg.obj;
		if (key == 1) {
			owner.callback.onSucess(value);
		} else {
			owner.callback.onFailed(value);
		}
	}
}
