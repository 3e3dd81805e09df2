package com.eltatro.integralwall.request;

import android.text.TextUtils;

import com.eltatro.integralwall.b.Utils2;
import com.eltatro.integralwall.callback.HttpRequestCallback;
import com.eltatro.integralwall.callback.StateCallback;
import com.eltatro.integralwall.util.Signer;
import com.eltatro.integralwall.param.DeviceParams;
import com.eltatro.integralwall.param.MResource;

import org.json.JSONObject;

final class InitStateHandler implements HttpRequestCallback {

    private WallApiClient api;
	private final StateCallback callback;

	InitStateHandler(WallApiClient client,
			StateCallback callback) {
                api = client;
		this.callback = callback;
	}

	@Override
	public final void onSucess(String response) {
		try {
			Signer.getInstance();
			String errorInfo = Utils2.decrypt(Signer.generateKey(api.context), response);
			if (TextUtils.isEmpty(errorInfo)) {
				callback.onFailed(api.context.getResources().getString(
						MResource.getIdByName(api.context, "string",
								"ows_net_info_exeception")));
			} else {
				JSONObject jsonObject = new JSONObject(errorInfo);
				 String status = (String) jsonObject.get("status");
				if (status.equals("1")) {
					DeviceParams.color = jsonObject.getString("color");
					DeviceParams.animation = jsonObject.getString("animation");
					callback.onSucess();
				} else {
					callback.onFailed(api.context.getResources().getString(
							MResource.getIdByName(api.context, "string",
									"ows_net_info_wall_close")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			callback.onFailed(api.context.getResources().getString(
					MResource.getIdByName(api.context, "string",
							"ows_net_info_exeception")));
		}
	}

	@Override
	public final void onFailed(String desc) {
		callback.onFailed(desc);

	}

}
