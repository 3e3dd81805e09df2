/*
 * Shows a list of fonts that can be downloaded and selected. The list comes from the local
 * database, or, when that is empty and a network is available, from a remote XML catalog that is
 * parsed on a background request, saved to the database and then shown through myHnandler on the
 * thread that created it. Each row's buttons depend on two things: the typeface file name stored
 * in shared preferences, and the .ttf files found in the font folder on external storage. A
 * download writes to a "_downloading" file name, which is renamed to the final name on success and
 * deleted on failure, so a file with that suffix marks a download in progress.
 */
package com.jalnovel.book.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WebImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.jalnovel.book.db.DatabaseImpl;
import com.jalnovel.book.entity.ReaderSetting;
import com.jalnovel.book.entity.RuiduXmlInfo;
import com.jalnovel.book.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.xmlpull.v1.XmlPullParser;

@SuppressLint({ "ResourceAsColor", "HandlerLeak" })
public class LzBookTypeface extends Activity implements View.OnClickListener {
	// Catalog XML fetched by getXML when the database holds no typefaces.
	private static final String url = "http://fonts.example/androidAPI/font/typeface.xml";
	// Prefix for both the preview image path and the font downloadPath of each entry.
	private static final String url_str = "http://fonts.example/androidAPI/font/";
	// Appended to the external storage root path, so it needs both slashes.
	public static final String fontFolderPath = "/shiyou/font/";
	private static final int VALUE = 0;
	private static final int DISPLAY_DOWNLOADING = 1;
	private ListView listview;
	private ImageView loadingView;
	private ArrayList<RuiduXmlInfo> infolist = new ArrayList<RuiduXmlInfo>();
	private ReaderSetting mReaderSetting;
	private SharedPreferences preferences;
	private AnimationDrawable anim;
	// Re-read from preferences on every getView call.
	private String currentTypeface;
	private ProgressBar progressBar;
	private DatabaseImpl database;
	private ImageView backImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.typeface);
		listview = (ListView) findViewById(R.id.typeface_list);
		loadingView = (ImageView) findViewById(R.id.typeface_progressbar);
		progressBar = (ProgressBar) findViewById(R.id.typeface_progressbar_line);
		// The cast needs the view's background to be an AnimationDrawable; in the network path the
		// handler stops it once the list is shown.
		anim = (AnimationDrawable) loadingView.getBackground();
		anim.start();
		backImage = (ImageView) findViewById(R.id.typeface_back_img);
		backImage.setOnClickListener(this);
		mReaderSetting = ReaderSetting.getInstance();
		preferences = getSharedPreferences(mReaderSetting.READERSETTING,
				mReaderSetting.READERSETTING_MODE);
		database = new DatabaseImpl(this);
		// Runs last because it uses database and, through the adapter, preferences and listview.
		initView();
	}

	public void initView() {
		// The network state only matters when the database returns no typefaces.
		boolean wan = Tools.checkNetWorkStatus(this);
		infolist = (ArrayList<RuiduXmlInfo>) database.queryTypeface();
		if (infolist.size() <= 0) {
			if (wan) {
				// getXML runs off the main thread; its result goes through parserXML and then to
				// myHnandler, which builds the adapter.
				new Thread(new Runnable() {
					@Override
					public void run() {
						getXML();
					}
				}).start();
			} else {
				// With no cached list and no network, no adapter is set and the loading image
				// stays visible.
				Tools.showNetWorkErrorMsg(this);
			}
		} else {
			// Same entry as the handler's VALUE case; it is added after the query and never
			// stored, so it is always at position 0 and not in the database.
			RuiduXmlInfo info = new RuiduXmlInfo();
			info.fontsize = "2.28M";
			info.name = "默认";
			info.downloadPath = "font.ttf";
			info.image = "";
			infolist.add(0, info);
			listview.setAdapter(new TypefaceAdapter());
			loadingView.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume for analytics session tracking.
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
		case R.id.typeface_back_img:
			finish();
			break;
		}
	}

	// Reads the activity's infolist directly, so the rows change whenever notifyDataSetChanged is
	// called.
	class TypefaceAdapter extends BaseAdapter {
		String uname;
		/**
		 * Per-row result of the file scan: 0 means no file, 1 means the finished file exists, and
		 * 2 means only the "_downloading" file exists.
		 */
		int fielYES = 0;

		@Override
		public int getCount() {
			return infolist != null ? infolist.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return infolist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder in = null;
			// Re-read here so that after a shiyong click and notifyDataSetChanged the selected row
			// updates.
			currentTypeface = preferences.getString(mReaderSetting.TYPEFACE,
					"");
			if (convertView == null) {
				in = new ViewHolder();
				convertView = LayoutInflater.from(getBaseContext()).inflate(
						R.layout.typeface_list_item, null);
				in.text = (TextView) convertView
						.findViewById(R.id.typeface_text);
				in.image = (WebImageView) convertView
						.findViewById(R.id.typeface_image);
				in.size = (TextView) convertView.findViewById(R.id.typeface_size);
				in.download = (Button) convertView
						.findViewById(R.id.typeface_download);
				in.shiyong = (Button) convertView
						.findViewById(R.id.typeface_shiyong);
				in.yishiyong = (Button) convertView
						.findViewById(R.id.typeface_yishiyong);
				in.downloading = (Button) convertView
						.findViewById(R.id.typeface_downloading);
				// Listeners are attached once per inflated view; the shared clickListener tells
				// rows apart by the RuiduXmlInfo placed in the button tags below.
				in.downloading.setOnClickListener(clickListener);
				in.download.setOnClickListener(clickListener);
				in.shiyong.setOnClickListener(clickListener);
				convertView.setTag(in);
			} else {
				in = (ViewHolder) convertView.getTag();
			}
			RuiduXmlInfo info = infolist.get(position);
			// The 默认 entry uses a bundled drawable, while the others load url_str plus their image
			// path.
			if (info.name.equals("默认")) {
				in.image.setImageResource(R.drawable.typeface_default);
			} else {
				in.image.setImageUrl(url_str + info.getImage());
			}
			in.text.setText(info.getName());
			in.image.setScaleType(ImageView.ScaleType.FIT_XY);
			in.size.setText(info.getFontsize());
			in.download.setTag(info);
			in.shiyong.setTag(info);
			String name = info.getDownloadPath();
			// Example: downloadPath "f/a.ttf" gives fileName "a.ttf" and downloadingName
			// "a_downloading.ttf". Only the first slash is cut. A name with no dot after it makes
			// substring throw.
			int slash = name.indexOf("/");
			String fileName = name.substring(slash + 1);
			int value = fileName.indexOf(".");
			String downloadingName = fileName.substring(0, value) + "_downloading"
					+ fileName.substring(value);
			// Lists the font folder again for every row that is drawn.
			List<String> fiel = querFiel();
			fielYES = 0;
			// The first match wins. Example: if the folder holds only "a_downloading.ttf", fielYES
			// becomes 2 and the downloading button is shown.
			for (String string : fiel) {
				if (string.equals(fileName)) {
					fielYES = 1;
					break;
				} else if (string.equals(downloadingName)) {
					fielYES = 2;
					break;
				}
			}
			// The selected font overrides the file state. Example: with the stored value
			// "font.ttf", the 默认 row shows yishiyong.
			if (currentTypeface.equals(fileName)) {
				in.yishiyong.setVisibility(Button.VISIBLE);
				in.download.setVisibility(View.GONE);
				in.shiyong.setVisibility(View.GONE);
				in.downloading.setVisibility(View.GONE);
			} else {
				in.yishiyong.setVisibility(View.GONE);
				// The 默认 entry is never downloaded, so it always offers shiyong.
				if (info.name.equals("默认")) {
					in.download.setVisibility(View.GONE);
					in.downloading.setVisibility(View.GONE);
					in.shiyong.setVisibility(View.VISIBLE);
				} else if (fielYES == 0) {
					in.download.setVisibility(View.VISIBLE);
					in.shiyong.setVisibility(View.GONE);
					in.downloading.setVisibility(View.GONE);
				} else if (fielYES == 1) {
					in.download.setVisibility(View.GONE);
					in.shiyong.setVisibility(View.VISIBLE);
					in.downloading.setVisibility(View.GONE);
				} else if (fielYES == 2) {
					in.download.setVisibility(View.GONE);
					in.shiyong.setVisibility(View.GONE);
					in.downloading.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.typeface_download:
					RuiduXmlInfo info = (RuiduXmlInfo) v.getTag();
					String downloadPath = info.getDownloadPath();
					boolean wan = Tools.checkNetWorkStatus(LzBookTypeface.this);
					if (wan) {
						FinalHttp http = new FinalHttp();
						// Only the part after the first slash becomes the local file name.
						int slash = downloadPath.indexOf("/");
						uname = downloadPath.substring(slash + 1);
						// keep this download's target name; uname may change before it finishes
						final String fileName = uname;
						int value = uname.indexOf(".");
						final String downloadingName = uname.substring(0, value)
								+ "_downloading" + uname.substring(value);
						// Both names must resolve inside the font folder. Example: downloadPath
						// "f/../x.ttf" gives "../x.ttf", which points to the folder's parent, so
						// the download is skipped.
						if (!isInFontFolder(fileName)
								|| !isInFontFolder(downloadingName)) {
							Log.i("name", "invalid font path==>" + downloadPath);
							break;
						}
						http.download(
								url_str + downloadPath,
								Environment.getExternalStorageDirectory()
										.getPath()
										+ fontFolderPath
										+ downloadingName,
								false, new AjaxCallBack<File>() {

									@Override
									public void onSuccess(File t) {
										// After the rename, querFiel sees the final name and the
										// row moves to fielYES 1.
										t.renameTo(new File(Environment
												.getExternalStorageDirectory()
												.getPath()
												+ fontFolderPath
												+ fileName));
										// One progress bar is shared by the whole screen, not one
										// per row.
										progressBar.setVisibility(View.GONE);
										TypefaceAdapter.this.notifyDataSetChanged();
									}

									@Override
									public void onFailure(Throwable t,
											int errorNo, String strMsg) {
										Log.i("name", "onFailure==>" + strMsg);
										// Removing the partial file puts the row back in the
										// download state.
										new File(Environment
												.getExternalStorageDirectory()
												.getPath()
												+ fontFolderPath
												+ downloadingName).delete();
										progressBar.setVisibility(View.GONE);
										TypefaceAdapter.this.notifyDataSetChanged();
									}

									@Override
									public void onLoading(long count,
											long current) {
										progressBar
												.setVisibility(View.VISIBLE);
										// The float cast avoids integer division. Example: current
										// 512 of count 2048 gives 25.
										int proress = (int) ((float) current
												/ count * 100);
										progressBar.setProgress(proress);
										// Refreshes the rows so that the row whose "_downloading"
										// file now exists shows the downloading button.
										TypefaceAdapter.this.notifyDataSetChanged();
										Log.i("name",
												"onLoading==>"
														+ progressBar
																.getProgress()
														+ "%");
									}
								});
					} else {
						Tools.showNetWorkErrorMsg(LzBookTypeface.this);
					}
					break;

				case R.id.typeface_shiyong:
					// uname is an adapter field reused by both click cases; here it holds the name
					// that is stored.
					RuiduXmlInfo info1 = (RuiduXmlInfo) v.getTag();
					String downloadPath1 = info1.getDownloadPath();
					int slash = downloadPath1.indexOf("/");
					uname = downloadPath1.substring(slash + 1);
					// Stores the bare file name, the same form getView compares against fileName.
					preferences.edit()
							.putString(mReaderSetting.TYPEFACE, uname).commit();
					TypefaceAdapter.this.notifyDataSetChanged();
					break;
				case R.id.typeface_downloading:
					// Only informs the user; it does not cancel or restart anything.
					Toast.makeText(LzBookTypeface.this,
							R.string.typeface_downloading_prompt,
							Toast.LENGTH_SHORT).show();
					break;
				}

			}
		};
	}

	class ViewHolder {
		TextView text;
		WebImageView image;
		TextView size;
		Button download;
		Button shiyong;
		Button yishiyong;
		Button downloading;
	}

	// Compares canonical paths, so "..", "." and links are resolved before the check. Appending
	// the separator makes the folder itself or a sibling such as "/font2" fail. Example: "a.ttf"
	// resolves to ".../shiyou/font/a.ttf", which starts with ".../shiyou/font/", so the result is
	// true. An IOException gives false.
	private boolean isInFontFolder(String name) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory()
					.getPath() + fontFolderPath).getCanonicalFile();
			File target = new File(dir, name).getCanonicalFile();
			return target.getPath().startsWith(
					dir.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// Returns the bare names of the .ttf files in the font folder. If the folder does not exist it
	// is created and an empty list is returned.
	public List<String> querFiel() {
		List<String> list = new ArrayList<String>();
		String path = Environment.getExternalStorageDirectory().getPath()
				+ fontFolderPath;
		File file = new File(path);
		if (file.exists()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				String paths = files[i].getAbsolutePath();
				// Takes the text after the first dot of the absolute path. Example:
				// ".../font/a_downloading.ttf" gives "ttf", so in-progress files are listed too,
				// which getView needs for fielYES 2.
				int value = paths.indexOf(".");
				String version = paths.substring(value + 1);
				if ("ttf".equals(version)) {
					int slash = paths.lastIndexOf("/");
					paths = paths.substring(slash + 1);
					list.add(paths);
				}
			}
		} else {
			file.mkdirs();
		}
		return list;

	}

	public void getXML() {
		AsyncHttpClient client = new AsyncHttpClient();
		// The ".*" pattern lets BinaryHttpResponseHandler accept any content type.
		String[] allowedTypes = new String[] { ".*" };
		client.get(url, new BinaryHttpResponseHandler(allowedTypes) {

			@Override
			public void onSuccess(byte[] fileData) {
				parserXML(fileData);
			}

		});

	}

	// Each <id> start tag begins a record whose id is its first attribute. The child tags fill
	// fields through nextText, and the </id> end tag appends the record to infolist and saves it
	// to the database.
	public void parserXML(byte[] fileData) {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			xmlPullParser.setInput(new ByteArrayInputStream(fileData), "UTF-8");
			int event = xmlPullParser.getEventType();
			RuiduXmlInfo info = new RuiduXmlInfo();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.END_TAG:
					if (xmlPullParser.getName().equals("id")) {
						infolist.add(info);
						String names = info.name;
						String downloadpath = info.downloadPath;
						String image = info.image;
						String fontsize = info.fontsize;
						database.addTypeface(names,downloadpath,image,fontsize);
						// Cleared so that the next <id> tag builds a fresh record.
						info = null;

					}
					break;
				case XmlPullParser.START_TAG:
					String temp = xmlPullParser.getName();
					if ("id".equals(temp)) {
						int id = new Integer(xmlPullParser.getAttributeValue(0));
						info = new RuiduXmlInfo();
						info.setId(id);
					}
					if (temp.equals("serverId")) {
						info.setServerId(Integer.parseInt(xmlPullParser
								.nextText()));
					}
					if (temp.equals("name")) {
						info.setName(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals("downloadPath")) {
						info.setDownloadPath(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals("fontsize")) {
						info.setFontsize(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals("image")) {
						info.setImage(xmlPullParser.nextText());
					}
				}
				event = xmlPullParser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sent even after a parse exception, so the list shows whatever records were parsed before
		// it.
		myHnandler.obtainMessage(VALUE).sendToTarget();

	}

	// Created with no Looper argument, so it handles messages on the thread that constructed the
	// activity.
	Handler myHnandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RuiduXmlInfo info;
			switch (msg.what) {

			case VALUE:
				info = new RuiduXmlInfo();
				info.fontsize = "2.28M";
				info.name = "默认";
				info.downloadPath = "font.ttf";
				info.image = "";
				// Prepended to the list that parserXML filled, matching initView's database path.
				infolist.add(0, info);
				listview.setAdapter(new TypefaceAdapter());
				loadingView.setVisibility(View.GONE);
				anim.stop();
				break;

			}

		}
	};
}
