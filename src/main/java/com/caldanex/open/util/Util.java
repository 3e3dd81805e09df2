/*
 * Static helpers shared across the SDK: JSON parsing that rewraps failures as CaldanexException,
 * URL parameter encoding and decoding into Bundles, reads of device identifiers, file and folder
 * work on external storage, and dialogs. The progress dialog is the only shared state.
 * showProgress closes any dialog it tracked before showing the next, so at most one is held at a
 * time.
 */
package com.caldanex.open.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.caldanex.open.model.CaldanexException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the Caldanex SDK: JSON and URL coding, device ids, files of the cache and of the
 * downloads, and the dialogs of the payment path.
 */
public class Util {

	/**
	 * The dialog last opened by showProgress, or null once closeProgress has run.
	 */
	private static ProgressDialog mProgress;

	public static JSONObject stringToJSONObject(String str) throws CaldanexException {
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			// Parser errors and a null input both become CaldanexException, with the original
			// exception kept as the cause.
			throw new CaldanexException("JSONException occurs in stringToJSONObject method!", e);
		} catch (NullPointerException e) {
			throw new CaldanexException("The string is null!", e);
		}
	}

	public static JSONArray stringToJSONArray(String str) throws CaldanexException {
		try {
			return new JSONArray(str);
		} catch (JSONException e) {
			throw new CaldanexException("JSONException occurs in stringToJSONArray method!", e);
		} catch (NullPointerException e) {
			throw new CaldanexException("The string is null!", e);
		}
	}

	/**
	 * "k1=v1&k2=v2", keys and values percent-encoded in UTF-8, so the result is ASCII.
	 */
	public static String encodeUrl(Map<String, String> params) {
		if (params == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			// Entries follow the map's iteration order. {"q": "a b", "n": null} gives "q=a+b&n=",
			// since URLEncoder writes a space as "+" and a null value is encoded as empty.
			sb.append(encode(entry.getKey())).append("=").append(encode(entry.getValue()));
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses "a=b&c=d" into a Bundle of decoded strings.
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				// eq > 0 skips pairs without "=" and pairs with an empty key, so "a=1&b&=2" yields
				// only a="1". A later duplicate key overwrites an earlier one.
				if (eq > 0) {
					try {
						params.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
								URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException(e);
					} catch (IllegalArgumentException e) {
						// a malformed escape: the pair is skipped
					}
				}
			}
		}
		return params;
	}

	/**
	 * The parameters of both the query and the fragment of a URL; the fragment's win.
	 */
	public static Bundle parseUrl(String url) {
		Uri uri = Uri.parse(url);
		Bundle values = decodeUrl(uri.getEncodedQuery());
		values.putAll(decodeUrl(uri.getEncodedFragment()));
		return values;
	}

	public static String getIMSI(Context context) throws CaldanexException {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			// A null id becomes "". Any exception, such as one from a null service, is rethrown as
			// CaldanexException; the two methods below follow the same pattern.
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			throw new CaldanexException("Cannot read the IMSI", e);
		}
	}

	public static String getPhoneNumber(Context context) throws CaldanexException {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			return number == null ? "" : number;
		} catch (Exception e) {
			throw new CaldanexException("Cannot read the phone number", e);
		}
	}

	public static String getMacAddress(Context context) throws CaldanexException {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wm.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			throw new CaldanexException("Cannot read the MAC address", e);
		}
	}

	public static long getFileTime(String dir, String fileName) {
		// File.lastModified gives 0 when the file does not exist.
		return new File(dir, fileName).lastModified();
	}

	public static void updateFileTime(String dir, String fileName) {
		new File(dir, fileName).setLastModified(System.currentTimeMillis());
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int len;
		// Reads 4096 chars at a time until the end of the stream; closing the reader also closes
		// the given stream.
		while ((len = reader.read(buffer)) != -1) {
			sb.append(buffer, 0, len);
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * The extension of the last path segment of a link or file name, "book.zip?x=1" giving "zip";
	 * a name without a dot comes back whole.
	 */
	public static String getLinkPostfix(String link) {
		String name = link;
		int cut = name.indexOf('?');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		cut = name.indexOf('#');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}

	/**
	 * Creates the folder at the given path below the external storage root.
	 */
	public static void createFolder(String relPath) throws IOException {
		File dir = new File(getSdcardPath(), relPath);
		// An existing folder is accepted. mkdirs also creates missing parents, and if it fails,
		// including when a plain file holds the path, an IOException is thrown.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create folder " + dir);
		}
	}

	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Drops the characters a file name cannot hold.
	 */
	public static String filtratePunctuation(String name) {
		// Removes backslash, slash, colon, star, question mark, double quote, angle brackets, bar
		// and any whitespace, so "my app:v1?.apk" becomes "myappv1.apk".
		return name.replaceAll("[\\\\/:*?\"<>|\\s]", "");
	}

	public static void copyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			// FileOutputStream truncates an existing destination. IO errors are only printed, so
			// the caller gets no sign of failure.
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void deleteFile(File file) {
		if (file == null) {
			return;
		}
		// listFiles is null for a plain file, which ends the recursion. Children go first because
		// a folder must be empty before it can be deleted; the results of delete are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	public static ProgressDialog showProgress(Context context, String title, String msg,
			boolean indeterminate, boolean cancelable) {
		// Closing first keeps a single tracked dialog.
		closeProgress();
		mProgress = ProgressDialog.show(context, title, msg, indeterminate, cancelable);
		return mProgress;
	}

	public static void closeProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	public static void showDialog(Activity context, String title, String msg, int icon,
			String buttonText) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(msg)
				.setPositiveButton(buttonText, null).show();
	}
}
