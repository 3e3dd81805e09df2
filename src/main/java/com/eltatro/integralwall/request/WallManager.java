package com.eltatro.integralwall.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.text.TextUtils;

import com.eltatro.integralwall.OWSWallDisplayActivity;
import com.eltatro.integralwall.WallType;
import com.eltatro.integralwall.c.AnimationResolver;
import com.eltatro.integralwall.c.AnimationType;
import com.eltatro.integralwall.callback.PointCallback;
import com.eltatro.integralwall.callback.ReducePointCallback;
import com.eltatro.integralwall.util.PrefsHelper;
import com.eltatro.integralwall.param.ApiParams;
import com.eltatro.integralwall.param.DeviceParams;
import com.eltatro.integralwall.param.TaskRegistry;

public final class WallManager {

	Context context;
	LocationManager locationManager;
	private WallApiClient api;
	private PrefsHelper prefsHelper;

	public WallManager(Context context) {
		this.context = context;
                TaskRegistry.getInstance();
		this.prefsHelper = new PrefsHelper(context);
		this.prefsHelper.initPrefs(ApiParams.spName);
		api = new WallApiClient(context);	
	}

	public final void initialize() {

		api.queryAppState(new InitCallbackAdapter(this));
	}



	public final void requestPoints(PointCallback callback) {
		if (callback != null) {
			api.queryPoints(callback);
		}
	}

	public final void reducePoints(int value, ReducePointCallback callback) {
		if (callback != null && value > 0) {
			api.reducePoints(value, callback);
		}
	}


	protected final void openWallActivity() {
		Intent intent = new Intent(context,OWSWallDisplayActivity.class);
		try {
			int[] animIds;

			if (!TextUtils.isEmpty(DeviceParams.animation) && (context instanceof android.app.Activity)
					&& DeviceParams.wallType.getValue() == WallType.RECOMMENDED_WALL.getValue()) {
				int animation = Integer.parseInt(DeviceParams.animation);
				switch (animation) {
				case 1:
					animIds = AnimationResolver.getInstance()
							.getAnimIds(context, AnimationType.SLIPPING); // 滑入滑出
					break;
				case 2:
					animIds = AnimationResolver.getInstance()
							.getAnimIds(context, AnimationType.FLIP); // 翻转
					break;
				case 3:
					animIds = AnimationResolver.getInstance()
							.getAnimIds(context, AnimationType.ALPHA); // 透明
					break;
				default:
					animIds = null;
				}
				if (animIds != null && animIds.length == 2) {
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(
							animIds[0], animIds[1]);
				} else {
					context.startActivity(intent);
				}
			} else {
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			context.startActivity(intent);
		}
	}

}
