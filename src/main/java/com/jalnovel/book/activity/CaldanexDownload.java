/*
 * Presents a book's download links in a dimmed, bottom-anchored, dialog-like window and starts a
 * download for the chosen link. Links from the bookInfo extra are grouped as txt, then rar, then
 * zip, and any other format is left out. windowDeploy styles the window, and onWindowFocusChanged
 * sizes it again on each focus change. Choosing a link that is already running or waiting in
 * Utils.downloadManager shows a notice instead. Otherwise the book info is stored under the link
 * URL, the job is started and the window closes.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalnovel.book.adapter.CaldanexDownloadLinkAdapter;
import com.jalnovel.book.entity.CaldanexBookLink;
import com.jalnovel.book.entity.CaldanexBookinfo;
import com.jalnovel.book.entity.CaldanexDownloadBookInfo;
import com.jalnovel.book.util.Utils;
import com.caldanex.open.download.DownloadFileInfo;
import com.caldanex.open.model.CaldanexException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示下载列表的弹出框口
 */
public class CaldanexDownload extends Activity implements
		AdapterView.OnItemClickListener {

	private CaldanexBookinfo bookinfo;
	private ArrayList<CaldanexBookLink> linkList;
	private ListView downloadList;
	private CaldanexDownloadLinkAdapter adapter;
	private Window window;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caldanex_download);

		bookinfo = getIntent().getParcelableExtra("bookInfo");
		linkList = new ArrayList<CaldanexBookLink>();

		ArrayList<CaldanexBookLink> txtLinkList = new ArrayList<CaldanexBookLink>();
		ArrayList<CaldanexBookLink> rarLinkList = new ArrayList<CaldanexBookLink>();
		ArrayList<CaldanexBookLink> zipLinkList = new ArrayList<CaldanexBookLink>();

		// A missing bookInfo extra gives an empty link list here instead of a crash.
		int len = bookinfo == null ? 0 : bookinfo.links.length;
		for (int i = 0; i < len; i++) {
			CaldanexBookLink link = bookinfo.links[i];
			if (link.format.equals("txt")) {
				txtLinkList.add(link);
			} else if (link.format.equals("rar")) {
				rarLinkList.add(link);
			} else if (link.format.equals("zip")) {
				zipLinkList.add(link);
			}
		}
		// The order of these three adds sets the display order. For example, links [zip, txt, rar]
		// are shown as txt, rar, zip.
		linkList.addAll(txtLinkList);
		linkList.addAll(rarLinkList);
		linkList.addAll(zipLinkList);

		downloadList = (ListView) findViewById(R.id.download_link_list);
		downloadList.setOnItemClickListener(this);
		adapter = new CaldanexDownloadLinkAdapter(this, linkList);
		downloadList.setAdapter(adapter);

		windowDeploy();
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

	// 判断是否超出Activity 范围 touch out side
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only the press that starts a gesture is checked, so a tap outside the window closes it
		// like a dialog.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& isOutOfBounds(this, event)) {
			finish();
		}
		return super.onTouchEvent(event);
	}

	private boolean isOutOfBounds(Activity context, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		// Event coordinates are relative to the window. A point below zero or past the decor
		// view's size, by more than the touch slop, lies outside.
		final int slop = ViewConfiguration.get(context)
				.getScaledWindowTouchSlop();
		final View decorView = context.getWindow().getDecorView();
		return (x < -slop) || (y < -slop)
				|| (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		window = getWindow();
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth(); // 屏幕宽（像素，如：480px）
		int height = display.getHeight(); // 屏幕高（像素，如：800px）

		WindowManager.LayoutParams lp = window.getAttributes();
		// Height is the list plus the header view, then clamped to 40–70% of the screen height. On
		// an 800 px screen, 200 px grows to 320 and 700 px shrinks to 560.
		lp.height = downloadList.getHeight()
				+ findViewById(R.id.download_link_select).getHeight();
		lp.width = width;
		if (lp.height < (int) (height * 0.4)) {
			lp.height = (int) (height * 0.4);
		} else if (lp.height > (int) (height * 0.7)) {
			lp.height = (int) (height * 0.7);
		}
		window.setAttributes(lp);
	}

	public void windowDeploy() {
		window = getWindow();
		window.setWindowAnimations(R.style.dialogWindowAnim);
		window.setBackgroundDrawableResource(R.drawable.shape_circle_corner);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = window.getAttributes();
		// Darkens the activity behind the window by 80% and anchors this window to the bottom
		// edge.
		lp.dimAmount = 0.8f;
		lp.gravity = Gravity.BOTTOM;
		window.setAttributes(lp);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A position equal to linkList.size() is past the last link and does nothing.
		if (position != linkList.size()) {
			CaldanexBookLink link = adapter.getItem(position);

			// 遍历run和waiting的job，确定是否已经被选择
			List<DownloadFileInfo> downloadList = Utils.downloadManager
					.getRuningJob();
			List<DownloadFileInfo> listWaiting = Utils.downloadManager
					.getWaitingJob();
			// Running and waiting jobs are merged so a link is refused if it is queued in either
			// state.
			downloadList.addAll(listWaiting);
			for (int i = 0, len = downloadList.size(); i < len; i++) {
				if (downloadList.get(i).getDownloadPath().equals(link.url)) {
					new AlertDialog.Builder(this)
							.setTitle(getString(R.string.caldanex_prompt))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(
									getString(R.string.download_link_already_choose))
							.setPositiveButton(
									getString(R.string.caldanex_confirm), null)
							.show();
					return;
				}
			}

			CaldanexDownloadBookInfo downloadBookInfo = new CaldanexDownloadBookInfo();
			downloadBookInfo.bookinfo = bookinfo;
			// The book info is registered in the shared map under the link URL before the job
			// starts.
			CaldanexActivity.downloadBookInfoMap.put(link.url, downloadBookInfo);
			try {
				Utils.downloadManager.startJob(link.url, bookinfo.name);
			} catch (CaldanexException e) {
				// A failed start is only printed, and the window still closes.
				e.printStackTrace();
			}
			finish();
		}
	}
}
