/*
 * Stores and reads download records as rows of the "download" table through the app's
 * ContentResolver, converting between DownloadFileInfo objects and table columns. Every write
 * fills its ContentValues through setContentValues, and every read turns rows back into objects
 * through setFileInfoFromCursor, either one row at a time or as a list. Operations on a single row
 * add "/id" to the base content URI, while filtered operations pass a selection against the base
 * URI. The base URI is static, so the first instance built in a process fixes it for all later
 * ones.
 */
package com.caldanex.open.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.caldanex.open.util.DBModel;

import java.util.ArrayList;
import java.util.List;

public class DownloadModel implements DBModel<DownloadFileInfo> {
	public static String DOWNLOAD = "download";
	public static String _ID = "_id";
	public static String FILENAME = "filename";
	public static String DOWNLOAD_PATH = "download_path";
	public static String LOCAL_PATH = "local_path";
	public static String COUNT_SIZE = "count_size";
	public static String CURRENT_SIZE = "current_size";
	public static String START_DATE = "start_date";
	public static String DOWNLOAD_STATUS = "download_status";
	public static String POSTFIX = "postfix";
	public static String SPEED = "speed";
	public static String DOWNLOAD_START_TIME = "download_start_time";
	public static String DOWNLOAD_END_TIME = "download_end_time";
	public static String CONTENT_TYPE = "content_type";
	public static String RANGE = "range";
	private static String mUri;
	private static String mCategory; //下载类别
	private ContentResolver mCResolver;
	private Context mContext;

	public DownloadModel(Context context) {
		this.mContext = context;
		// Only the first constructor call builds the URI; later instances reuse it even if created
		// with another Context.
		if (mUri == null || "".equals(mUri)) {
			mUri = "content://" + context.getPackageName() + ".authority/"
					+ DOWNLOAD;
		}
		this.mCResolver = mContext.getContentResolver();
	}

	public String getmCategory() {
		return mCategory;
	}

	public void setmCategory(String mCategory) {
		DownloadModel.mCategory = mCategory;
	}

	@Override
	public Uri save(DownloadFileInfo downloadFileInfo) {
		// Inserts at the base URI and returns the row URI from the provider, which the service
		// treats as failure when it is null.
		Uri url = Uri.parse(mUri);
		ContentValues values = new ContentValues();
		setContentValues(downloadFileInfo, values);
		return mCResolver.insert(url, values);
	}

	@Override
	public int update(DownloadFileInfo downloadFileInfo) {
		// The row is addressed only by its id segment with no selection, e.g. id 7 gives
		// ".../download/7", so the info must carry the id read back from a query.
		Uri url = Uri.parse(new StringBuilder(mUri).append("/").append(
				downloadFileInfo.getId()).toString());
		ContentValues values = new ContentValues();
		setContentValues(downloadFileInfo, values);
		return mCResolver.update(url, values, null, null);
	}

	@Override
	public int delete(DownloadFileInfo downloadFileInfo) {
		Uri url = Uri.parse(new StringBuilder(mUri).append("/").append(
				downloadFileInfo.getId()).toString());
		return mCResolver.delete(url, null, null);
	}

	public int getCount(String filename, String postfix) {
		Uri url = Uri.parse(new StringBuilder(mUri).append("/").toString());
		int count = 0;
		// Counts rows where both filename and postfix match; a null cursor yields 0.
		Cursor c = mCResolver.query(url, null, FILENAME + " = ? and "
				+ POSTFIX + " = ?", new String[] { filename, postfix }, null);
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}

	public int deleteByUrl(String uri) {
		Uri url = Uri.parse(new StringBuilder(mUri).append("/").toString());
		// Removes every row whose download_path equals the given URL and returns how many went.
		return mCResolver.delete(url, DOWNLOAD_PATH + " = ?", new String[] { uri });
	}

	public int deleteAllUncompleted() {
		Uri url = Uri.parse(new StringBuilder(mUri).append("/").toString());
		// Keeps only rows whose status equals the COMPLETED id, since that id is concatenated into
		// the selection as a number.
		return mCResolver.delete(url, DOWNLOAD_STATUS + " != " + TaskStatus.COMPLETED.getId(), null);
	}

	public DownloadFileInfo query(String strUrl) {
		Uri url = Uri.parse(new StringBuilder(mUri).append("/").toString());
		// Returns the first row with this download path, or null when none exists.
		Cursor c = mCResolver.query(url, null, DOWNLOAD_PATH + " = ? ",
				new String[] { strUrl }, null);
		return cursorToDownloadFileInfo(c);
	}

	public DownloadFileInfo query(int id) {
		Uri url = Uri.parse(new StringBuilder(mUri).append("/").append(id)
				.toString());
		Cursor c = mCResolver.query(url, null, null, null, null);
		return cursorToDownloadFileInfo(c);
	}

	public Cursor queryReturnCursor() {
		Uri url = Uri.parse(mUri);
		// Returns the raw cursor, so the caller must close it.
		Cursor c = mCResolver.query(url, null, null, null, null);
		return c;
	}

