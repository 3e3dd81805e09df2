/*
 * Shows a book's comments in pages. The book id comes from the intent, and each load runs
 * Load_comment_r on a new thread. That runnable fetches comment_pageNum for the book and posts the
 * parsed page, or null on error, to mHandler as LOAD_COMMENT. The handler builds the list and
 * footer on the first non-empty page and appends later pages, advancing comment_pageNum only on
 * success. The footer's load-more view and the title bar's return button share onClick.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.jalnovel.book.adapter.CaldanexCommentAdapter;
import com.jalnovel.book.entity.CaldanexComment;
import com.jalnovel.book.entity.CaldanexCommentPage;
import com.jalnovel.book.entity.impl.CaldanexCommentPageBuilder;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.widget.LoadView;
import com.caldanex.open.Caldanex;
import com.caldanex.open.model.CaldanexException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论布局
 */
public class CaldanexCommentListActivity extends Activity implements
		View.OnClickListener {
	public static final int LOAD_COMMENT = 1;
	private ListView comment_listview;
	private CaldanexCommentAdapter adapter_comment;

	private ArrayList<CaldanexComment> comments;

	private LoadView mLoadView;
	
	private int comment_pageNum = 1;
    private int comment_pageSize = 10;
    private int bookId;
    private View comment_no_data;
    private View comment_load_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caldanex_comment_list);
		// Set to -1 when the intent has no bookId, and that value is still sent in the request.
		bookId = getIntent().getIntExtra("bookId", -1);

		comment_listview = (ListView) findViewById(R.id.comment_listview);
		
		mLoadView = new LoadView(this);
		
		mLoadView.findViewById(R.id.load_view_more_yes).setOnClickListener(
				this);
		
		findViewById(R.id.titlebar_return).setOnClickListener(this);

		comment_load_view = findViewById(R.id.comment_load_view);
		comment_no_data = findViewById(R.id.comment_no_data);

		loadComment();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_return:
			finish();
			break;
		case R.id.load_view_more_yes:
			mLoadView.showLoading();
			loadComment();
			break;
		default:
			break;
		}
	}

	public void loadComment() {
		new Thread(Load_comment_r).start();
	}

	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_COMMENT:
				CaldanexCommentPage commentInfo = (CaldanexCommentPage) msg.obj;
				// A null page means the fetch or the parsing failed.
				if (commentInfo == null) {
					Tools.showNetWorkErrorMsg(CaldanexCommentListActivity.this);
				}
				ArrayList<CaldanexComment> mComment = commentInfo == null ? null
						: commentInfo.comments;
				// No adapter yet: an empty first page and a failed first load both show the
				// no-data view, and only a non-empty page builds the list.
				if (adapter_comment == null) {
					if (mComment != null && mComment.size() > 0) {
						comment_listview.setVisibility(View.VISIBLE);
						comment_no_data.setVisibility(View.GONE);
						comment_load_view.setVisibility(View.GONE);
						comments = new ArrayList<CaldanexComment>();
						comments.addAll(mComment);
						adapter_comment = new CaldanexCommentAdapter(comments,
								CaldanexCommentListActivity.this);
						// The footer is added before setAdapter, which older ListView versions
						// require. Passing false makes the footer row non-selectable, so it does
						// not act as a comment item.
						comment_listview.addFooterView(mLoadView, null, false);
						comment_listview.setFooterDividersEnabled(false);
						comment_listview.setAdapter(adapter_comment);
						comment_pageNum++;
						mLoadView.showMoreYes();
					} else {
						comment_no_data.setVisibility(View.VISIBLE);
						comment_listview.setVisibility(View.GONE);
						comment_load_view.setVisibility(View.GONE);
					}
				} else {
					if (mComment != null && mComment.size() > 0) {
						comments.addAll(mComment);
						adapter_comment.notifyDataSetChanged();
						mLoadView.showMoreYes();
						comment_pageNum++;
					} else if (commentInfo == null) {
						mLoadView.showMoreYes();
					} else {
						mLoadView.showMoreNo();
					}
				}
				break;
			default:
				break;
			}
			return true;
		}
	});

	Runnable Load_comment_r = new Runnable() {

		@Override
		public void run() {

			try {
				JSONObject jsonComment = Caldanex.getCommentByBookId(
						comment_pageNum, comment_pageSize, bookId, null);
				CaldanexCommentPageBuilder commentBuilder = new CaldanexCommentPageBuilder();
				CaldanexCommentPage commentInfo = commentBuilder
						.build(jsonComment);
				// Tags the page with the requested book id before handing it to the UI thread.
				commentInfo.bookId = bookId;
				mHandler.obtainMessage(LOAD_COMMENT, commentInfo)
						.sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				// Errors are sent as a null page so the handler can tell a failure from an empty
				// result.
				mHandler.obtainMessage(LOAD_COMMENT, null).sendToTarget();
			} catch (CaldanexException e) {
				e.printStackTrace();
				mHandler.obtainMessage(LOAD_COMMENT, null).sendToTarget();
			}
		}
	};

}
