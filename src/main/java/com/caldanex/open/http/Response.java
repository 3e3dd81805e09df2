/*
 * Holds the HTTP status code and body text of a single response, with a getter and setter for each
 * and no parsing.
 */
package com.caldanex.open.http;

public class Response {
	
	private int mStatusCode;
	private String mResponseAsString;
	
	public Response(int statusCode,String response){
		mStatusCode = statusCode;
		mResponseAsString = response;
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}

	public String getResponseAsString() {
		return mResponseAsString;
	}

	public void setResponseAsString(String responseAsString) {
		mResponseAsString = responseAsString;
	}
}
