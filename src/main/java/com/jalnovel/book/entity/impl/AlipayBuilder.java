/*
 * Maps a JSON payment-order object to an Alipay record, copying each field as a string.
 */
package com.jalnovel.book.entity.impl;

import com.jalnovel.book.entity.Alipay;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlipayBuilder extends JSONBuilder<Alipay>{
	@Override
	public Alipay build(JSONObject jsonObject) throws JSONException {

		Alipay alipay=new Alipay();
		// optString returns an empty string for missing keys, so no field is left null; total_fee
		// stays text.
		alipay.partner=jsonObject.optString("partner");
		alipay.sign_type=jsonObject.optString("sign_type");
		alipay.sign=jsonObject.optString("sign");
		alipay.notify_url=jsonObject.optString("notify_url");
		alipay.seller=jsonObject.optString("seller");
		alipay.out_trade_no=jsonObject.optString("out_trade_no");
		alipay.subject=jsonObject.optString("subject");
		alipay.body=jsonObject.optString("body");
		alipay.total_fee=jsonObject.optString("total_fee");
		
		return alipay;
	}

	/**
	 * Arrays are not converted: this always returns null.
	 */
	@Override
	public ArrayList<Alipay> build(JSONArray jsonArray) throws JSONException {
		return null;
	}
}