	public List<DownloadFileInfo> queryExceptDownloadStatus(
			int downloadStatus, String columnSortOrder) {
		Uri url = Uri.parse(mUri);
		// Excludes one status; the number is passed as a string argument, e.g. 3 becomes "3".
		Cursor c = mCResolver.query(url, null, DOWNLOAD_STATUS + " != ?",
				new String[] { downloadStatus + "" }, columnSortOrder);
		return cursorToDownloadFileInfoList(c);
	}

	public List<DownloadFileInfo> queryByDownloadStatus(int downloadStatus) {
		Uri url = Uri.parse(mUri);
		Cursor c = mCResolver.query(url, null, DOWNLOAD_STATUS + " = ?",
				new String[] { downloadStatus + "" }, DOWNLOAD_START_TIME + " desc");
		return cursorToDownloadFileInfoList(c);
	}

	public List<DownloadFileInfo> query(String column, String sortOrder) {
		Uri url = Uri.parse(mUri);
		// Column and order are joined into the ORDER BY clause, e.g. ("start_date", "desc") gives
		// "start_date desc".
		Cursor c = mCResolver.query(url, null, null, null, column + " "
				+ sortOrder);
		return cursorToDownloadFileInfoList(c);
	}

	public List<DownloadFileInfo> query() {
		Uri url = Uri.parse(mUri);
		Cursor c = mCResolver.query(url, null, null, null, null);
		return cursorToDownloadFileInfoList(c);
	}

	/**
	 * Walks every row and closes the cursor afterwards; an empty cursor yields an empty list.
	 */
	private List<DownloadFileInfo> cursorToDownloadFileInfoList(Cursor c) {
		List<DownloadFileInfo> list = new ArrayList<DownloadFileInfo>();
		DownloadFileInfo fileInfo;
		while (c.moveToNext()) {
			fileInfo = setFileInfoFromCursor(c);
			list.add(fileInfo);
		}
		c.close();
		return list;
	}

	/**
	 * Reads only the first row; any exception is printed and null returned, and the cursor is
	 * closed in every case.
	 */
	private DownloadFileInfo cursorToDownloadFileInfo(Cursor c) {
		DownloadFileInfo fileInfo = null;
		try {
			if (c.moveToNext()) {
				fileInfo = setFileInfoFromCursor(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return fileInfo;
	}

	/**
	 * Expects the cursor to sit on a row and every listed column to be present, which the null
	 * projections above provide.
	 */
	private DownloadFileInfo setFileInfoFromCursor(Cursor c) {
		DownloadFileInfo fileInfo = new DownloadFileInfo();
		fileInfo.setId(c.getInt(c.getColumnIndex(_ID)));
		fileInfo.setCountSize(c.getLong(c.getColumnIndex(COUNT_SIZE)));
		fileInfo.setCurrentSize(c.getLong(c.getColumnIndex(CURRENT_SIZE)));
		fileInfo.setDownloadPath(c.getString(c.getColumnIndex(DOWNLOAD_PATH)));
		fileInfo.setDownloadStatus(c.getInt(c.getColumnIndex(DOWNLOAD_STATUS)));
		fileInfo.setFileName(c.getString(c.getColumnIndex(FILENAME)));
		fileInfo.setLocalPath(c.getString(c.getColumnIndex(LOCAL_PATH)));
		fileInfo.setStartDate(c.getLong(c.getColumnIndex(START_DATE)));
		fileInfo.setRange(c.getInt(c.getColumnIndex(RANGE)));
		fileInfo.setPostfix(c.getString(c.getColumnIndex(POSTFIX)));
		fileInfo.setStartTime(c.getString(c.getColumnIndex(DOWNLOAD_START_TIME)));
		fileInfo.setEndTime(c.getString(c.getColumnIndex(DOWNLOAD_END_TIME)));
		fileInfo.setcontentType(c.getString(c.getColumnIndex(CONTENT_TYPE)));
		return fileInfo;
	}

	/**
	 * Writes every column except _id, so update overwrites all stored fields with whatever the
	 * info holds; unset fields replace stored values.
	 */
	public void setContentValues(DownloadFileInfo downloadFileInfo,
			ContentValues values) {
		values.put(FILENAME, downloadFileInfo.getFileName());
		values.put(DOWNLOAD_PATH, downloadFileInfo.getDownloadPath());
		values.put(LOCAL_PATH, downloadFileInfo.getLocalPath());
		values.put(COUNT_SIZE, downloadFileInfo.getCountSize());
		values.put(CURRENT_SIZE, downloadFileInfo.getCurrentSize());
		values.put(START_DATE, downloadFileInfo.getStartDate());
		values.put(CONTENT_TYPE, downloadFileInfo.getContentType());
		values.put(DOWNLOAD_STATUS, downloadFileInfo.getDownloadStatus());
		values.put(POSTFIX, downloadFileInfo.getPostfix());
		values.put(DOWNLOAD_START_TIME, downloadFileInfo.getStartTime());
		values.put(DOWNLOAD_END_TIME, downloadFileInfo.getEndTime());
		values.put(RANGE, downloadFileInfo.getRange());
	}

}
