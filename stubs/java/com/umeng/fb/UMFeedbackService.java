// Stand-in for the Umeng feedback SDK's UMFeedbackService. The feedback service is not rebuilt:
// no replies arrive and opening the feedback screen does nothing.
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService {

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void setGoBackButtonVisible() {
	}

	public static void openUmengFeedbackSDK(Context context) {
	}
}
