package com.eltatro.integralwall.param;

import com.eltatro.integralwall.WallType;

/**
 * State of the wall shared across the SDK: what the app asked to open and what the wall's server
 * answered.
 */
public final class DeviceParams {
	public static WallType wallType = WallType.INTEGRAL_WALL;
	public static String platformTag = "";
	public static String channelTag = "";
	public static String sessionId = "";
	public static String score = "";
	public static String totalScore = "";
	private static String appId = "";
	private static String userId = "";

	public static void setAppId(String id) {
		appId = id;
	}

	public static void setUserId(String id) {
		userId = id;
	}
}
