package com.eltatro.integralwall.request;

import android.text.TextUtils;

import com.eltatro.integralwall.b.Utils2;
import com.eltatro.integralwall.callback.HttpRequestCallback;
import com.eltatro.integralwall.callback.ReducePointCallback;
import com.eltatro.integralwall.util.Signer;
import com.eltatro.integralwall.param.MResource;

import org.json.JSONObject;

final class ReducePointResponseHandler implements HttpRequestCallback {

	private final ReducePointCallback callback;
        private WallApiClient api;
	ReducePointResponseHandler(WallApiClient client,
			ReducePointCallback callback) {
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
				return;
			} 
			
			String info = api.parseErrorCode(errorInfo);
			if (!TextUtils.isEmpty(info)) {
				callback.onFailed(info);
				return;
			}
			JSONObject jsonObject = new JSONObject(errorInfo);
			String status = jsonObject.getString("status");
			if (status.equals("1")) {
				String point = jsonObject.getString("reducedPoint");
				String totalPoint = jsonObject.getString("point");
				callback.onSucess(point, totalPoint);

			}
		} catch (Exception exception) {
			exception.printStackTrace();
			callback.onFailed(api.context.getResources().getString(
					MResource.getIdByName(api.context, "string",
							"ows_net_info_exeception")));
		}
	}

	@Override
	public final void onFailed(String error) {
		callback.onFailed(error);

	}

}
