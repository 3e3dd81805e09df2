/*
 * Callbacks taking RssduApi's getMoreWord word array and search result map.
 */
package com.jalnovel.book.api;

import java.util.HashMap;

import org.json.JSONArray;

public interface RssduFunctionInterface {
	void getMoreWord(JSONArray json_words);
	void search(HashMap<String , Object> map);
}
