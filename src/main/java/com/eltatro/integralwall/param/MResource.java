package com.eltatro.integralwall.param;

import android.content.Context;

/**
 * Looks the SDK's resources up by name in the host app's resources, so the SDK needs no R class.
 */
public final class MResource {

	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
