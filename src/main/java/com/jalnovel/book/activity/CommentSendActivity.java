/*
 * Lets the user type a comment on a book and posts it to the server. launch starts this screen
 * with the book and a from tag that picks the layout. Pressing send copies the text into
 * comment_msg and runs send_comment on a new thread, which shows a progress dialog, calls
 * addBookComment and posts the returned state and a dialog-close message to mHandler. A state of 1
 * shows a success toast and finishes the activity; any other state leaves the screen open with the
 * text.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.util.Log;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentSendActivity extends Activity implements View.OnClickListener {
	/**
	 * Fully qualified class name; launch also uses it as the intent action.
	 */
	public static final String TAG = CommentSendActivity.class.getName();
	private EditText comment_editText;
	private Bookinfo bookinfo;

	/**
	 * Dialog ids and message codes are separate spaces, so dialog_send_comment and
	 * send_comment_state can both be 1.
	 */
	public final int dialog_send_comment = 1;
	public final int send_comment_state = 1;
	public final int send_comment_open_dialog = 2;
	public final int send_comment_close_dialog = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent mIntent = getIntent();
		String from = mIntent.getStringExtra("from");
		bookinfo = (Bookinfo) mIntent.getParcelableExtra("bookinfo");
		Log.d(TAG, "from:" + from);

		// ReaderActivity and BookDetail get different layouts; each must contain the return
		// button, send button and comment_reply_content looked up next.
		if ("ReaderActivity".equals(from)) {
			setContentView(R.layout.read_comment_send);
		} else if ("BookDetail".equals(from)) {
			setContentView(R.layout.bookdetail_comment_send);
		}

		findViewById(R.id.titlebar_return).setOnClickListener(this);
		findViewById(R.id.mSendCommentBtn).setOnClickListener(this);
		comment_editText = (EditText) findViewById(R.id.comment_reply_content);

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Drops the managed progress dialog so it is not kept past the activity.
		removeDialog(dialog_send_comment);
		super.onDestroy();
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Object obj = msg.obj;
			switch (msg.what) {
			case send_comment_state:
				// obj is the Integer boxed from optInt, turned back into an int through its text.
				int state = Integer.parseInt(obj.toString());
				if (state == 1) {
					Resources res = getResources();
					String comment_success = res.getString(R.string.comment_success);
					Toast.makeText(CommentSendActivity.this, comment_success, Toast.LENGTH_LONG).show();
					finish();
				}

				break;
			case send_comment_open_dialog:
				showDialog(dialog_send_comment);
				break;
			case send_comment_close_dialog:
				dismissDialog(dialog_send_comment);
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case dialog_send_comment:
			Resources res = getResources();
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(res.getString(R.string.comment_wait));
			dialog = progressDialog;
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	public static void launch(Context context, Bookinfo bookinfo, String from) {
		// An implicit intent whose action is this class's name, rather than an explicit component.
		Intent intent = new Intent(TAG);
		intent.putExtra("from", from);
		intent.putExtra("bookinfo", bookinfo);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_return:
			finish();
			break;

		case R.id.mSendCommentBtn:
			Editable eidtable = comment_editText.getText();
			// The worker thread reads the comment text from this field.
			comment_msg = eidtable.toString();
			// Only a completely empty string is refused with a toast; anything else, spaces
			// included, is sent.
			if ("".equals(comment_msg)) {
				String msg = getResources().getString(R.string.comment_content);
				Toast.makeText(CommentSendActivity.this, msg, Toast.LENGTH_LONG).show();
			} else {
				new Thread(send_comment).start();
			}
			break;
		default:
			break;
		}
	}

	String comment_msg;
	Runnable send_comment = new Runnable() {
		public void run() {
			try {
				mHandler.obtainMessage(send_comment_open_dialog).sendToTarget();
				RssduApi request = RssduApi.getInstance();
				BookParameters params = new BookParameters();
				params.add("bookId", bookinfo.serverId + "");
				// uid is the name value saved in the private login preferences, or empty when
				// absent.
				params.add("uid", getSharedPreferences("login", Context.MODE_PRIVATE).getString("name", ""));
				params.add("text", comment_msg);
				JSONObject jsonObject = request.addBookComment(CommentSendActivity.this, params);
				// The state message is posted before the close message and both run in that order
				// on the main thread, so on success finish is called first and the dialog is
				// dismissed after.
				mHandler.obtainMessage(send_comment_state, jsonObject.optInt("state")).sendToTarget();
				mHandler.obtainMessage(send_comment_close_dialog).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				// On a network or JSON failure only the dialog is closed, leaving the typed text
				// for another try.
				mHandler.obtainMessage(send_comment_close_dialog).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(send_comment_close_dialog).sendToTarget();
			}

		}
	};
}
