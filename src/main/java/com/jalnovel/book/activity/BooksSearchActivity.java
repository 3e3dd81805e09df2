/*
 * Searches the book catalogue by keyword and pages through the results, with a list of popular
 * keywords shown before any search. Network calls run on new worker threads (getMoreWord_r once at
 * start, one search_r per page) and return their results as messages to mHandler, which updates
 * the lists on the UI thread. One panel is shown at a time (keyword list, loading view, results,
 * no-result or network error), switched by showWordView, showLoadView, showResults and
 * showNetError. A new search must clear bookinfos and set search_pageNo to 1 before calling
 * search, and search_generation lets mHandler drop replies from a search that has since been
 * replaced.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.book.adapter.BookAdapter;
import com.jalnovel.book.adapter.KeywordAdapter;
import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.widget.LoadView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the item-click listener for both lists, the click listener for the back image, search
 * button, text field and footer load-more button, and the scroll listener for the result list.
 */
public class BooksSearchActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		AbsListView.OnScrollListener {

	private final String TAG = "BooksSearch";

	EditText txt_keyword;// 搜索框
	ImageButton btn_search;// 搜索按钮
	/**
	 * One-based number of the result page last requested; a new search resets it to 1 and the
	 * footer's load-more button increments it.
	 */
	int search_pageNo = 1;// 第一页
	int search_pageSize = 20;// 每页显示的条数
	/**
	 * Total reported by the server, assigned when a later page is appended.
	 */
	private int search_count = 0;// 检索结果的总数
	/**
	 * Incremented each time page 1 of a search is requested. Each search_r copies the value, and
	 * mHandler discards replies whose copy no longer matches, so a slow reply for an old keyword
	 * is not appended to a new list.
	 */
	private int search_generation = 0;

	/** 最近热门搜索的文字条数 */
	private int more_keys_pageNo = 1;// 第一页
	/**
	 * Page size for the popular-keyword request; that request runs only once, from onCreate.
	 */
	private int more_keys_pageSize = 30;// 每页显示的条数
	/**
	 * Keyword of the current search; it is set when a search starts and cleared by the back key,
	 * while the requests themselves read the text field.
	 */
	String word;// 需要检索的关键字

	private ListView result_list;// 检索相关书籍的结果列表
	private ListView books_search_keywords;// 热门搜索的列表
	private KeywordAdapter keywordAdapter;// 热门搜索适配器
	private ArrayList<String> keywords;// 热门搜索的列表类

	private BookAdapter bookAdapter = null;
	/**
	 * Backing list of bookAdapter. It is changed only on the UI thread (click handlers, onKeyUp
	 * and search(map) via mHandler), and each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<Bookinfo> bookinfos = null;

	/** 改变搜索个数时的view */
	private TextView result_count;
	private View rl_search_keywords; // 当前搜索的个数
	/**
	 * Footer row of result_list, with load-more, loading and no-more states; its adapter position
	 * equals bookinfos.size().
	 */
	private LoadView mLoadView;

	private View load_view, net_error, ll_no_result;

	/** 返回 */
	private ImageView img_back;

	/**
	 * Adapter position of the last visible row, set by onScroll; the footer row counts as a
	 * position.
	 */
	protected int lastItem = 0;

