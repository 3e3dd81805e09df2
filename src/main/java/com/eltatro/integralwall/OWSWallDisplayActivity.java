/*
 * Builds the wall screen and drives it through WallApiClient callbacks. loadList asks for offers
 * matching the trimmed search text, and onLoaded or onError fills the list; a tapped offer asks
 * for its link, and onResponse routes that link. Each list or link request shows progress first,
 * and each of their callbacks dismisses it. Links ending in .apk go, after the user agrees, to
 * download(), which writes into the app's external download folder, registers a DownloadTask with
 * TaskRegistry and reports the offer. Other http links open in WebkitActivity.
 */
package com.eltatro.integralwall;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatro.integralwall.adapter.AdAdapter;
import com.eltatro.integralwall.adapter.SuggestionAdapter;
import com.eltatro.integralwall.callback.ItemClickCallback;
import com.eltatro.integralwall.d.AdItem;
import com.eltatro.integralwall.d.KeyValue;
import com.eltatro.integralwall.download.DownloadListener;
import com.eltatro.integralwall.download.DownloadTask;
import com.eltatro.integralwall.e.DialogHelper;
import com.eltatro.integralwall.param.ApiParams;
import com.eltatro.integralwall.param.MResource;
import com.eltatro.integralwall.param.TaskRegistry;
import com.eltatro.integralwall.request.ResponseListener;
import com.eltatro.integralwall.request.WallApiClient;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The offer wall: the offers of the server with their points, its notice, a search box with
 * suggestions; an offer's link is downloaded (an apk, with its notification) or shown.
 */
public class OWSWallDisplayActivity extends Activity implements ResponseListener,
		ItemClickCallback, DownloadListener {
	AutoCompleteTextView searchInput;
	private SuggestionAdapter keywordAdapter;
	private AdAdapter adAdapter;
	private DialogHelper dialogHelper;
	private WallApiClient api;
	private View noticeView;
	private TextView noticeText;
	/**
	 * The last notice loaded: its key is the text shown and its value is the page opened on a tap.
	 */
	private KeyValue notice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(id("layout", "ows_activity_wall_display"));
		api = new WallApiClient(this);
		dialogHelper = new DialogHelper(this);
		findViewById(id("id", "iv_back")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		noticeView = findViewById(id("id", "rl_popup"));
		noticeText = (TextView) findViewById(id("id", "tv_notice"));
		noticeView.setVisibility(View.GONE);
		noticeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPage(notice.getValue());
			}
		});

		searchInput = (AutoCompleteTextView) findViewById(id("id", "ows_et_search"));
		keywordAdapter = new SuggestionAdapter(this);
		searchInput.setAdapter(keywordAdapter);
		// Suggestions drop down from the first typed character.
		searchInput.setThreshold(1);
		searchInput.setOnClickListener(new DropDownClickListener(this));
		searchInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Picking a suggestion also rewrites the text; isPerformingCompletion skips a
				// fetch for that change.
				if (s.length() > 0 && !searchInput.isPerformingCompletion()) {
					new SuggestionFetchTask(OWSWallDisplayActivity.this)
							.execute(new String[] { ApiParams.SUGGEST_URL + URLEncoder.encode(s.toString()) });
				}
			}
		});
		searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Choosing a suggestion reloads the offers with the chosen text.
				loadList();
			}
		});
		findViewById(id("id", "ows_iv_search_click")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadList();
			}
		});

		ListView listView = (ListView) findViewById(id("id", "lv_ad"));
		adAdapter = new AdAdapter(this, new ArrayList());
		listView.setAdapter(adAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Object item = adAdapter.getItem(position);
				// A tap does nothing on rows that are not AdItems or that have no cid.
				if (item instanceof AdItem && !TextUtils.isEmpty(((AdItem) item).getCid())) {
					dialogHelper.showProgress(OWSWallDisplayActivity.this);
					// The cid is sent both as the requested id and as the tag, and the tag comes
					// back as onResponse's cid.
					api.requestItemUrl(((AdItem) item).getCid(), OWSWallDisplayActivity.this,
							((AdItem) item).getCid());
				}
			}
		});
		loadList();
	}

	/** Loads the offers that match the search box (all of them when it is empty). */
	private void loadList() {
		dialogHelper.showProgress(this);
		// The text is trimmed, so "  game " is sent as "game" and an empty box sends "".
		api.requestWallList(searchInput.getText().toString().trim(), this);
	}

	/** Puts the fetched suggestions into the search drop-down. */
	static void showSuggestions(OWSWallDisplayActivity activity, ArrayList list) {
		// The fetched list replaces the adapter's list outright.
		activity.keywordAdapter.keywords = list;
		activity.keywordAdapter.notifyDataSetChanged();
	}

	public void onLoaded(List taskList, KeyValue notice) {
		dialogHelper.dismissProgress();
		this.notice = notice;
		// A null notice hides the banner, so its click handler only runs while notice is set.
		if (notice != null) {
			noticeText.setText(notice.getKey());
			noticeView.setVisibility(View.VISIBLE);
		} else {
			noticeView.setVisibility(View.GONE);
		}
		adAdapter.setItems(taskList);
		adAdapter.notifyDataSetChanged();
	}

	public void onError(String errInfo) {
		dialogHelper.dismissProgress();
		adAdapter.showPlaceholder(true, errInfo);
		adAdapter.notifyDataSetChanged();
	}

	/** An apk link is downloaded after the user agrees; any other link is shown as a page. */
	public void onResponse(final String url, final String cid) {
		dialogHelper.dismissProgress();
		if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
			toast(getString(id("string", "ows_url_error")));
			return;
		}
		if (!url.endsWith(".apk")) {
			openPage(url);
			return;
		}
		dialogHelper.showDownloadDialog(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				download(url, cid);
			}
		});
	}

	public void onError() {
		dialogHelper.dismissProgress();
		toast(getString(id("string", "ows_net_info_request_fail")));
	}

	private void download(String url, String cid) {
		File dir = getExternalFilesDir("download");
		// getExternalFilesDir returns null when external storage is unavailable; a folder that
		// cannot be created also stops the download.
		if (dir == null || (!dir.exists() && !dir.mkdirs())) {
			toast(getString(id("string", "ows_sdcard_error")));
			return;
		}
		DownloadTask task = new DownloadTask(
				getApplicationContext(), new File(dir, cid + ".apk").getPath(), 1, cid.hashCode(), this);
		if (TaskRegistry.getInstance().add(task)) {
			// The offer is reported only when the registry accepts the task, just before the task
			// starts.
			api.report(cid);
			task.execute(url);
		} else {
			toast(getString(id("string", "ows_notification_download_text")));
		}
	}

	public void onDownloadDone(DownloadTask task) {
		// DownloadTask calls this from its finally block after success or failure, so the finished
		// task is removed from the registry.
		TaskRegistry.getInstance().remove(task);
	}

	public void onDownloadError(String msg) {
		toast(msg);
	}

	private void openPage(String url) {
		startActivity(new Intent(this, WebkitActivity.class).putExtra("url", url));
	}

	private void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	private int id(String type, String name) {
		// Resolves every layout, view, drawable and string id by type and name through MResource.
		return MResource.getIdByName(this, type, name);
	}
}
