package com.eltatro.integralwall.request;

import android.text.TextUtils;

import com.eltatro.integralwall.d.AdItem;
import com.eltatro.integralwall.d.KeyValue;
import com.eltatro.integralwall.param.DeviceParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser {

	public static List parseRewardList(String response)
			throws JSONException {
		List list = new ArrayList();
		JSONObject json = new JSONObject(response);
		JSONArray jsonArr = json.getJSONArray("reward");
		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject jsonObj = jsonArr.getJSONObject(i);
			String cid = jsonObj.getString("cid");
			String title = jsonObj.getString("title");
			String icon = jsonObj.getString("icon");
			String content = jsonObj.getString("summary");
			String req = jsonObj.getString("request");
			String pts = jsonObj.getString("point");
			String unit = jsonObj.getString("unit");
			String reqTimes = jsonObj.getString("times");
			String other = jsonObj.getString("other");
			list.add(new AdItem(cid, title, icon, content, req,
					pts, unit, reqTimes, other, true));
		}
		if (jsonArr.length() != 0) {
			list.add(new AdItem("", "", "", "", "", "", "",
					"", "", false));
		}
		DeviceParams.listType = json.getString("type");
		if (DeviceParams.listType.equals("1")) {
			JSONArray recommendArr = json.getJSONArray("recommend");
			for (int i = 0; i < recommendArr.length(); i++) {
				JSONObject jsonObj = recommendArr.getJSONObject(i);
				String cid = jsonObj.getString("cid");
				String title = jsonObj.getString("title");
				String icon = jsonObj.getString("icon");
				String content = jsonObj.getString("summary");
				String req = jsonObj.getString("request");
				String pts = jsonObj.getString("point");
				String unit = jsonObj.getString("unit");
				String reqTimes = jsonObj.getString("times");
				String other = jsonObj.getString("other");
				list.add(new AdItem(cid, title, icon, content, req,
						pts, unit, reqTimes, other, false));
			}
			if (recommendArr.length() != 0) {
				list.add(new AdItem("", "", "", "", "", "", "",
						"", "", false));
			}
		}
		return list;
	}

	public static KeyValue parseNotice(String response) {
		try {
			JSONObject json = new JSONObject(response);
			JSONObject jsonObject = json.getJSONObject("notice");
			String key = jsonObject.getString("title");
			String value = jsonObject.getString("url");
			if (!TextUtils.isEmpty(key)) {
				return new KeyValue(key, value);
			}
		} catch (Exception exception) {
		}
		return null;
	}

}
