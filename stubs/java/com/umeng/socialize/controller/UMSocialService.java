// Stand-in for the Umeng social SDK's UMSocialService. The share service is not rebuilt: opening
// the share panel does nothing.
package com.umeng.socialize.controller;

import android.app.Activity;

public class UMSocialService {

	public void openShare(Activity activity, boolean forceShow) {
	}
}
