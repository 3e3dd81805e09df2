package com.eltatro.integralwall;

import android.content.Context;

import com.eltatro.integralwall.callback.PointCallback;
import com.eltatro.integralwall.callback.ReducePointCallback;
import com.eltatro.integralwall.param.DeviceParams;
import com.eltatro.integralwall.request.WallManager;

/**
 * The SDK's calls for the app: open the wall, read the user's points, spend them.
 */
public final class OWSWallInterface {

	/** Opens the wall of the given type once the server says it is open; the flag is not used. */
	public static void requestOpenOWSWall(Context context, WallType type, boolean flag) {
		DeviceParams.wallType = type;
		new WallManager(context).initialize();
	}

	public static void requestUserPoint(Context context, PointCallback callback) {
		new WallManager(context).requestPoints(callback);
	}

	public static void requestUserReducePoint(Context context, int value, ReducePointCallback callback) {
		new WallManager(context).reducePoints(value, callback);
	}
}
