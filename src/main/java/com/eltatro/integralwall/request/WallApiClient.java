package com.eltatro.integralwall.request;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.eltatro.integralwall.b.Utils2;
import com.eltatro.integralwall.callback.ItemClickCallback;
import com.eltatro.integralwall.callback.PointCallback;
import com.eltatro.integralwall.callback.ReducePointCallback;
import com.eltatro.integralwall.callback.StateCallback;
import com.eltatro.integralwall.http.HttpRequestThread;
import com.eltatro.integralwall.http.KeyValue;
import com.eltatro.integralwall.param.ApiParams;
import com.eltatro.integralwall.param.DeviceParams;
import com.eltatro.integralwall.util.Signer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The wall server's requests. Each is a GET through HttpRequestThread (so it must be called on a
 * thread with a Looper), carries the app key and a signature of its values, and is answered to
 * its handler.
 */
public final class WallApiClient {
	Context context;
	ResponseParser parser = new ResponseParser();

	public WallApiClient(Context context) {
		this.context = context;
	}

	/** The server's error message for a reply with a non-zero "code", else "". */
	String parseErrorCode(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String code = jsonObject.optString("code");
			if (!TextUtils.isEmpty(code) && !"0".equals(code)) {
				return jsonObject.optString("msg", code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public void queryAppState(StateCallback callback) {
		send(ApiParams.STATE_URL, params(), new InitStateHandler(this, callback));
	}

	/** The offers of the wall; a keyword, when not empty, keeps those that match it. */
	public void requestWallList(String keyword, ResponseListener listener) {
		send(ApiParams.LIST_URL, params("wt", String.valueOf(DeviceParams.wallType.getValue()),
				"kw", keyword == null ? "" : keyword), new ConfigResponseHandler(this, listener));
	}

	public void queryPoints(PointCallback callback) {
		send(ApiParams.POINT_URL, params(), new PointResponseHandler(this, callback));
	}

	public void reducePoints(int value, ReducePointCallback callback) {
		send(ApiParams.REDUCE_URL, params("value", String.valueOf(value)),
				new ReducePointResponseHandler(this, callback));
	}

	/** The link of an offer; the tag comes back with it. */
	public void requestItemUrl(String cid, ItemClickCallback callback, String tag) {
		send(ApiParams.ITEM_URL, params("cid", cid), new ItemUrlResponseHandler(this, callback, tag));
	}

	/** Tells the server the user started an offer's download. */
	public void report(String cid) {
		send(ApiParams.REPORT_URL, params("cid", cid), new ReportResponseHandler(this));
	}

	/** Sends the packages the user installed (not the system's) to the server. */
	void uploadInstalledApps() {
		StringBuilder apps = new StringBuilder();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			if (info.applicationInfo != null
					&& (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			if (apps.length() > 0) {
				apps.append(',');
			}
			apps.append(info.packageName);
		}
		send(ApiParams.APPS_URL, params("apps", apps.toString()), new ReportResponseHandler(this));
	}

	private Utils2 params(String... keyValues) {
		List<KeyValue> items = new ArrayList<KeyValue>();
		StringBuilder signed = new StringBuilder(ApiParams.appKey);
		items.add(new KeyValue("ak", ApiParams.appKey));
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			items.add(new KeyValue(keyValues[i], keyValues[i + 1]));
			signed.append(keyValues[i + 1]);
		}
		items.add(new KeyValue("sign", Signer.getInstance().sign(signed.toString())));
		Utils2 params = new Utils2();
		params.setItems(items);
		return params;
	}

	private void send(String url, Utils2 params,
			com.eltatro.integralwall.callback.HttpRequestCallback handler) {
		new HttpRequestThread(context).execute(params, url, handler);
	}
}
