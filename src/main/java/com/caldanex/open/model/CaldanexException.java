/*
 * Checked exception for the library. It can carry an HTTP status code and, when built from an
 * error JSON body, the server's error text, numeric error code and request value. Any field that
 * the chosen constructor does not set keeps its default: -1 for statusCode and errorCode, null for
 * error and request.
 */
package com.caldanex.open.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CaldanexException extends Exception{
	private static final long serialVersionUID = 227794155769558064L;
	/**
	 * -1 marks a status code or error code that was never set.
	 */
	private int statusCode = -1;
    private int errorCode = -1;
    private String error;
    private String request;

    /**
     * Reads error, error_code and request from the JSON, and any missing key makes the JSON
     * library throw JSONException. The message is msg, a newline, " error:" with the error, "
     * error_code:" with the code, and then the request value with no separator.
     */
    public CaldanexException(String msg, JSONObject json, int statusCode) throws JSONException {
        super(msg + "\n error:" + json.getString("error") + 
                " error_code:" + json.getInt("error_code") + json.getString("request"));
        this.statusCode = statusCode;
        this.errorCode = json.getInt("error_code");
        this.error = json.getString("error");
        this.request = json.getString("request");
    }

    public CaldanexException(Exception cause) {
        super(cause);
    }

    public CaldanexException(String msg) {
        super(msg);
    }
    
    public CaldanexException(String msg, int statusCode) {
        super(msg);
        this.statusCode = statusCode;
    }

    public CaldanexException(String msg, Exception cause) {
        super(msg, cause);
    }

    public CaldanexException(String msg, Exception cause, int statusCode) {
        super(msg, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getRequest() {
        return this.request;
    }

    public String getError() {
        return this.error;
    }
}
