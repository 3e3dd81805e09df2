package com.eltatro.integralwall.param;

import com.eltatro.integralwall.WallType;

/**
 * State of the wall shared across the SDK: what the app asked to open and what the wall's server
 * answered.
 */
public final class DeviceParams {
	public static WallType wallType = WallType.INTEGRAL_WALL;
	public static String color = "";
	public static String animation = "";
	public static String listType = "";
	public static String longitude = "";
	public static String latitude = "";
	private static String appId = "";
	private static String userId = "";

	public static void setAppId(String id) {
		appId = id;
	}

	public static void setUserId(String id) {
		userId = id;
	}
}
