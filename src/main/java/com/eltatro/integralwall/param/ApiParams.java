package com.eltatro.integralwall.param;

/**
 * The wall's server and the keys of its transport.
 */
public final class ApiParams {
	/** 3DES key (its first 24 bytes) of the KX header and of the item url replies. */
	public static final String signKey = "ExampleWallSignKey201307Owsw";
	/** The app's key on the wall. */
	public static final String appKey = "jalnovel";
	public static final String spName = "ows_wall";

	private static final String HOST = "http://wall.example/ows/";
	public static final String STATE_URL = HOST + "state";
	public static final String LIST_URL = HOST + "list";
	public static final String POINT_URL = HOST + "point";
	public static final String REDUCE_URL = HOST + "reduce";
	public static final String ITEM_URL = HOST + "item";
	public static final String REPORT_URL = HOST + "report";
	public static final String APPS_URL = HOST + "apps";
	public static final String SUGGEST_URL = HOST + "suggest?cb=cb&wd=";
}
