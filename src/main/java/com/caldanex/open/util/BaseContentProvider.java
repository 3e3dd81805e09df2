/*
 * Exposes one SQLite table of download records through the ContentProvider calls, sending each URI
 * to a whole-table or single-row operation. onCreate runs the subclass's init() first, because the
 * URI matcher and the table schema are both built from the name and authority it sets. where() and
 * whereArgs() must get the same URI so that the id placeholder and its argument line up. Every
 * write notifies the content resolver, so cursors returned by query() can refresh.
 */
package com.caldanex.open.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.caldanex.open.download.DownloadModel;

/**
 * Serves one SQLite table, holding DownloadModel's columns, under content://AUTHORITY/TABLE (all
 * rows) and content://AUTHORITY/TABLE/ID (one row). A subclass names the table and the authority
 * in init().
 */
public abstract class BaseContentProvider extends ContentProvider {

	private static final String DATABASE_NAME = "caldanex_download.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Match codes: ROWS for the table URI, ROW for the table URI followed by a numeric id.
	 */
	private static final int ROWS = 1;
	private static final int ROW = 2;

	private String mTableName;
	private String mAuthority;
	private UriMatcher mMatcher;
	private SQLiteOpenHelper mHelper;

	public abstract void init();

	public void setTableName(String tableName) {
		mTableName = tableName;
	}

	public void setAuthority(String authority) {
		mAuthority = authority;
	}

	@Override
	public boolean onCreate() {
		// The matcher entries below read mTableName and mAuthority, so init() has to set them
		// first.
		init();
		mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mMatcher.addURI(mAuthority, mTableName, ROWS);
		mMatcher.addURI(mAuthority, mTableName + "/#", ROW);
		// The helper is lazy: the database file and the table are created on the first
		// getReadableDatabase or getWritableDatabase call.
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + mTableName + " (" + DownloadModel._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + DownloadModel.FILENAME + " TEXT, "
					+ DownloadModel.DOWNLOAD_PATH + " TEXT, " + DownloadModel.LOCAL_PATH + " TEXT, "
					+ DownloadModel.COUNT_SIZE + " INTEGER DEFAULT 0, " + DownloadModel.CURRENT_SIZE
					+ " INTEGER DEFAULT 0, " + DownloadModel.START_DATE + " INTEGER, "
					+ DownloadModel.DOWNLOAD_STATUS + " INTEGER, " + DownloadModel.POSTFIX + " TEXT, "
					+ DownloadModel.SPEED + " TEXT, " + DownloadModel.DOWNLOAD_START_TIME + " TEXT, "
					+ DownloadModel.DOWNLOAD_END_TIME + " TEXT, " + DownloadModel.CONTENT_TYPE
					+ " TEXT, " + DownloadModel.RANGE + " INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any bump of DATABASE_VERSION discards every stored row before the table is rebuilt.
			db.execSQL("DROP TABLE IF EXISTS " + mTableName);
			onCreate(db);
		}
	}

	/**
	 * For a one-row URI, the row's id joins the caller's selection as its first argument.
	 */
	private String where(Uri uri, String selection) {
		switch (mMatcher.match(uri)) {
		case ROWS:
			return selection;
		case ROW:
			String byId = DownloadModel._ID + " = ?";
			// For TABLE/7 with selection "status = ?" and args ["2"], this gives "ID = ? AND
			// (status = ?)" (ID being the _ID column) with args ["7", "2"]. The parentheses keep
			// an OR in the caller's selection from escaping the id test.
			return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (mMatcher.match(uri) != ROW) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		// The id goes first to match the leading "= ?" that where() places before the caller's
		// selection.
		args[0] = uri.getLastPathSegment();
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(mTableName, projection,
				where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
		// Ties the cursor to this URI, so that notifyChange calls from insert, update and delete
		// can refresh it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// An unmatched URI also gets the dir type; authority a.b with table t gives
		// vnd.android.cursor.dir/a.b.t.
		String type = mMatcher.match(uri) == ROW ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
		return type + mAuthority + "." + mTableName;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (mMatcher.match(uri) != ROWS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = mHelper.getWritableDatabase().insert(mTableName, null, values);
		// SQLiteDatabase.insert returns -1 on failure; in that case null is returned and no change
		// is announced.
		if (id < 0) {
			return null;
		}
		Uri rowUri = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(mTableName, values,
				where(uri, selection), whereArgs(uri, selectionArgs));
		// Notifies the URI as given, even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(mTableName, where(uri, selection),
				whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
