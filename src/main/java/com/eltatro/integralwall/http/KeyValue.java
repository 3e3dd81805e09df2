/*
 * Serializable name and value pair with no setters, which HttpRequestThread turns into one query
 * parameter.
 */
package com.eltatro.integralwall.http;

import java.io.Serializable;

public final class KeyValue implements Serializable {
	private String key;
	private String value;

	public KeyValue(String key, String value) {
		super();
		this.key = key;
		this.value = value;
	}

	public final String getKey() {
		return key;
	}

	public final String getValue() {
		return value;
	}
}
