package com.eltatro.integralwall.request;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;

import com.eltatro.integralwall.callback.StateCallback;
import com.eltatro.integralwall.param.DeviceParams;

final class InitCallbackAdapter implements StateCallback{

	private WallManager manager;

	InitCallbackAdapter(WallManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onSucess() {
		manager.locationManager = (LocationManager) manager.context
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setSpeedRequired(false);

		String providerName = manager.locationManager.getBestProvider(
				criteria, true);
		if (!(TextUtils.isEmpty(providerName))) {
			Location location = manager.locationManager
					.getLastKnownLocation(providerName);
			if (location != null) {
				DeviceParams.longitude = location.getLongitude() + "";
				DeviceParams.latitude = location.getLatitude() + "";
			}
		}
		manager.openWallActivity();
		
	}

	@Override
	public final void onFailed(String error) {
		Log.i("OWSWallManager", error);
		
	}

}
