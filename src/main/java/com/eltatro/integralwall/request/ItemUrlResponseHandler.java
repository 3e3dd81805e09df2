package com.eltatro.integralwall.request;

import android.text.TextUtils;

import com.eltatro.integralwall.b.Utils2;
import com.eltatro.integralwall.callback.HttpRequestCallback;
import com.eltatro.integralwall.callback.ItemClickCallback;
import com.eltatro.integralwall.param.ApiParams;

import org.json.JSONObject;

final class ItemUrlResponseHandler implements HttpRequestCallback {

	private final ItemClickCallback callback;
	private final String tag;

	ItemUrlResponseHandler(WallApiClient api,
			ItemClickCallback callback, String tag) {
		this.callback = callback;
		this.tag = tag;
	}

	@Override
	public final void onSucess(String response) {
		try {
			String info = Utils2.decrypt(ApiParams.signKey, response);
			if (TextUtils.isEmpty(info)) {
				callback.onError();
				return;
			}
			JSONObject jsonObject = new JSONObject(info);
			String url = (String) jsonObject.get("url");
			callback.onResponse(url, tag);
		} catch (Exception e) {
			e.printStackTrace();
			callback.onError();
		}
	}

	@Override
	public final void onFailed(String desc) {
		callback.onError();

	}

}
