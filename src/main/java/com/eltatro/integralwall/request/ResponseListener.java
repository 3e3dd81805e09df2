package com.eltatro.integralwall.request;

import com.eltatro.integralwall.d.KeyValue;

import java.util.List;

public interface ResponseListener {

	public void onLoaded(List taskList, KeyValue notice);

	public void onError(String errInfo);

}
