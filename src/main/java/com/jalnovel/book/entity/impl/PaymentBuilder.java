/*
 * Builds Payment entries from JSON holding an id, code, name and fee, and converts arrays entry by
 * entry.
 */
package com.jalnovel.book.entity.impl;

import com.jalnovel.book.entity.Payment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentBuilder extends JSONBuilder<Payment>{
	@Override
	public Payment build(JSONObject jsonObject) throws JSONException {
		Payment payment=new Payment();
		// Missing numbers read as 0 and missing text as an empty string.
		payment.id=jsonObject.optInt("id");
		payment.code=jsonObject.optString("code");
		payment.name=jsonObject.optString("name");
		payment.fee=jsonObject.optInt("fee");
		return payment;
	}

	@Override
	public ArrayList<Payment> build(JSONArray jsonArray) throws JSONException {
		ArrayList<Payment> array = null;
		// A null array gives null. Entries are not skipped, so a non-object entry reaches build as
		// null and throws NullPointerException.
		if(jsonArray != null && !"".equals(jsonArray)){
			array = new ArrayList<Payment>();
			int len = jsonArray.length();
			JSONObject jsonObject;
			for(int i=0; i<len; i++){
				jsonObject = jsonArray.optJSONObject(i);
				Payment payment = build(jsonObject);
				array.add(payment);
			}
		}
		return array;
	}
}
