package com.eltatro.integralwall.request;

import android.text.TextUtils;

import com.eltatro.integralwall.b.Utils2;
import com.eltatro.integralwall.callback.HttpRequestCallback;
import com.eltatro.integralwall.d.KeyValue;
import com.eltatro.integralwall.util.Signer;
import com.eltatro.integralwall.param.DeviceParams;
import com.eltatro.integralwall.param.MResource;

import java.util.List;

import org.json.JSONObject;

final class ConfigResponseHandler implements HttpRequestCallback {
    private WallApiClient api;
	private final ResponseListener callback;

	ConfigResponseHandler(WallApiClient client,
			ResponseListener callback) {
                this.api = client;
		this.callback = callback;
	}

	@Override
	public final void onSucess(String response) {
		try {
			Signer.getInstance();
			String info = Utils2.decrypt(Signer.generateKey(api.context), response);
			if (TextUtils.isEmpty(info)) {
				callback.onError(api.context.getResources().getString(
						MResource.getIdByName(api.context, "string",
								"ows_net_info_exeception")));
				return;
			}
			String errorInfo = api.parseErrorCode(info);
			if (!TextUtils.isEmpty(errorInfo)) {
				callback.onError(errorInfo);
				return;
			}
			JSONObject jsonObject = new JSONObject(info);
			String status = jsonObject.getString("status");
			String appId = jsonObject.getString("ag");
			String userId = jsonObject.getString("af");
			DeviceParams.setAppId(appId);
			DeviceParams.setUserId(userId);
			String uploadValue = jsonObject.getString("ul");
			if ("1".equals(uploadValue)) {
				api.uploadInstalledApps();
			}

			if (status.equals("1")) {
				List rewardList = api.parser.parseRewardList(info);
				KeyValue notice = api.parser.parseNotice(info);
				callback.onLoaded(rewardList, notice);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			callback.onError(api.context.getResources().getString(
					MResource.getIdByName(api.context, "string",
							"ows_net_info_exeception")));
		}
	}

	@Override
	public final void onFailed(String error) {
		callback.onError(error);
	}

}
