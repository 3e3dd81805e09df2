/*
 * Builds CardType entries from card JSON, with the "money" value parsed from text into an int. The
 * array build converts each entry in order.
 */
package com.jalnovel.book.entity.impl;

import com.jalnovel.book.entity.CardType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardTypeBuilder extends JSONBuilder<CardType>{
	@Override
	public CardType build(JSONObject jsonObject) throws JSONException {
		CardType cardType=new CardType();
		// The pid field is filled from the "tid" key.
		cardType.pid=jsonObject.optInt("tid");
		cardType.num=jsonObject.optInt("num");
		// A missing or non-numeric money value throws NumberFormatException, which is swallowed,
		// so money keeps its default.
		try{
			cardType.money=Integer.parseInt(jsonObject.optString("money"));
		}catch (NumberFormatException e) {
			//未处理
		}
		cardType.pname=jsonObject.optString("pname");
		return cardType;
	}

	@Override
	public ArrayList<CardType> build(JSONArray jsonArray) throws JSONException {
		ArrayList<CardType> array = null;
		// A null array gives null. Entries are not skipped: a non-object entry reaches build as
		// null and throws NullPointerException.
		if(jsonArray != null && !"".equals(jsonArray)){
			array = new ArrayList<CardType>();
			int len = jsonArray.length();
			JSONObject jsonObject;
			for(int i=0; i<len; i++){
				jsonObject = jsonArray.optJSONObject(i);
				CardType cardType = build(jsonObject);
				array.add(cardType);
			}
		}
		return array;
	}
}
