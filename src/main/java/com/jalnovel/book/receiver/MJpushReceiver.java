/*
 * Handles taps on push notifications. When the action is notification-opened, it parses the push's
 * extra JSON. actionId 1 opens the book detail screen for bookId, and actionId 2 opens the url
 * with a view intent. Other actions, other actionId values and JSON parse errors lead to no
 * screen.
 */
package com.jalnovel.book.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.jpush.android.api.JPushInterface;

import com.jalnovel.book.activity.BookDetail;

import org.json.JSONException;
import org.json.JSONObject;

public class MJpushReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
            String content = intent.getExtras().getString(JPushInterface.EXTRA_EXTRA);
            try {
				JSONObject jsonObject = new JSONObject(content);
				// optInt yields 0 when actionId is missing or not numeric, which falls to the
				// default case.
				int actionId = jsonObject.optInt("actionId");
				switch (actionId) {
					case 1://书籍
							int bookId = jsonObject.optInt("bookId");
							Intent in = new Intent(context,BookDetail.class);
							// Starting an activity from a receiver's context requires the new-task
							// flag.
							in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    in.putExtra("bookId", bookId);
						    context.startActivity(in);
						break;
					case 2://活动
						Intent intent_url = new Intent();
						String url = jsonObject.optString("url");
						intent_url.setAction(Intent.ACTION_VIEW);
						intent_url.setData(Uri.parse(url));
						intent_url.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent_url);
						break;
					default:
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
	}
}
