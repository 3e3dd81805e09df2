package com.eltatro.integralwall.request;

import android.text.TextUtils;

import com.eltatro.integralwall.b.Utils2;
import com.eltatro.integralwall.callback.HttpRequestCallback;
import com.eltatro.integralwall.util.Signer;

import org.json.JSONObject;

final class ReportResponseHandler implements HttpRequestCallback {

    private WallApiClient api;

    ReportResponseHandler(WallApiClient client) {
        api = client;
	}

	@Override
	public final void onSucess(String response) {
		try {
			Signer.getInstance();
			String errorInfo = Utils2.decrypt(Signer.generateKey(api.context), response);
			if (!TextUtils.isEmpty(errorInfo)) {
				JSONObject jsonObject = new JSONObject(errorInfo);
				String state = jsonObject.getString("state");
				if ("1".equals(state)) {
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onFailed(String desc) {
	}

}
