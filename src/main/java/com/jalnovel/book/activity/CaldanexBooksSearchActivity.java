/*
 * Runs the book-store search screen: on start a background thread fetches hot keywords into a
 * tappable list, and a typed or tapped keyword starts a paged search whose results fill a list
 * with a load-more footer. Every network call runs on its own thread and posts its result to
 * mHandler, which runs on the UI thread and feeds getMoreWord or search(HashMap). The keyword
 * list, loading view, result list with count, no-result view and network-error view are switched
 * by the show* methods. search_pageNo, search_generation and the shared bookinfos list tie the
 * pages of one query together, and the back key returns from results to the keyword list before it
 * leaves.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.book.adapter.KeywordAdapter;
import com.jalnovel.book.adapter.CaldanexBookAdapter;
import com.jalnovel.book.entity.CaldanexBookinfo;
import com.jalnovel.book.entity.impl.CaldanexBookInfoBuilder;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.widget.LoadView;
import com.caldanex.open.Caldanex;
import com.caldanex.open.model.CaldanexException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//书城搜索
public class CaldanexBooksSearchActivity extends Activity implements
	OnItemClickListener, OnClickListener, OnScrollListener {
	private final String TAG = "CaldanexBooksSearchActivity";	
	private EditText txt_keyword;
	private ListView books_search_keywords, result_list;
	private View rl_search_keywords, ll_no_result;
	private TextView result_count;
	private ArrayList<String> keywords;
	private ArrayList<CaldanexBookinfo> bookinfos;
	private CaldanexBookAdapter bookAdapter;
	private KeywordAdapter keywordAdapter;
	private ImageButton btn_search;
	private LoadView mLoadView;
	public  final static int REQUEST_GETMOREWORD = 0;
	public  final static int REQUEST_SEARCH = 1;
	/**
	 * Page of the current query; reset to 1 by each new search and by the back key, and raised by
	 * one for each load-more click.
	 */
	private int search_pageNo = 1;
	private int search_pageSize = 20;
	private int search_count = 0;
	/**
	 * Raised by every page-1 search; each search_r copies it at construction, and mHandler drops
	 * replies whose copy no longer matches.
	 */
	private int search_generation = 0;
	private int more_keys_pageNo = 1;
	private int more_keys_pageSize = 30;
	private View load_view;
	private View net_error;
	private ImageView img_back;
	/**
	 * Adapter position of the last visible row, set by onScroll and compared with bookinfos.size()
	 * (the footer's position) when scrolling stops.
	 */
	protected int lastItem = 0;
	/**
	 * Set by a tap on the edit box or by dispatchKeyEvent; while it is set, the next onKeyUp only
	 * clears it instead of handling back.
	 */
	boolean inputMehod = false;
	/**
	 * The query that search_r actually sends; it is set from the box when a search starts and
	 * cleared by the back key.
	 */
	String word;

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		// Window features must be requested before any content is added, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.books_search);
		TextView title_TextView = (TextView) findViewById(R.id.books_search_title);
		title_TextView.setText(R.string.caldanex_books_search);
		txt_keyword = (EditText) findViewById(R.id.books_search_edit);
		txt_keyword.setOnClickListener(this);
		findView();
		// With no network at start, the hot keywords are not fetched and the keyword list stays
		// empty behind the error view.
		boolean network = Tools.checkNetWorkStatus(getBaseContext());
		if (network) {
			//获取更多关键字
			new Thread(getMoreWord_r).start();
		} else {
			//表示没有网络
			showNetError(true);
		}
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		//统计时长
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	

	// 初始化控件
	private void findView() {
		books_search_keywords = (ListView) findViewById(R.id.books_search_keywords);
		books_search_keywords.setOnItemClickListener(this);
		keywords = new ArrayList<String>();
		keywordAdapter = new KeywordAdapter(keywords, this);
		books_search_keywords.setAdapter(keywordAdapter);
		img_back = (ImageView) findViewById(R.id.search_back_img);
		img_back.setOnClickListener(this);
		btn_search = (ImageButton) findViewById(R.id.books_search_btn);
		btn_search.setOnClickListener(this);
		txt_keyword = (EditText) findViewById(R.id.books_search_edit);
		// Both this field and result_count are looked up by the same id, so it is only ever hidden
		// where the count is hidden too.
		rl_search_keywords = findViewById(R.id.books_search_result_count);
		result_count = (TextView) findViewById(R.id.books_search_result_count);
		result_list = (ListView) findViewById(R.id.books_search_result_list);
		mLoadView = new LoadView(this);
		mLoadView.findViewById(R.id.load_view_more_yes).setOnClickListener(this);
		// The footer sits at adapter position bookinfos.size(), one past the last book, which
		// onItemClick and onScrollStateChanged rely on.
		result_list.addFooterView(mLoadView, null, true);
		result_list.setFooterDividersEnabled(false);
		result_list.setOnItemClickListener(this);
		result_list.setOnScrollListener(this);
		bookinfos = new ArrayList<CaldanexBookinfo>();
		bookAdapter = new CaldanexBookAdapter(bookinfos, this);
		result_list.setAdapter(bookAdapter);
		load_view = findViewById(R.id.load_view);
		ll_no_result = findViewById(R.id.books_search_no_result);
		net_error = findViewById(R.id.net_error);
	}

	
	//滚动事件监听
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With 20 books and rows 12 to 20 visible (first 12, count 9), lastItem is 12 + 9 - 1 =
		// 20, the footer's position.
		lastItem = firstVisibleItem + visibleItemCount - 1;
		// Equal counts mean every row, the footer included, fits on screen, so the load-more
		// footer is hidden.
		if (visibleItemCount == totalItemCount) {
			mLoadView.setVisibility(View.GONE);
		}
	}

	//滚动状态
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			Log.d(TAG, "SCROLL_STATE_IDLE");
			if (bookAdapter != null) {
				//打开图片下载线程，并刷新列表
				bookAdapter.mImageDownloaderOpen = true;
				//滚动到列表末尾时显示加载更多按钮
				if (bookinfos != null && lastItem == bookinfos.size()) {
					// Reached only when scrolling stopped with the footer as the last visible row,
					// as in the example in onScroll.
					mLoadView.setVisibility(View.VISIBLE);
				}
				// Redraws the rows now that mImageDownloaderOpen is true again after a fling.
				bookAdapter.notifyDataSetChanged();
			}
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			Log.d(TAG, "SCROLL_STATE_FLING");
			if (bookAdapter != null) {
				//惯性滚动时暂停图片下载
				bookAdapter.mImageDownloaderOpen = false;
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			if (bookAdapter != null) {
				Log.d(TAG, "SCROLL_STATE_TOUCH_SCROLL");
				//用户碰屏时，继续载入图片
				bookAdapter.mImageDownloaderOpen = true;
			}
			break;
		default:

		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		//返回击键监听
		case R.id.search_back_img:
			finish();
			break;
		case R.id.books_search_btn:
			//点击搜索按钮
			String _word = txt_keyword.getText().toString();
			//必须输入关键字，否则提示
			if ("".equals(_word)) {
				// Only the exact empty string is refused; text made only of spaces goes on to a
				// search.
				Resources _rouces = getResources();
				String msg = _rouces.getString(R.string.books_search_input_null);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				return;
			}
			boolean network = Tools.checkNetWorkStatus(getBaseContext());
			if (network) {
				word = _word;
				// Clearing bookinfos first matters: search(HashMap) treats an empty list as a
				// first page and rewrites the result count.
				bookinfos.clear();
				bookAdapter.notifyDataSetChanged();
				search_pageNo = 1;
				showLoadView();
				// Page 1 makes search raise search_generation, so replies still in flight for the
				// previous query are dropped.
				search(search_pageNo, txt_keyword.getText().toString());
			} else {
				// 网络状态不正常返回
				showNetError(true);
			}
			break;
		case R.id.books_search_edit:
			inputMehod=true;
			break;
		case R.id.load_view_more_yes:
			//加载更多数据
			mLoadView.showLoading();
			// Later pages keep the generation, so this reply is accepted only if no new query
			// began in the meantime.
			++search_pageNo;
			search(search_pageNo, txt_keyword.getText().toString());
			break;
		default:
			break;
		}
	}

	//上键监听接口
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		System.out.println("onKeyUp");
		// A pending flag swallows one back release: it is cleared, and false reports the event as
		// not handled.
		if(inputMehod){
			inputMehod=false;
		}else{
			if (KeyEvent.KEYCODE_BACK==keyCode) {
				//如果当前不是关键字页面，则返回关键字页面，否则结束页面
				if (books_search_keywords.getVisibility()!=View.VISIBLE) {
					// From the results, error or loading views, back resets the query, list and
					// page, and returns true so the activity stays open.
					word="";
					bookinfos.clear();
					bookAdapter.notifyDataSetChanged();
					search_pageNo = 1;
					txt_keyword.setText(word);
					showWordView();
					return true;
				}else {
					// On the keyword list, back closes the screen.
					finish();
				}
			}
		}
		return false;
	}
	
	//拦截和预先处理事件
	public boolean dispatchKeyEvent(KeyEvent event) {
		System.out.println("dispatchKeyEvent");
		// Runs before onKeyUp for the same event, so the flag set here decides how that onKeyUp
		// treats back; it acts only when the edit box is not focusable.
		if(KeyEvent.KEYCODE_BACK==event.getKeyCode()
				&&event.getAction()==event.ACTION_UP 
				&& !txt_keyword.isFocusable()){
			if(books_search_keywords.getVisibility()==View.VISIBLE){
				inputMehod=true;
			}else {
				inputMehod=false;
			}
		}
		return super.dispatchKeyEvent(event);
	}	

	// 搜索方法，提交搜索页面的index和关键字
	public void search(int _pageNo, String _word) {
		// Every call starts its own thread, and replies reach the UI through mHandler in whatever
		// order they finish. Replies from an earlier search are dropped by their generation.
		if (_pageNo == 1) {
			// The new generation is read by the search_r built on the next line, so its reply
			// matches and earlier ones don't.
			++search_generation;
		}
		new Thread(new search_r(_pageNo, _word, search_pageSize)).start();
	}

	//单元项点击方法
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both lists share this listener; the parent id tells a keyword tap from a book tap.
		if (parent.getId() == R.id.books_search_keywords) {
			// 关键字点击
			String name = "";
			try {
				// A position past the end of the keyword list is logged and leaves the name empty.
				name = keywords.get(position);
			} catch (IndexOutOfBoundsException e) {
				Log.i(TAG, "onItemClick.keyword", e);
			}
			txt_keyword.setText(name);
			boolean network = Tools.checkNetWorkStatus(getBaseContext());
			if (network) {
				word = name;
				bookinfos.clear();
				bookAdapter.notifyDataSetChanged();
				search_pageNo = 1;
				showLoadView();
				search(search_pageNo, txt_keyword.getText().toString());
			} else {
				// 网络状态不正常返回
				showNetError(true);
			}
		} else {
			//书单击
			if (bookinfos != null && bookinfos.size() > 0) {
				//点击的不是列表底部的加载项时，打开简介窗口
				if (position != bookinfos.size()) {
					// A position equal to bookinfos.size() is the load-more footer, which is
					// served by its own button instead.
					CaldanexBookinfo book = bookAdapter.getItem(position);
					Intent tent = new Intent(this, CaldanexBookDetail.class);
					tent.putExtra("bookId", book.bookId);
					startActivity(tent);
				}
			}
		}
	}

	//搜索子线程，传参判断页数，关键字和页码，最后通过handler回调界面
	class search_r implements Runnable {
		int _pageNo;
		String _word;
		int _search_pageSize;
		/**
		 * This initializer runs when search calls the constructor, after any page-1 increment, so
		 * every page of one query carries the same value.
		 */
		int _generation = search_generation;

		public search_r(int _pageNo, String _word, int search_pageSize) {
			this._pageNo = _pageNo;
			this._word = _word;
			this._search_pageSize = search_pageSize;
		}

		public void run() {
			// If the call or parsing throws, map stays empty and the handler sees count 0, which
			// shows no results on a first page or the no-more footer on later pages.
			HashMap<String, Object> map = new HashMap<String, Object>();
			try {
				JSONObject json=Caldanex.getSearchResult(word, _pageNo, _search_pageSize,null,0,null);
				JSONArray jsonArray=json.optJSONArray("matches");
				// bookcount is the query's total hit count, not the size of this page;
				// search(HashMap) shows it in the header.
				int bookCount=json.optInt("bookcount");
				CaldanexBookInfoBuilder	builder=new CaldanexBookInfoBuilder();
				ArrayList<CaldanexBookinfo> bookinfos=builder.build(jsonArray);
				map.put("book", bookinfos);
				map.put("count", bookCount);	
			} catch (CaldanexException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mHandler != null) {
				// arg1 carries the generation so that mHandler can drop stale replies.
				mHandler.obtainMessage(REQUEST_SEARCH, _generation, 0, map).sendToTarget();
			}
		}
	}

	//获取更多关键字
	Runnable getMoreWord_r = new Runnable() {
		public void run() {
			JSONArray jsonArray=null;
			try {
				// optJSONArray yields null when "list" is absent, and a thrown CaldanexException
				// also leaves it null. getMoreWord ignores null.
				jsonArray=Caldanex.getHotWords(more_keys_pageNo, more_keys_pageSize,null).optJSONArray("list");
			} catch (CaldanexException e) {
				e.printStackTrace();			
			}			
			if (mHandler != null) {
				mHandler.obtainMessage(REQUEST_GETMOREWORD,jsonArray).sendToTarget();
			}
		}
	};

	//更多关键字的回调方法
	public void getMoreWord(JSONArray jsonArray) {
		if (jsonArray != null) {
			int length = jsonArray.length();
			// Names are appended in server order, with no check for duplicates.
			for (int i = 0; i < length; i++) {
				JSONObject json = jsonArray.optJSONObject(i);
				String name = json.optString("name");
				keywords.add(name);
			}
			keywordAdapter.notifyDataSetChanged();
		}
	}

	//搜索回调方法，回调结果中包含请求结果和搜索结果数量
	public void search(HashMap<String, Object> map) {
		// The count goes through toString, so any number type the map holds is accepted.
		int count = 0;
		ArrayList<CaldanexBookinfo> books = null;
		if (map != null && map.get("count") != null) {
			count = Integer.parseInt(map.get("count").toString());
			books = ((ArrayList<CaldanexBookinfo>) map.get("book"));
		}
		// An empty list marks the first page of a query, because every new search clears it
		// beforehand.
		if (bookinfos.size() == 0) {
			// 首页查询
			if (count > 0) {
				Resources rs = getResources();
				// The keyword and the total are wrapped in colored font tags and joined with the
				// three resource strings before Html.fromHtml renders them.
				String s_word = "<font color=#AB0D13> \""
						+ txt_keyword.getText().toString() + "\" </font>";
				String s_count = "<font color=#AB0D13>" + count + "</font>";
				String msg_1 = rs.getString(R.string.search_result_msg_1);
				String msg_2 = rs.getString(R.string.search_result_msg_2);
				String msg_3 = rs.getString(R.string.search_result_msg_3);
				result_count.setText(Html.fromHtml(msg_1 + s_word + msg_2 + " "
						+ s_count + " " + msg_3));
				bookinfos.addAll(books);
				//调用更改列表方法
				bookAdapter.notifyDataSetChanged();
				// 有结果
				showResults(true);
			} else {
				// 无结果
				showResults(false);
			}
		} else {

			// Count is still the query total, so any positive total appends this page; a zero
			// total on an empty adapter means nothing was ever shown.
			if (count > 0) {
				// 继续搜索有结果
				bookinfos.addAll(books);
				bookAdapter.notifyDataSetChanged();
				search_count = count;
				showResults(true);
			} else {
				// 无结果
				if (bookAdapter.getCount() == 0) {
					showResults(false);
				} else {
					mLoadView.showMoreNo();
				}
			}
		}
	}

	// show keywords view
	public void showWordView() {
		books_search_keywords.setVisibility(View.VISIBLE);
		result_count.setVisibility(View.GONE);
		result_list.setVisibility(View.GONE);
		rl_search_keywords.setVisibility(View.GONE);
		ll_no_result.setVisibility(View.GONE);
		load_view.setVisibility(View.GONE);
		net_error.setVisibility(View.GONE);
	}

	// show net error
	public void showNetError(boolean isShowMsg) {
		// The toast is optional; every caller in this class passes true.
		if(isShowMsg){
			Resources rs = getResources();
			String net_erro = rs.getString(R.string.net_error);
			Toast.makeText(this, net_erro, Toast.LENGTH_SHORT).show();
		}
		result_count.setVisibility(View.GONE);
		result_list.setVisibility(View.GONE);
		rl_search_keywords.setVisibility(View.GONE);
		ll_no_result.setVisibility(View.GONE);
		load_view.setVisibility(View.GONE);
		net_error.setVisibility(View.VISIBLE);
		books_search_keywords.setVisibility(View.GONE);
	}

	// 搜索时显示加载界面
	private void showLoadView() {
		load_view.setVisibility(View.VISIBLE);
		result_list.setVisibility(View.GONE);
		rl_search_keywords.setVisibility(View.GONE);
		ll_no_result.setVisibility(View.GONE);
		books_search_keywords.setVisibility(View.GONE);
		net_error.setVisibility(View.GONE);
		result_count.setVisibility(View.GONE);
	}

	// 根据是否有数据切换搜索结果界面
	private void showResults(boolean hasResults) {
		if (hasResults) {
			result_count.setVisibility(View.VISIBLE);
			result_list.setVisibility(View.VISIBLE);
			ll_no_result.setVisibility(View.GONE);
			load_view.setVisibility(View.GONE);
			net_error.setVisibility(View.GONE);
			// Each successful page re-shows the load-more footer in its "more" state.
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
			((LoadView) mLoadView).showMoreNo();
			books_search_keywords.setVisibility(View.GONE);
		}
	}

	// Handler 回调
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_SEARCH:
				//回调搜索页面结果
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				// A reply for a page of an older query is ignored before it can touch bookinfos.
				if (msg.arg1 != search_generation) {
					break;
				}
				search(map);
				break;
			case REQUEST_GETMOREWORD:
				//回调获取关键字更多项
				JSONArray jsonArray = (JSONArray) msg.obj;
				getMoreWord(jsonArray);
				break;
			}
		}
	};
}
