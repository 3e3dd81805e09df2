/*
 * Shows the book categories in two lists, switched by a radio group: one list holds categories
 * whose parent matches the classify_web_book string, and the other holds all the rest. When
 * online, both lists first get a shared placeholder adapter. Load_sort_r then fetches the category
 * list on a background thread and posts it to mHandler, which splits it, installs the real
 * adapters and clears the placeholders. A fetch error or an offline start shows the network-error
 * view, whose retry button starts the fetch again. Taps on subcategory views open the book list
 * for the CaldanexCategoryInfo stored in the tapped view's tag.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.jalnovel.book.adapter.CaldanexClassifyAdapter;
import com.jalnovel.book.entity.CaldanexCategory;
import com.jalnovel.book.entity.CaldanexCategoryInfo;
import com.jalnovel.book.entity.CaldanexSecondCategory;
import com.jalnovel.book.entity.impl.CaldanexCategoryBuilder;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.util.Utils;
import com.caldanex.open.Caldanex;
import com.caldanex.open.model.CaldanexException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CaldanexClassify extends Activity implements OnItemClickListener,
		OnClickListener {
	private String TAG = "CaldanexClassify";
	public  String CATEGORY_WEB_BOOK;// 专供网络版
	public  String CATEGORY_BESTSELLER;// 传统畅销书
	/**
	 * Set once, by the first delivered category list; until then the placeholders stay and list
	 * taps are ignored.
	 */
	private boolean isComplete_dataLoad = false;// 判断是否正常加载分类数据 ： OK = true
	private ListView listview_origin;// 专供listView
	private ListView listview_tradition;// 传统listView
	private CaldanexClassifyAdapter invalidAdapter;
	private View init_data_loadview, net_error;
	/**
	 * Stays null when the activity starts offline, since only the online path builds placeholders.
	 */
	private ArrayList<CaldanexCategory> invalidSorts;

	/**
	 * Each real adapter is created only once; a later reload does not replace one already set.
	 */
	private CaldanexClassifyAdapter adapter_origin;// 专供Adapter
	private CaldanexClassifyAdapter adapter_tradition;// 传统Adapter

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caldanex_classify);
		// 分类单选框点击切换
		final RadioGroup radio_sort = (RadioGroup) findViewById(R.id.rg_bookstown_sort);

		radio_sort.setOnCheckedChangeListener(checkedChange);
		CATEGORY_WEB_BOOK = getString(R.string.classify_web_book);
		CATEGORY_BESTSELLER = getString(R.string.classify_bestseller);
		listview_origin = (ListView) findViewById(R.id.bookstown_list);
		listview_origin.setOnItemClickListener(this);
		listview_tradition = (ListView) findViewById(R.id.list_sort_tradition);
		listview_tradition.setVisibility(View.GONE);
		listview_tradition.setOnItemClickListener(this);
		listview_origin.setDividerHeight(0);
		listview_tradition.setDividerHeight(0);

		init_data_loadview = this.findViewById(R.id.init_data_loadview);
		net_error = this.findViewById(R.id.net_error);

		// 设置网络连接重新监听
		this.findViewById(R.id.net_reset).setOnClickListener(resetListener);

		// 判断网络连接
		boolean workStatu = Tools.checkNetWorkStatus(this);
		if (workStatu) {
			show_data_loading();
			listview_origin.setVisibility(View.VISIBLE);
			listview_tradition.setVisibility(View.GONE);

			// Placeholders go in before the fetch starts, so both lists have content while
			// loading.
			preLoadInterface();
			launchLoad_sort_r();
		} else {
			show_net_error();
		}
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
	
	/**
	 * 预加载的界面数据
	 */
	private void preLoadInterface() {
		invalidSorts = new ArrayList<CaldanexCategory>();
		// The same category object is added ten times and the same subcategory eight times, so the
		// placeholder list holds shared references, not copies.
		CaldanexCategory sort = new CaldanexCategory();
		sort.name = "大类";
		sort.descList = new ArrayList<CaldanexSecondCategory>();
		CaldanexSecondCategory sortSub = new CaldanexSecondCategory();
		sortSub.name = "子类";
		for (int i = 0; i < 8; i++) {
			sort.descList.add(sortSub);
		}
		int count = 10;
		while ((count--) > 0) {
			invalidSorts.add(sort);
		}
		// One adapter and one list back both views, so clearing invalidSorts later empties
		// whichever list gets no real adapter.
		invalidAdapter = new CaldanexClassifyAdapter(this, invalidSorts);
		listview_origin.setAdapter(invalidAdapter);
		listview_tradition.setAdapter(invalidAdapter);
	}

	/**
	 * 显示正常界面:分类数据显示
	 */
	public void show_data() {
		init_data_loadview.setVisibility(View.INVISIBLE);
		net_error.setVisibility(View.INVISIBLE);
	}

	/**
	 * 显示网络错误界面
	 */
	public void show_net_error() {
		init_data_loadview.setVisibility(View.INVISIBLE);
		net_error.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示加载动界面
	 */
	public void show_data_loading() {
		init_data_loadview.setVisibility(View.VISIBLE);
		net_error.setVisibility(View.INVISIBLE);
	}

	/**
	 * 网络错误时点击按钮事件
	 */
	OnClickListener resetListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 判断网络连接
			boolean workStatu = Tools.checkNetWorkStatus(CaldanexClassify.this);
			if (workStatu) {
				Utils.initData(getApplicationContext());
				show_data_loading();
				listview_origin.setVisibility(View.VISIBLE);
				listview_tradition.setVisibility(View.GONE);
				// The retry path skips preLoadInterface, so each list keeps whatever adapter it
				// already had.
				launchLoad_sort_r();
			} else {
				Tools.showNetWorkErrorMsg(CaldanexClassify.this);
			}
		}
	};

	class Load_sort_r implements Runnable {
		private int category;

		public Load_sort_r() {
		}

		@Override
		public void run() {
			try {
				JSONArray jsonCategory=Caldanex.getCategoryList(null);
				CaldanexCategoryBuilder	builder=new CaldanexCategoryBuilder();
				ArrayList<CaldanexCategory> categoryList=builder.build(jsonCategory);
				// category is never assigned, so the message's what is 0; mHandler's callback
				// ignores what and reads only obj.
				Message msg = mHandler.obtainMessage(category, categoryList);
				// On JSONException or CaldanexException the network-error view is shown instead,
				// so a retry is possible.
				mHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
				postLoadError();
			} catch (CaldanexException e) {
				e.printStackTrace();
				postLoadError();
			}
		}

		private void postLoadError() {
			// Posting moves the view change onto mHandler's thread, the UI thread it was created
			// on, because views can't be touched from this worker.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					show_net_error();
				}
			});
		}
	}

	/**
	 * 启动load网络数据线程
	 */
	public void launchLoad_sort_r() {
		new Thread(new Load_sort_r()).start();
	}

	/**
	 * RadioGroup 选择事件
	 */
	OnCheckedChangeListener checkedChange = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			// Only visibility changes; both lists keep their adapters and scroll positions.
			case R.id.bookstown_sort_rb_origin:
				listview_origin.setVisibility(View.VISIBLE);
				listview_tradition.setVisibility(View.GONE);
				break;

			case R.id.bookstown_sort_rb_tradition:
				listview_origin.setVisibility(View.GONE);
				listview_tradition.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	/**
	 * 网络数据加载线程完成后接收数据的消息管道
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ArrayList<CaldanexCategory> categoryList = (ArrayList<CaldanexCategory>) msg.obj;
			ArrayList<CaldanexCategory> webBookList = new ArrayList<CaldanexCategory>();// 网络版本
			ArrayList<CaldanexCategory> bestsellerList = new ArrayList<CaldanexCategory>();// 传统畅销书
			// Sorting is by exact string match against the resource text, and any other parent
			// value lands in the bestseller list.
			int len = categoryList.size();

			for (int i = 0; i < len; i++) {
				CaldanexCategory category = categoryList.get(i);
				if (category.parent.equals(CATEGORY_WEB_BOOK)) {
					webBookList.add(category);
				} else {
					bestsellerList.add(category);
				}
			}
			// 转换成数据适配器
			if (adapter_origin == null && webBookList != null
					&& webBookList.size() > 0) {
				adapter_origin = new CaldanexClassifyAdapter(CaldanexClassify.this,
						webBookList);
				listview_origin.setAdapter(adapter_origin);
			}
			if (adapter_tradition == null && bestsellerList != null
					&& bestsellerList.size() > 0) {
				adapter_tradition = new CaldanexClassifyAdapter(CaldanexClassify.this,
						bestsellerList);
				listview_tradition.setAdapter(adapter_tradition);
			}
			// The reply holds both groups, so the loading view goes even when one is empty.
			show_data();

			// Placeholder clean-up runs only on the first delivery.
			if (!isComplete_dataLoad) {
				isComplete_dataLoad = true;
				// 无网络启动时未预加载占位数据
				if (invalidSorts != null) {
					invalidSorts.clear();
					invalidAdapter.notifyDataSetChanged();
				}
			}
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// here.
			return false;
		}
	});

	/**
	 * 分类中二级子类显示的单击监听接口
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		try {
			// Only the eight subcategory ids build an intent; any other id leaves it null before
			// startActivity.
			switch (v.getId()) {
			case R.id.second_category_name1:
			case R.id.second_category_name2:
			case R.id.second_category_name3:
			case R.id.second_category_name4:
			case R.id.second_category_name5:
			case R.id.second_category_name6:
			case R.id.second_category_name7:
			case R.id.second_category_name8:
				// The subcategory views carry a CaldanexCategoryInfo as their tag. A tag of another
				// type is caught and logged below.
				CaldanexCategoryInfo categoryInfo = (CaldanexCategoryInfo) v
						.getTag();
				intent = new Intent(CaldanexClassify.this,
						CaldanexClassifyBooksListActivity.class);
				intent.putExtra("categoryInfo", categoryInfo);
				break;
			}
			startActivity(intent);
		} catch (NullPointerException e) {
			Log.i(TAG, "onClick. id is null");
		} catch (ClassCastException e) {
			Log.i(TAG, "onClick. ClassCastException");
		}
	}

	/**
	 * 分类列表单击监听接口
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 当第一次没有加载数据时，无效单击、长按事件
		if (!isComplete_dataLoad) {
			return;
		}
	}
}
