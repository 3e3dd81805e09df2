// Stand-in for the iFlytek speech SDK's SpeechError: the error that ends a speaking run.
package com.iflytek.speech;

public class SpeechError extends Exception {

	public SpeechError(int errorCode, String description) {
		super(description);
	}
}