	/** 点击输入框后，下一次返回键只用于关闭输入法 */
	boolean inputMehod = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.books_search);
		// 输入框
		txt_keyword = (EditText) findViewById(R.id.books_search_edit);
		txt_keyword.setOnClickListener(this);
		findView();

		// Without a network connection the popular keywords are not fetched for this activity
		// instance, and the error panel is shown instead.
		boolean network = Tools.checkNetWorkStatus(getBaseContext());
		// 显示文字
		if (network) {
			new Thread(getMoreWord_r).start();
		} else {
			showNetError(true);
		}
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

	/**
	 * Binds both lists to adapters over lists this activity owns, so later add or clear calls
	 * followed by notifyDataSetChanged are what refresh the screen.
	 */
	private void findView() {
		books_search_keywords = (ListView) findViewById(R.id.books_search_keywords);
		books_search_keywords.setOnItemClickListener(this);
		keywords = new ArrayList<String>();
		keywordAdapter = new KeywordAdapter(keywords, this);
		books_search_keywords.setAdapter(keywordAdapter);

		// 返回
		img_back = (ImageView) findViewById(R.id.search_back_img);
		img_back.setOnClickListener(this);
		// 搜索按钮
		btn_search = (ImageButton) findViewById(R.id.books_search_btn);
		btn_search.setOnClickListener(this);
		// 输入框
		txt_keyword = (EditText) findViewById(R.id.books_search_edit);
		rl_search_keywords = findViewById(R.id.books_search_result_count);
		// 搜索个数
		result_count = (TextView) findViewById(R.id.books_search_result_count);
		// 搜索列表
		result_list = (ListView) findViewById(R.id.books_search_result_list);

		mLoadView = new LoadView(this);
		mLoadView.findViewById(R.id.load_view_more_yes).setOnClickListener(
				this);
		// The footer is added before setAdapter, as older ListView versions require. Because it is
		// selectable, taps on it also reach onItemClick, which filters it out by position.
		result_list.addFooterView(mLoadView, null, true);
		result_list.setFooterDividersEnabled(false);
		result_list.setOnItemClickListener(this);
		result_list.setOnScrollListener(this);
		bookinfos = new ArrayList<Bookinfo>();
		bookAdapter = new BookAdapter(bookinfos, this);
		result_list.setAdapter(bookAdapter);

		// 加载。。。
		load_view = findViewById(R.id.load_view);
		ll_no_result = findViewById(R.id.books_search_no_result);
		net_error = findViewById(R.id.net_error);

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: with rows 12 to 20 visible, 12 + 9 - 1 = 20. With 20 books the footer sits at
		// position 20, so lastItem equals bookinfos.size() once the footer is reached.
		lastItem = firstVisibleItem + visibleItemCount - 1;
		// When every row fits on screen, including when the list holds only the footer, there is
		// nothing to scroll to, so the footer is hidden.
		if (visibleItemCount == totalItemCount) {
			mLoadView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// 滚动停止
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			Log.d(TAG, "SCROLL_STATE_IDLE");
			if (bookAdapter != null) {
				// mImageDownloaderOpen is set false only during a fling and set true again here.
				// notifyDataSetChanged then rebinds the visible rows with the flag open.
				bookAdapter.mImageDownloaderOpen = true;
				// Shows the footer again, after onScroll may have hidden it, when the last visible
				// row is the footer.
				if (bookinfos != null && lastItem == bookinfos.size()) {
					mLoadView.setVisibility(View.VISIBLE);
				}
				bookAdapter.notifyDataSetChanged();
			}
			break;
		// 开始滚动
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

			if (bookAdapter != null) {
				Log.d(TAG, "SCROLL_STATE_TOUCH_SCROLL");
				bookAdapter.mImageDownloaderOpen = true;
			}

			break;
		// 正在滚动
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			Log.d(TAG, "SCROLL_STATE_FLING");
			if (bookAdapter != null) {
				bookAdapter.mImageDownloaderOpen = false;
			}
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_back_img:
			finish();
			break;
		case R.id.books_search_btn:
			String _word = txt_keyword.getText().toString();// 获取输入框内的值
			// Only the exact empty string is rejected; a keyword made of spaces is still sent.
			if ("".equals(_word)) {// 如果改值为空，进行提示
				String msg = getResources().getString(
						R.string.books_search_input_null);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			} else {// 正常检索
				// 先获取是否有网络
				boolean network = Tools.checkNetWorkStatus(getBaseContext());
				// 如果有网络
				if (network) {
					word = _word;
					// A new search clears the old rows and restarts at page 1 before search()
					// increments search_generation, so any reply for the previous keyword is
					// ignored.
					bookinfos.clear();
					bookAdapter.notifyDataSetChanged();
					search_pageNo = 1;
					showLoadView();
					search(search_pageNo, txt_keyword.getText().toString());
				} else {
					// 没有网络，提示
					showNetError(true);
				}
			}
			break;
		case R.id.books_search_edit:
			// Marks that the next back-key release should only close the soft keyboard; onKeyUp
			// consumes the flag.
			inputMehod = true;
			break;
		case R.id.load_view_more_yes:
			mLoadView.showLoading();
			// Requests the next page using the text field's current content. Because the page
			// number is above 1, search_generation is unchanged and the reply is appended.
			search_pageNo++;
			search(search_pageNo, txt_keyword.getText().toString());
			break;
		}
	}

	/**
	 * If inputMehod is set, this release only clears the flag. Otherwise, back from the results,
	 * loading or error panels returns to the keyword list, and back from the keyword list finishes
	 * the activity. Other keys return false.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		System.out.println("onKeyUp");
		if (inputMehod) {
			inputMehod = false;
		} else {
			if (KeyEvent.KEYCODE_BACK == keyCode) {

				if (books_search_keywords.getVisibility() != View.VISIBLE) {
					word = "";
					bookinfos.clear();
					bookAdapter.notifyDataSetChanged();
					search_pageNo = 1;
					txt_keyword.setText(word);
					showWordView();
					return true;
				}
				finish();
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		System.out.println("dispatchKeyEvent");
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			if (event.getAction() == KeyEvent.ACTION_UP
					&& !txt_keyword.isFocusable()) {
				if (books_search_keywords.getVisibility() == View.VISIBLE) {
					inputMehod = true;
				} else {
					inputMehod = false;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 获取最近热门搜索的文字
	 * */
	public void getMoreWord(JSONArray jsonArray) {
		// Appends the name field of each array entry to keywords; a null array, from a failed
		// request, leaves the list unchanged.
		if (jsonArray != null) {
			int length = jsonArray.length();
			String name;
			for (int i = 0; i < length; i++) {
				name = jsonArray.optJSONObject(i).optString("name");
				keywords.add(name);
			}
			keywordAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 进行搜索操作
	 * 
	 * @param _pageNo
	 *            页数
	 * @param _word
	 *            输入的关键字
	 */
	public void search(int _pageNo, String _word) {
		// Each page request runs on its own new thread, and results reach the UI only through
		// mHandler. Replies from an earlier search are dropped by their generation.
		if (_pageNo == 1) {
			// Only a first page starts a new generation, so later pages of the same search are
			// still accepted.
			++search_generation;
		}
		new Thread(new search_r(_pageNo, _word, search_pageSize)).start();
	}

	/**
	 * 
	 * 进行搜索操作
	 * 
	 */
	class search_r implements Runnable {

		int _pageNo;
		int _search_pageSize;
		String _word;
		/**
		 * This field initializer runs when search() constructs the runnable on the UI thread,
		 * after any increment, so it captures the generation of the search this page belongs to.
		 */
		int _generation = search_generation;

		public search_r(int _pageNo, String _word, int _search_pageSize) {
			this._pageNo = _pageNo;
			this._word = _word;
			this._search_pageSize = _search_pageSize;
		}

		@Override
		public void run() {
			HashMap<String, Object> map = null;
			try {
				BookParameters params = new BookParameters();
				params.add("pageNo", _pageNo + "");
				params.add("pageSize", _search_pageSize + "");
				params.add("word", _word);
				RssduApi request = RssduApi.getInstance();
				// On a JSON or IO failure, map stays null; the message is still sent, and
				// search(map) treats null as a count of zero.
				map = request.search(getBaseContext(), params);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (mHandler != null) {
				// arg1 carries the generation that handleMessage compares against
				// search_generation.
				mHandler.obtainMessage(REQUEST_SEARCH, _generation, 0, map).sendToTarget();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both lists share this listener; the parent's id tells a keyword tap from a result tap.
		if (parent.getId() == R.id.books_search_keywords) {
			String name = "";
			try {
				// An out-of-range position is logged, and name stays the empty string.
				name = keywords.get(position);
			} catch (IndexOutOfBoundsException e) {
				Log.i(TAG, "onItemClick.keyword", e);
			}
			txt_keyword.setText(name);
			// 先获取是否有网络
			boolean network = Tools.checkNetWorkStatus(getBaseContext());
			// 如果有网络
			if (network) {
				word = name;
				bookinfos.clear();
				bookAdapter.notifyDataSetChanged();
				search_pageNo = 1;
				showLoadView();
				search(search_pageNo, txt_keyword.getText().toString());
			} else {
				// 没有网络，提示
				showNetError(true);
			}
		} else if (bookinfos != null && bookinfos.size() > 0
				&& position != bookinfos.size()) {
			// Position bookinfos.size() is the footer row and is excluded above, so here the
			// position indexes a real book.
			Bookinfo book = bookAdapter.getItem(position);
			Intent tent = new Intent(this, BookDetail.class);
			tent.putExtra("bookId", book.serverId);
			this.startActivity(tent);
		}

	}

	/** 用来获得最近热门搜索文字的线程 */
	Runnable getMoreWord_r = new Runnable() {
		public void run() {
			JSONArray jsonArray = null;
			try {
				BookParameters params = new BookParameters();
				params.add("pageNo", more_keys_pageNo + "");
				params.add("pageSize", more_keys_pageSize + "");
				RssduApi request = RssduApi.getInstance();
				jsonArray = request.getMoreWord(getBaseContext(), params);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (mHandler != null) {
				mHandler.obtainMessage(REQUEST_GETMOREWORD, jsonArray)
						.sendToTarget();
			}
		}
	};

	public static final int REQUEST_GETMOREWORD = 0;
	public static final int REQUEST_SEARCH = 1;

	/**
	 * Created as a field on the UI thread, so it is bound to the main Looper and handleMessage
	 * runs there; the worker threads reach the views only through it.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case REQUEST_GETMOREWORD:
				JSONArray jsonArray = (JSONArray) msg.obj;
				// 功能一：热门搜索
				getMoreWord(jsonArray);
				break;
			case REQUEST_SEARCH:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				// Example: the user searches A, then B. A's page-1 reply carries generation 1
				// while search_generation is 2, so it is dropped.
				if (msg.arg1 != search_generation) {
					break;
				}
				// 功能二：搜索书籍
				search(map);
				break;
			}
		}

	};

	/**
	 * Applies one page reply. If bookinfos is empty this is a first page: a positive count fills
	 * the header and the list, and zero shows the no-result panel. Otherwise a positive count
	 * appends the page, and zero keeps the existing rows.
	 */
	public void search(HashMap<String, Object> map) {
		int count = 0;
		ArrayList<Bookinfo> books = null;
		if (map != null) {
			count = Integer.parseInt(map.get("count").toString());
			books = (ArrayList<Bookinfo>) map.get("book");
		}
		if (bookinfos.size() == 0) {
			if (count > 0) {
				// 此处添加一些提示的格式
				Resources rs = getResources();
				// 输入的关键字
				String s_word = "<font color=#AB0D13> \""
						+ txt_keyword.getText().toString() + "\" </font>";
				String s_count = "<font color=#AB0D13>" + count + "</font>";
				String msg_1 = rs.getString(R.string.search_result_msg_1);
				String msg_2 = rs.getString(R.string.search_result_msg_2);
				String msg_3 = rs.getString(R.string.search_result_msg_3);
				result_count.setText(Html.fromHtml(msg_1//
						+ s_word//
						+ msg_2//
						+ " "//
						+ s_count//
						+ " "//
						+ msg_3));
				bookinfos.addAll(books);
				bookAdapter.notifyDataSetChanged();
				showResults(true);
			} else {
				showResults(false);
			}
		} else {
			if (count > 0) {
				bookinfos.addAll(books);
				bookAdapter.notifyDataSetChanged();
				search_count = count;
				showResults(true);
			} else {
				if (bookAdapter.getCount() == 0) {
					showResults(false);
				} else {
					// An empty later page means the results have ended: the existing rows stay and
					// the footer switches to its no-more state.
					mLoadView.showMoreNo();
				}
			}
		}
	}

	/**
	 * Each show method sets the visibility of every panel so that a single state is displayed; a
	 * new panel must be handled in all four.
	 */
	public void showWordView() {
		books_search_keywords.setVisibility(View.VISIBLE);
		result_count.setVisibility(View.GONE);
		result_list.setVisibility(View.GONE);
		rl_search_keywords.setVisibility(View.GONE);
		ll_no_result.setVisibility(View.GONE);
		load_view.setVisibility(View.GONE);
		net_error.setVisibility(View.GONE);
	}

	/**
	 * 显示网络错误
	 */
	public void showNetError(boolean isShowMsg) {
		// isShowMsg only controls the toast; the error panel is shown either way.
		if (isShowMsg) {
			String net_erro = getResources()
					.getString(R.string.net_error);
			Toast.makeText(this, net_erro, Toast.LENGTH_SHORT)
					.show();
		}
		result_count.setVisibility(View.GONE);
		result_list.setVisibility(View.GONE);
		rl_search_keywords.setVisibility(View.GONE);
		ll_no_result.setVisibility(View.GONE);
		load_view.setVisibility(View.GONE);
		net_error.setVisibility(View.VISIBLE);
		books_search_keywords.setVisibility(View.GONE);
	}

	private void showLoadView() {
		load_view.setVisibility(View.VISIBLE);
		result_list.setVisibility(View.GONE);
		rl_search_keywords.setVisibility(View.GONE);
		ll_no_result.setVisibility(View.GONE);
		books_search_keywords.setVisibility(View.GONE);
		net_error.setVisibility(View.GONE);
		result_count.setVisibility(View.GONE);
	}

	/**
	 * @param hasResults
	 *            true:有 false:没有
	 */
	private void showResults(boolean hasResults) {
		// Each page that adds results makes the footer visible and resets it to its load-more
		// state.
		if (hasResults) {
			rl_search_keywords.setVisibility(View.GONE);
			result_count.setVisibility(View.VISIBLE);
			result_list.setVisibility(View.VISIBLE);
			ll_no_result.setVisibility(View.GONE);
			load_view.setVisibility(View.GONE);
			net_error.setVisibility(View.GONE);
			mLoadView.setVisibility(View.VISIBLE);
			mLoadView.showMoreYes();
			books_search_keywords.setVisibility(View.GONE);
		} else {
			result_count.setVisibility(View.GONE);
			result_list.setVisibility(View.GONE);
			rl_search_keywords.setVisibility(View.GONE);
			ll_no_result.setVisibility(View.VISIBLE);
			load_view.setVisibility(View.GONE);
			net_error.setVisibility(View.GONE);
			mLoadView.showMoreNo();
			books_search_keywords.setVisibility(View.GONE);
		}
	}
}
