/*
 * Builds the settings screen: onCreate wires each row of the setting layout to the shared onClick
 * dispatcher and restores two image-download toggles from a private preferences file. A click
 * either starts another activity (about page, web pages, market rating), calls the update,
 * feedback or share services, or opens the version-check-mode dialog. That dialog goes through
 * showDialog to onCreateDialog under the id 1, which onDestroy later removes. Toggle changes reach
 * onCheckedChanged, which writes each state back under the same keys the screen read at start-up.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalnovel.book.dialog.Dialogs;
import com.jalnovel.book.entity.Setting;
import com.jalnovel.book.util.Tools;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Dialog id passed to showDialog. It must keep the value 1, because onCreateDialog, its button
	 * callbacks and onDestroy all use the literal 1.
	 */
	private final int VERSION_CHECK_MODE = 1;
	/**
	 * Opened once in onCreate and reused by onCheckedChanged, so it is null until onCreate has
	 * run.
	 */
	private SharedPreferences mSharedPreferences;
	
	private ToggleButton tbLoad2gImg;
	private ToggleButton tbLoad3gImg;
	
	/**
	 * Name of the preferences file. The two keys below hold booleans that read as false when never
	 * written.
	 */
	public static final  String IMG_DOWNLOAD = "imgload";
	public static final  String IMG_DOWNLOAD_2G = "imgload2g";
	public static final  String IMG_DOWNLOAD_3G = "imgload3g";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before setContentView, since window features cannot be requested once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		RelativeLayout setting_item_about = (RelativeLayout) findViewById(R.id.setting_item_about);
		setting_item_about.setOnClickListener(this);
		TextView rate = (TextView) findViewById(R.id.setting_rate);
		rate.setOnClickListener(this);
		findViewById(R.id.setting_item_version_check).setOnClickListener(this);
		findViewById(R.id.setting_item_set_version_check_mode).setOnClickListener(this); 
		findViewById(R.id.setting_item_score).setOnClickListener(this); 
		findViewById(R.id.setting_item_feedback).setOnClickListener(this);
		findViewById(R.id.setting_share).setOnClickListener(this);
		findViewById(R.id.setting_item_about).setOnClickListener(this);
		findViewById(R.id.setting_item_zhaopin).setOnClickListener(this);
		findViewById(R.id.setting_item_more).setOnClickListener(this);
		findViewById(R.id.setting_item_stock).setOnClickListener(this);
		
		tbLoad2gImg = (ToggleButton)findViewById(R.id.tb_setting_image_download_2g);
		tbLoad3gImg = (ToggleButton)findViewById(R.id.tb_setting_image_download_3g);
		
		mSharedPreferences = getSharedPreferences(IMG_DOWNLOAD, Context.MODE_PRIVATE);
		
		// Missing keys read as false, so on a first launch both toggles start off.
		boolean isLoad2gImg = mSharedPreferences.getBoolean(IMG_DOWNLOAD_2G, false);
		boolean isLoad3gImg = mSharedPreferences.getBoolean(IMG_DOWNLOAD_3G, false);
		
		tbLoad2gImg.setChecked(isLoad2gImg);
		tbLoad3gImg.setChecked(isLoad3gImg);
		
		// Listeners are attached only after setChecked, so restoring the saved state does not fire
		// onCheckedChanged and write the same values again.
		tbLoad2gImg.setOnCheckedChangeListener(this);
		tbLoad3gImg.setOnCheckedChangeListener(this);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// umeng
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onDestroy() {
		// Drops the managed dialog with id 1 so the activity does not keep it after destruction.
		removeDialog(1);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			int title = R.string.setting_check_version_setting;
			int items = R.array.check_version;
			String dialog_cancel = getResources().getString(
					R.string.shelf_dialog_btn_cancel);
			// The currently saved choice, passed in as the preselected item of the list dialog.
			int yes=Setting.getVersions(this);
			AlertDialog mAlertDialog=Dialogs.AlertDialogCreate(this, title, items,
					yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 // Saves the tapped item's index as the new mode and closes the dialog
							 // at once, so there is no separate confirm step.
							 Setting.setVersions(SettingActivity.this,which);
							 dismissDialog(1);
							 
						}
					});
			// Cancel only dismisses; the stored mode stays as it was.
			mAlertDialog.setButton(dialog_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dismissDialog(1);
					
				}
			});
			dialog=mAlertDialog;
			break;
		}
		// Any id other than 1 returns null.
		return dialog;
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.setting_item_version_check:
			UmengUpdateAgent.update(this);
			UmengUpdateAgent.setUpdateAutoPopup(false);//禁止更新提示
			// Auto-popup is off, so this listener decides what the user sees. Statuses other than
			// 0, 1 and 3 fall through the switch and show nothing.
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(SettingActivity.this,
								updateInfo);
						break;
					case 1: // has no update
						Toast.makeText(SettingActivity.this, getString(R.string.setting_not_update),
								Toast.LENGTH_SHORT).show();
						break;
					case 3: // time out
						 Toast.makeText(SettingActivity.this, getString(R.string.setting_timeout),
								 Toast.LENGTH_SHORT).show();
						break;
					}
				}
			});
			break;
		case R.id.setting_item_set_version_check_mode:
			showDialog(VERSION_CHECK_MODE);
			break;
		case R.id.setting_rate:
			String u="market://details?id=com.jalnovel.book.activity";
			it=new Intent(Intent.ACTION_VIEW,Uri.parse(u));
			 // Starting the market link throws when no installed app handles it; the catch turns
			 // that into a toast instead of a crash.
			 try{
				 startActivity(it);
			 }catch(Exception e)
			 {
				 e.printStackTrace();
				 Toast.makeText(SettingActivity.this, getString(R.string.setting_not_approve_affair),
						 Toast.LENGTH_SHORT).show();
			 }
			break;
		case R.id.setting_item_feedback:
			UMFeedbackService.setGoBackButtonVisible();//可选，设置反馈Activity标题栏中“返回”按钮是否可见
			UMFeedbackService.openUmengFeedbackSDK(this);
			
			break;
		case R.id.setting_share:
			UMSocialService controller = UMServiceFactory.getUMSocialService("rss", RequestType.SOCIAL);
			controller.openShare(this, true);
			break;
		case R.id.setting_item_about:
			Intent intent = new Intent(this, SettingAboutActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_item_stock:
			// This page and the one below open only on Wi-Fi. Otherwise the network error message
			// shows and no activity starts.
			if(Tools.isWifiConnection(this)){
				Intent stockIntent = new Intent(this, StockActivity.class);
				stockIntent.putExtra("url", "http://www.reader-site.example/rg.html");
				startActivity(stockIntent);
			}else{
				Tools.showNetWorkErrorMsg(this);
			}
			break;
		case R.id.setting_item_more:
			if(Tools.isWifiConnection(this)){
				Intent moreIntent = new Intent(this, CommWebViewActivity.class);
				moreIntent.putExtra("url", "http://m.partner-site.example/");
				startActivity(moreIntent);
			}else{
				Tools.showNetWorkErrorMsg(this);
			}
			break;
		case R.id.setting_item_zhaopin:
			// Loads a page bundled in the app's assets, so unlike the two rows above it has no
			// Wi-Fi check.
			Intent zhaopinIntent = new Intent(this, CommWebViewActivity.class);
			zhaopinIntent.putExtra("url", "file:///android_asset/zhaopin.html");
			startActivity(zhaopinIntent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each toggle writes its own key with commit, which stores the value synchronously before
		// returning. Unknown ids are ignored.
		switch(buttonView.getId()){
			case R.id.tb_setting_image_download_2g:
				mSharedPreferences.edit().putBoolean(IMG_DOWNLOAD_2G, isChecked).commit();
				break;
			case R.id.tb_setting_image_download_3g:
				mSharedPreferences.edit().putBoolean(IMG_DOWNLOAD_3G, isChecked).commit();
				break;
			default:
				break;
		}
		
	}
}
