/*
 * Base class for the JSON converters: each subclass maps one JSONObject to an entity and a
 * JSONArray to a list, each deciding for itself how to handle null and empty input. root holds a
 * key name set through setRoot.
 */
package com.jalnovel.book.entity.impl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @description:JSON转换器抽象类
 * 
 */
public abstract class JSONBuilder<T> {

	protected String root = "";

	public void setRoot(String root) {
		this.root = root;
	}

	public abstract T build(JSONObject jsonObject) throws JSONException;

	public abstract ArrayList<T> build(JSONArray jsonArray) throws JSONException;
}
