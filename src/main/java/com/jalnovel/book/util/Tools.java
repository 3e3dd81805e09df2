/*
 * Stateless static helpers: starting a package install, reading archive and package info, loading
 * Resources from an APK file, and detecting the network type that feeds the image-download
 * decision. Also covers hex MD5 digests, SD card checks, sending SMS, and building toasts and
 * dialogs from app layouts. isImgDownload combines getNetworkState with the switches stored by
 * SettingActivity.
 */
package com.jalnovel.book.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.activity.SettingActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Tools {
	private static final String TAG = "Tools";
	public static final String NETWORK_STATE_WIFI = "wifi";
	public static final String NETWORK_STATE_2G = "2g";
	public static final String NETWORK_STATE_3G = "3g";
	public static final String NETWORK_STATE_NONE = "none";

	/** 
	 * installing common program
	 * 
	 * @param path
	 */
	public static void install(Context activity, String path) {
		Uri uri = Uri.fromFile(new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets any Context start the installer screen, including a non-Activity one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		activity.startActivity(intent);
	}

	/**
	 * reads the package info of an archive file
	 * 
	 * @param archiveFilePath
	 */
	public static PackageInfo getuninstall(Activity activity, String archiveFilePath) {
		// getPackageArchiveInfo returns null when the file cannot be parsed as a package, so
		// callers must check the result.
		PackageInfo packageInfo = activity.getPackageManager()
				.getPackageArchiveInfo(
						archiveFilePath,
						PackageManager.GET_ACTIVITIES);
		return packageInfo;
	}
	
	/**
     * 检查报名为packname的 apk应用是否安装
     * */
    public static boolean checkApkExist(Context context, String packageName)
	        throws PackageManager.NameNotFoundException {
	    // A null or empty name returns false without asking the package manager.
	    if (packageName == null || "".equals(packageName))
	        return false;
	    // An unknown package makes getApplicationInfo throw NameNotFoundException, which passes to
	    // the caller instead of giving false.
	    ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(packageName,PackageManager.GET_UNINSTALLED_PACKAGES);
	    if(appinfo!=null){
	    	return true;
	    }else
	    	return false;
	}	

	/**
	 * according to the file path, loading the last available resources
	 * 
	 * @param archiveFilePath
	 */
	public static Resources getResources(Activity activity, String archiveFilePath) {
		try {
			// Uses reflection to create a fresh AssetManager of the same class and point it at the
			// archive through addAssetPath. The new Resources reuse the activity's display metrics
			// and configuration; any failure is logged and null is returned.
			Class<?> asset_class = activity.getAssets().getClass();
			Object AssetManager_Instance = asset_class.getConstructor().newInstance();
			Method addAssetPath = asset_class.getDeclaredMethod("addAssetPath",new Class[] { String.class });
			addAssetPath.invoke(AssetManager_Instance, new Object[] { archiveFilePath });
			Resources resources = new Resources((AssetManager) AssetManager_Instance,
									activity.getResources().getDisplayMetrics(),
									activity.getResources().getConfiguration());
			return resources;
		} catch (Exception e) {
			android.util.Log.d(TAG, "" + e.getMessage());
		}

		return null;
	}

	/**
	 * get the timestamp
	 */
	public static String getStringDate() {
		Date date = new Date();
		// Three y letters still print the full year, so the result is a 14-digit
		// year-month-day-hour-minute-second string.
		SimpleDateFormat format=new SimpleDateFormat("yyyMMddHHmmss");
		return format.format(date);
	}

	/**
	 * check network status
	 * 
	 * @param context
	 */
	public static boolean checkNetWorkStatus(Context context) {
		boolean result;		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = cm.getActiveNetworkInfo();		
		// getActiveNetworkInfo returns null when no network is active, which counts as
		// unavailable.
		if (networkinfo == null || !networkinfo.isAvailable()) {
			result = false;
		} else {
			result = true;
		}		
		return result;
	}


	/**
	 * is WIFI
	 * 
	 * @param context
	 */
	public static boolean isWifiConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True while Wi-Fi is connected or connecting, even when another network is the active
		// one.
		boolean wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		return wifi;
	}

	/**
	 * get networkstate
	 * 
	 * @param context
	 * @return wifi 2g 3g
	 */
	public static String getNetworkState(Context context) {
		String state = NETWORK_STATE_NONE;
		ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connectMgr.getActiveNetworkInfo();
		if (networkinfo == null || !networkinfo.isAvailable()) {
			// network error
			state = NETWORK_STATE_NONE;
		} else {
			// network is available
			// check WIFI
			if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
				state = NETWORK_STATE_WIFI;
			}
			// check 2g or 3g
			else if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				// Listed UMTS, HSPA and EVDO-B style subtypes give "3g" and EDGE, GPRS and CDMA
				// give "2g". Any unlisted subtype, LTE included, falls to the default and also
				// counts as "3g".
				switch (networkinfo.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					state = NETWORK_STATE_3G;
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_CDMA:
					state = NETWORK_STATE_2G;
					break;
				default:
					state = NETWORK_STATE_3G;
				}
			}
		}
		return state;
	}

	/**
	 * false on a 2g or 3g network whose image download switch (SettingActivity) is off
	 */
	public static boolean isImgDownload(Context context) {
		String state = getNetworkState(context);
		SharedPreferences sp = context.getSharedPreferences(SettingActivity.IMG_DOWNLOAD, Context.MODE_PRIVATE);
		// False only on 2g with IMG_DOWNLOAD_2G off or on 3g with IMG_DOWNLOAD_3G off. Both
		// switches default to false, so mobile downloads stay off until enabled; wifi and none
		// always return true.
		return !(NETWORK_STATE_2G.equals(state) && !sp.getBoolean(SettingActivity.IMG_DOWNLOAD_2G, false)
				|| NETWORK_STATE_3G.equals(state) && !sp.getBoolean(SettingActivity.IMG_DOWNLOAD_3G, false));
	}

	/**
	 * show network error message
	 * 
	 * @param context
	 */
	public static void showNetWorkErrorMsg(final Context context){
		String net_error=context.getResources().getString(R.string.net_error);
		Toast.makeText(context, net_error, Toast.LENGTH_SHORT).show();
	}

    /**
     * 将字节数组转换为16进制字符串.
     * 
     * @param b
     *            字节数组
     * @return 16进制字符串
     */
    private static String toHexString(byte[] b) {
        final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        // Masking before shifting keeps sign bits out of the index, so byte 0xA5 gives 'a' then
        // '5', two characters per byte.
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // 高4位
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            // 低4位
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }
    /**
     * MD5加密
     */
    public static String encoderByMd5(String str) {
        String out = "";
        try {
            // getBytes uses the platform default charset; any exception is swallowed and "" is
            // returned.
            MessageDigest digest = MessageDigest.getInstance("MD5");  
            digest.update(str.getBytes());
            out = toHexString(digest.digest());
        } catch (Exception e) {
        }
        return out;
    }
	
    public static int applyDimension(Context context, int value) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Treats value as sp, so it scales with the user's font size; 14 at a scaled density of
        // 2.0 gives 28, and the cast truncates any fraction.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
        		value, metrics);
    }
    
	public static double sdAvailableM() {
		StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// 每块的大小
		long blockSize = statfs.getBlockSize();
		
		// 剩余块的个数
		long availaBlock = statfs.getAvailableBlocks();
		
		// The long division happens before widening to double, so the result is whole MiB rounded
		// down: 4096 bytes times 1000 blocks gives 3, not 3.9.
		double availableM = (blockSize * availaBlock)/1024/1024;
		return availableM;
	}

	public static boolean sdIsExists(){
		boolean flag = false;
		
		// Only a read-write mount counts; a read-only or missing card gives false.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			flag = true;
		}
		return flag;
	}
	
	public static void sendSMS(Context context, String uniqid,String action_sms_sent,String sendPhoneNumber) {
		// 得到短信管理器支持类
		SmsManager sms = SmsManager.getDefault();
		// Request code 0 with the same action string yields the same PendingIntent, so the
		// sent-status broadcast carries the caller's action; uniqid is the message body.
		PendingIntent sendPI = PendingIntent.getBroadcast(context, 0, new Intent(action_sms_sent), 0);
		// 发送短信，包括短信号码，短信内容，第三个参数是当信息发送成功时回调的intent ，第四个参数是回调intent。其中后两个可以为null。
		sms.sendTextMessage(sendPhoneNumber, null, uniqid, sendPI, null);
	}
	
	public static Toast makeText(Context context, CharSequence text, int resImgId, int duration) {
        Toast result = new Toast(context);
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(R.layout.transient_notification, null);
        TextView tv = (TextView) v.findViewById(R.id.message);
        tv.setText(text);
        
        result.setView(v);
        result.setDuration(Toast.LENGTH_SHORT);
        result.setGravity(Gravity.CENTER, 0, 0);
        // Pass -1 to keep the layout's image view unchanged; the toast is shown before it is
        // returned.
        if(resImgId!=-1){
        	ImageView iv = (ImageView) v.findViewById(R.id.img);
        	iv.setImageResource(resImgId);
        }
        result.show();
        return result;
    }

	public static AlertDialog makeDialog(Activity activity, CharSequence msg) {
		// Inflates the alert_dialog layout and puts msg into its progress_msg view; the dialog is
		// created but not shown.
		View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alert_dialog, null);
		TextView _msg = (TextView) view.findViewById(R.id.progress_msg);
		_msg.setText(msg);
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setView(view);
		return dialog.create();
	}
	public static AlertDialog Dialog(Activity activity) {
		// Same as makeDialog but with the load_init_data layout and no message text; the caller
		// shows and dismisses it.
		View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.load_init_data, null);		
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setView(view);
		return dialog.create();
	}
}
