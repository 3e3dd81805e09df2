/*
 * Shows the paged comments of one book, whose id comes from the intent extra bookId, with buttons
 * to write a comment or load more. loadComment starts Load_comment_r on a new thread, which
 * requests page comment_pageNo of comment_pageSize items and posts the result map as LOAD_COMMENT.
 * The handler's first non-empty result creates the adapter and footer; later results append to the
 * same list. comment_pageNo advances only when a page with items arrives, so an empty or failed
 * load leaves the next request on the same page.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.jalnovel.book.adapter.CommentListAdapter;
import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.entity.Comment;
import com.jalnovel.book.widget.LoadView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class CommentListActivity extends Activity implements View.OnClickListener {
	public static final int LOAD_COMMENT = 1;

	private int bookId;// 书籍id

	private ListView comment_listview;
	private CommentListAdapter adapter_comment;
	private ArrayList<Comment> comments;// 存放评论的列表
	private View comment_no_data;
	private View comment_load_view;
	private int comment_pageNo = 1;
	private LoadView mLoadView;
	private int comment_pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_list);

		// -1 when the extra is missing; it is still sent as bookId in each request.
		bookId = getIntent().getIntExtra("bookId", -1);

		comment_listview = (ListView) findViewById(R.id.comment_listview);
		mLoadView = new LoadView(this);
		mLoadView.findViewById(R.id.load_view_more_yes).setOnClickListener(this);
		findViewById(R.id.mSendCommentBtn).setOnClickListener(this);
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

		case R.id.mSendCommentBtn:
			// The send screen only needs the server id, so a bare Bookinfo carrying bookId is
			// passed, with BookDetail choosing its layout.
			Bookinfo bookinfo = new Bookinfo();
			bookinfo.serverId = bookId;
			CommentSendActivity.launch(this, bookinfo, "BookDetail");
			break;
		case R.id.load_view_more_yes:// 点击加载更多的按钮是执行的
			// The footer shows its loading look until LOAD_COMMENT calls showMoreYes or
			// showMoreNo.
			mLoadView.showLoading();
			loadComment();
			break;
		default:
			break;
		}
	}

	Handler mHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_COMMENT:
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				ArrayList<Comment> mComment = null;
				// A null map, from a failed request, is handled the same as an empty page.
				if (map != null) {
					mComment = (ArrayList<Comment>) map.get("comments");
				}

				// adapter_comment being null marks the first load; an empty first page shows the
				// no-data view instead of the list.
				if (adapter_comment == null) {// 第一次加载数据
					if (mComment == null || mComment.size() <= 0) {
						comment_no_data.setVisibility(View.VISIBLE);
						comment_listview.setVisibility(View.GONE);
						comment_load_view.setVisibility(View.GONE);
						mLoadView.showMoreNo();

					} else {
						comment_listview.setVisibility(View.VISIBLE);
						comment_no_data.setVisibility(View.GONE);
						comment_load_view.setVisibility(View.GONE);
						comments = new ArrayList<Comment>();
						comments.addAll(mComment);
						adapter_comment = new CommentListAdapter(comments, CommentListActivity.this);
						// The footer is added before setAdapter, as ListView requires on older
						// platform versions, and is not selectable.
						comment_listview.addFooterView(mLoadView, null, false);
						comment_listview.setFooterDividersEnabled(false);
						comment_listview.setAdapter(adapter_comment);
						comment_pageNo += 1;
						mLoadView.showMoreYes();
					}
				} else {// 加载更多数据
					// An empty later page only switches the footer to its no-more state and leaves
					// the list unchanged.
					if (mComment == null || mComment.size() <= 0) {
						mLoadView.showMoreNo();
					} else {// 加载更多
						comments.addAll(mComment);
						adapter_comment.notifyDataSetChanged();
						mLoadView.showMoreYes();
						comment_pageNo += 1;
					}
				}

				break;
			}
			return true;
		}
	});

	public void loadComment() {
		new Thread(Load_comment_r).start();
	}

	Runnable Load_comment_r = new Runnable() {// 加载评论数据的线程
		@Override
		public void run() {
			// Each caught exception leaves map null, so the handler still always receives
			// LOAD_COMMENT.
			HashMap<String, Object> map = null;
			try {
				RssduApi request = RssduApi.getInstance();
				BookParameters params = new BookParameters();
				// The page number is read here and only advanced later by the handler on the main
				// thread.
				int pageNo = comment_pageNo;
				params.add("bookId", bookId + "");
				params.add("pageNo", pageNo + "");
				params.add("pageSize", comment_pageSize + "");
				map = request.getComments(CommentListActivity.this, params);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			mHandler.obtainMessage(LOAD_COMMENT, map).sendToTarget();
		}
	};

}
