/*
 * Maps a payment-order JSON object to an Orderform, keeping every field as text except the price.
 */
package com.jalnovel.book.entity.impl;

import com.jalnovel.book.entity.Orderform;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderformBuilder extends JSONBuilder<Orderform>{

	@Override
	public Orderform build(JSONObject jsonObject) throws JSONException {
		Orderform ordreform=new Orderform();
		// optString turns missing keys into empty strings.
		ordreform.pid=jsonObject.optString("pid");
		ordreform.pr_encode=jsonObject.optString("pr_encode");
		ordreform.pr_verify=jsonObject.optString("pr_verify");
		ordreform.buyid=jsonObject.optString("buyid");
		ordreform.ptype=jsonObject.optString("ptype");
		ordreform.pname=jsonObject.optString("pname");
		// Float.parseFloat throws NumberFormatException on an empty or non-numeric price; it is
		// swallowed, so price keeps its default.
		try{
		ordreform.price=Float.parseFloat(jsonObject.optString("price"));
		}catch(NumberFormatException e){
			//未处理
		}
		return ordreform;
	}

	/**
	 * Arrays are not converted: this always returns null.
	 */
	@Override
	public ArrayList<Orderform> build(JSONArray jsonArray) throws JSONException {
		return null;
	}

}
