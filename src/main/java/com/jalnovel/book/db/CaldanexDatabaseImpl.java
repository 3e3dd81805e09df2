/*
 * Stores books, their chapters, chapter groups and bookmarks in a local SQLite database through an
 * inner SQLiteOpenHelper. The helper creates four tables on first open, and on a version change it
 * carries three of them over through renamed temporary tables. Each public method gets a handle
 * from the helper, builds SQL text or ContentValues (the latter through a per-entity builder's
 * deconstruct) and runs it. Reads turn rows back into entities through the same builders'
 * build(Cursor), and the book queries share the private cursor helpers at the end. Book rows are
 * mostly matched on the bookId column rather than _id. Many write methods catch SQLException or
 * IllegalStateException and return normally, so the caller never learns that a write failed.
 */
package com.jalnovel.book.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalnovel.book.entity.BookChapter;
import com.jalnovel.book.entity.BookChapterType;
import com.jalnovel.book.entity.BookMark;
import com.jalnovel.book.entity.CaldanexBookChapter;
import com.jalnovel.book.entity.CaldanexBookinfo;

import java.util.ArrayList;

public class CaldanexDatabaseImpl implements CaldanexDatabase {

	/**
	 * Table names are shared by the CREATE statements in DatabaseHelper, the upgrade copy and
	 * every query, so renaming one here changes where existing installs look for their rows.
	 */
	private static final String TABLE_BOOKINFO = "table_bookinfo";
	private static final String TABLE_BOOKMARK = "table_bookMark";
	private static final String TABLE_CHAPTER = "table_chapter";
	private static final String TABLE_CHAPTERTYPE = "table_chapterType";

	/**
	 * These are the first upgrade step. They move each live table to a temporary name so that
	 * onCreate can build fresh tables under the original names, and onUpgrade then copies the rows
	 * back. The chapter-type table has no such statement and is kept as is through an upgrade.
	 */
	public static final String TEMP_SQL_CREATE_TABLE_BOOKINFO = "alter table "
			+ TABLE_BOOKINFO + " rename to temp_A";
	public static final String TEMP_SQL_CREATE_TABLE_CHAPTER = "alter table "
			+ TABLE_CHAPTER + " rename to temp_B";
	public static final String TEMP_SQL_CREATE_TABLE_BOOKMARK = "alter table "
			+ TABLE_BOOKMARK + " rename to temp_D";

	private static final String DB_NAME = "shupengbook.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open for any install
	 * whose stored version is lower.
	 */
	private static final int DB_VERSION = 7;
	/**
	 * Holds the single helper for this instance; after close(), the next getWritableDatabase or
	 * getReadableDatabase call reopens the file.
	 */
	private DatabaseHelper dbHelper;
	private final String TAG = "CaldanexDatabaseImpl";

	public CaldanexDatabaseImpl(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	@Override
	public void close() {
		// An IllegalStateException thrown while closing is caught and ignored, so close() returns
		// normally in that case.
		try {
			if (dbHelper != null) {
				dbHelper.close();
			}
		} catch (IllegalStateException e) {}

	}

	/**
	 * Inserts one row built by the bookinfo builder without checking whether that bookId is
	 * already stored, so repeated calls add repeated rows.
	 */
	@Override
	public void addBookinfo(CaldanexBookinfo bookInfo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		CaldanexBookinfoDatabaseBuilder builder = new CaldanexBookinfoDatabaseBuilder();
		ContentValues values = builder.deconstruct(bookInfo);
		db.insert(TABLE_BOOKINFO, null, values);
	}

	@Override
	public void addBookinfo(ArrayList<CaldanexBookinfo> books) {
		// Null or empty input is logged and returns before any database handle is opened.
		if (null == books || books.size() <= 0) {
			Log.w("CaldanexDatabaseImpl", "books is null or length less than 1");
			return;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// All inserts of the batch share one transaction. setTransactionSuccessful must be called
		// before endTransaction, or endTransaction rolls the whole batch back.
		try {
			db.beginTransaction();
		} catch (IllegalStateException e) {}
		CaldanexBookinfoDatabaseBuilder builder = new CaldanexBookinfoDatabaseBuilder();
		int length = books.size();
		for (int i = 0; i < length; i++) {
			CaldanexBookinfo bookInfo = books.get(i);
			ContentValues values = builder.deconstruct(bookInfo);
			db.insert(TABLE_BOOKINFO, null, values);
		}
		try {
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (IllegalStateException e) {
			return;
		}
	}

	@Override
	public void deleteBookinfo(int serverBookId) {
		// Removes the book row first and then every chapter row with the same bookId, as two
		// statements outside any transaction. Corruption and SQL errors from either statement are
		// caught, so the caller gets no signal about what was deleted.
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			StringBuffer sql = new StringBuffer(50);
			sql.append("DELETE FROM ");
			sql.append(TABLE_BOOKINFO);
			sql.append(" WHERE bookId = ");
			sql.append(serverBookId);
			db.execSQL(sql.toString());

			// Clearing the buffer lets the second DELETE reuse it from an empty start.
			sql.delete(0, sql.length());
			sql.append("DELETE FROM ");
			sql.append(TABLE_CHAPTER);
			sql.append(" WHERE bookId = ");
			sql.append(serverBookId);
			db.execSQL(sql.toString());
		} catch (SQLiteDatabaseCorruptException e) {
		} catch (SQLException e) {
		}
	}

	/**
	 * Sets isdownalod on every bookinfo row whose bookId equals serverId; when no row matches,
	 * nothing changes and no error is raised.
	 */
	@Override
	public void updateBookinfoIsdownalodByServerId(int isdownalod, int serverId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ");
		sql.append(TABLE_BOOKINFO);
		sql.append(" SET isdownalod = ");
		sql.append(isdownalod);
		sql.append(" WHERE bookId=");
		sql.append(serverId);
		try {
			db.execSQL(sql.toString());
		} catch (IllegalStateException e) {
		} catch (SQLException e) {
		}
	}

	/**
	 * Adds sumChapter to the stored count instead of replacing it, because the subquery reads the
	 * current value for the same bookId. For example, a stored 120 with sumChapter 5 becomes 125,
	 * and a negative argument lowers the count. If the stored value is NULL, SQLite's NULL + 5 is
	 * NULL, so the column stays NULL.
	 */
	@Override
	public void updateBookinfoSumChapterByServerId(int sumChapter, int serverId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ");
		sql.append(TABLE_BOOKINFO);
		sql.append(" SET sumChapter = (");
		sql.append(sumChapter);
		sql.append("+(SELECT sumChapter FROM ");
		sql.append(TABLE_BOOKINFO);
		sql.append(" WHERE bookId=");
		sql.append(serverId);
		sql.append(" )) WHERE bookId=");
		sql.append(serverId);

		try {
			db.execSQL(sql.toString());
		} catch (IllegalStateException e) {
		} catch (SQLException e) {
		}

	}

	/**
	 * Overwrites buyState for every row with this bookId; the value is written as given, with no
	 * range check.
	 */
	@Override
	public void updateBookinfoBuyStateByServerId(int buyState, int serverId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ");
		sql.append(TABLE_BOOKINFO);
		sql.append(" SET buyState = ");
		sql.append(buyState);
		sql.append(" WHERE bookId=");
		sql.append(serverId);
		try {
			db.execSQL(sql.toString());
		} catch (IllegalStateException e) {
		} catch (SQLException e) {
		}
	}

	/**
	 * Here getWritableDatabase sits inside the try, so a failure to open the database is caught
	 * and its stack trace printed, just like a failing UPDATE.
	 */
	@Override
	public void updateBookinfoIsbookshelfByServerId(int isbookshelf,
			int serverId) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "UPDATE " + TABLE_BOOKINFO + " SET isbookshelf="
					+ isbookshelf + " WHERE bookId=" + serverId;
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes chapterNum, both buffer offsets and readerTime in one UPDATE keyed by
	 * bookinfo.bookId, so the four values change together. The chapterNum stored here is what
	 * queryBookChapterLastReader matches against a chapter's serial. readerTime sets the order in
	 * queryBookinfoByIsBookShelf.
	 */
	@Override
	public void updateReaderChapterProgress(CaldanexBookinfo bookinfo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer(200);
		sql.append("UPDATE ");
		sql.append(TABLE_BOOKINFO);
		sql.append(" set readerChapterBuffBegin = ");
		sql.append(bookinfo.readerChapterBuffBegin);
		sql.append(", chapterNum = ");
		sql.append(bookinfo.chapterNum);
		sql.append(", readerChapterBuffEnd = ");
		sql.append(bookinfo.readerChapterBuffEnd);
		sql.append(", readerTime = ");
		sql.append(bookinfo.readerTime);
		sql.append(" where bookId = ");
		sql.append(bookinfo.bookId);

		try {
			db.execSQL(sql.toString());
		} catch (IllegalStateException e) {
		} catch (SQLiteDatabaseCorruptException e) {
		} catch (SQLException e) {
		}
	}

	/**
	 * Looks up by the local autoincrement _id, not by the server bookId. It returns null when no
	 * row matches, because cursorToBookinfo only builds an entity after a successful moveToFirst.
	 */
	@Override
	public CaldanexBookinfo queryBookinfoById(int id) {
		String sql = "SELECT * FROM " + TABLE_BOOKINFO + " WHERE _id = " + id;
		return cursorToBookinfo(excuteQuery(sql));
	}

	/**
	 * Returns the first row with this bookId, or null. No uniqueness is enforced on bookId, so if
	 * duplicates exist SQLite decides which of them comes first.
	 */
	@Override
	public CaldanexBookinfo queryBookinfoByServerId(int serverId) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ");
		sql.append(TABLE_BOOKINFO);
		sql.append(" WHERE bookId = ");
		sql.append(serverId);
		return cursorToBookinfo(excuteQuery(sql.toString()));
	}

	@Override
	public CaldanexBookinfo queryBookinfoNewReader() {
		return null;
	}

	/**
	 * Returns every book row with no ordering clause. An empty table gives an empty list; null
	 * comes back only if rawQuery returned no cursor.
	 */
	@Override
	public ArrayList<CaldanexBookinfo> queryBookinfo() {
		StringBuffer sql = new StringBuffer(50);
		sql.append("select * from ");
		sql.append(TABLE_BOOKINFO);
		ArrayList<CaldanexBookinfo> books = cursorToArray(excuteQuery(sql
				.toString()));
		return books;
	}

	/**
	 * Lists the books whose isbookshelf equals the argument, with the highest readerTime first
	 * under SQLite's ordering for that TEXT column.
	 */
	@Override
	public ArrayList<CaldanexBookinfo> queryBookinfoByIsBookShelf(int isbookshelf) {
		StringBuffer sql = new StringBuffer(100);
		sql.append("SELECT * FROM ");
		sql.append(TABLE_BOOKINFO);
		sql.append(" WHERE isbookshelf=");
		sql.append(isbookshelf);
		sql.append(" order by readerTime desc");
		ArrayList<CaldanexBookinfo> books = cursorToArray(excuteQuery(sql
				.toString()));
		return books;

	}

	/**
	 * Inserts each chapter type whose chapterTypeId is not yet stored, and every chapter of every
	 * type, all in one transaction. Existing ids are read using only the first element's
	 * serverBookId, so the list should hold the types of a single book. An empty list throws
	 * IndexOutOfBoundsException, which is not caught here; the finally block then ends the
	 * transaction unmarked, which rolls it back.
	 */
	@Override
	public void addBookChapterTypes(ArrayList<BookChapterType> chapterTypes) {

		SQLiteDatabase db = null;
		Cursor c = null;
		// began records whether beginTransaction ran, so the finally block calls endTransaction
		// only for an open transaction. If setTransactionSuccessful was not reached,
		// endTransaction discards every insert made here.
		boolean began = false;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			began = true;

			BookChapterTypeDatabaseBuilder chapterTypebuilder = new BookChapterTypeDatabaseBuilder();
			BookChapterDatabaseBuilder chapterBuilder = new BookChapterDatabaseBuilder();

			String sql = "select * from " + TABLE_CHAPTERTYPE
					+ " where serverBookId = "
					+ chapterTypes.get(0).serverBookId;
			c = db.rawQuery(sql, null);
			ArrayList<Integer> chapterTypeIds = new ArrayList<Integer>();
			// Collects the chapterTypeId of each stored type row for that book into a plain list,
			// which the membership scan below uses.
			if (null != c) {
				int index;

				c.moveToFirst();
				while (!c.isAfterLast()) {
					index = c.getColumnIndex("chapterTypeId");
					chapterTypeIds.add(c.getInt(index));
					c.moveToNext();
				}

				c.close();
			}

			boolean flag;
			int id;
			int chapterTypeIdlength = chapterTypeIds.size();
			int x = chapterTypes.size();
			for (int i = 0; i < x; i++) {
				BookChapterType chapterType = chapterTypes.get(i);
				flag = false;
				// Linear membership scan. For example, stored ids {3, 5} with incoming types 5 and
				// 7 insert only type 7. Ids inserted during this loop are not added to
				// chapterTypeIds, so two incoming entries with id 7 would both be inserted.
				for (int j = 0; j < chapterTypeIdlength; j++) {
					id = chapterTypeIds.get(j);
					if (id == chapterType.chapterTypeId) {
						// contains is true.
						flag = true;
						break;
					}
				}

				if (!flag) {
					ContentValues values = chapterTypebuilder
							.deconstruct(chapterType);
					db.insert(TABLE_CHAPTERTYPE, null, values);
				}

				// Chapters are inserted for every type, whether or not its type row was new. A
				// null chapters list throws NullPointerException, which the catch below logs, and
				// the batch then rolls back.
				ArrayList<BookChapter> bookChapters = chapterType.chapters;
				int y = bookChapters.size();
				for (int k = 0; k < y; k++) {
					BookChapter bookChapter = bookChapters.get(k);
					ContentValues values = chapterBuilder
							.deconstruct(bookChapter);
					db.insert(TABLE_CHAPTER, null, values);
				}
			}

			db.setTransactionSuccessful();
		} catch (NullPointerException e) {
			Log.w("CaldanexDatabaseImpl",
					"addBookChapterTypes. chapterType is null or bookChapters is null");
		} catch (IllegalStateException e) {
			Log.w("CaldanexDatabaseImpl",
					"addBookChapterTypes. IllegalStateException", e);
		} finally {
			// The cursor is normally closed right after reading; this check covers an exception
			// thrown while it was still open.
			if (null != c && !c.isClosed()) {
				c.close();
			}
			if (began) {
				db.endTransaction();
			}
		}

	}

	/**
	 * With no transaction open, each insert commits on its own, so an exception partway leaves the
	 * earlier chapters stored. A null or empty list inserts nothing.
	 */
	@Override
	public void addBookChapter(ArrayList<CaldanexBookChapter> bookChapters) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		CaldanexBookChapterDatabaseBuilder builder = new CaldanexBookChapterDatabaseBuilder();
		int length = (bookChapters == null ? 0 : bookChapters.size());
		for (int i = 0; i < length; i++) {
			ContentValues values = builder.deconstruct(bookChapters.get(i));
			db.insert(TABLE_CHAPTER, null, values);
		}
	}

	/**
	 * If a cursor comes back but no row matches, this returns a fresh CaldanexBookChapter, not
	 * null. A null result cannot be used to detect a missing chapter.
	 */
	@Override
	public CaldanexBookChapter queryBookChapterById(int _id) {
		// The id is passed as a bound selection argument, so it is compared as a value and not
		// parsed as SQL text.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		CaldanexBookChapter bookChapter = null;
		CaldanexBookChapterDatabaseBuilder builder = new CaldanexBookChapterDatabaseBuilder();

		String[] columns = new String[] { "*" };
		String[] selectionArgs = new String[] { _id + "" };

		Cursor c = db.query(TABLE_CHAPTER, columns, "_id = ?", selectionArgs,
				null, null, null);

		if (null != c) {
			bookChapter = new CaldanexBookChapter();
			if (c.moveToFirst()) {
				bookChapter = builder.build(c);
			}
			c.close();
		}
		return bookChapter;
	}

	/**
	 * Returns all chapter rows of the book in ascending serial order, built one per row; a book
	 * with no chapters gives an empty list.
	 */
	@Override
	public ArrayList<CaldanexBookChapter> queryBookChapter(int bookId,
			int chapterTypeId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<CaldanexBookChapter> bookChapters = new ArrayList<CaldanexBookChapter>();
		CaldanexBookChapterDatabaseBuilder builder = new CaldanexBookChapterDatabaseBuilder();

		StringBuffer sql = new StringBuffer(100);
		sql.append(" SELECT * FROM ");
		sql.append(TABLE_CHAPTER);
		sql.append(" WHERE bookId = ");
		sql.append(bookId);
		sql.append(" order by serial asc");

		Cursor c = db.rawQuery(sql.toString(), null);
		if (null != c) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				bookChapters.add(builder.build(c));
				c.moveToNext();
			}
		}
		c.close();
		return bookChapters;

	}

	/**
	 * Collects the chapterId of each chapter still marked isDownload = 0, in serial order. The
	 * array is sized from getCount, so it holds exactly those rows, and a fully downloaded book
	 * gives a zero-length array. updateChapterDownload is what changes isDownload.
	 */
	@Override
	public int[] queryBookNotDownloadSerberChapterIds(int serverBookId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sql = new StringBuffer(100);
		sql.append(" SELECT * FROM ");
		sql.append(TABLE_CHAPTER);
		sql.append(" WHERE bookId = ");
		sql.append(serverBookId);
		sql.append(" and isDownload = 0");
		sql.append(" order by serial");
		Cursor c = db.rawQuery(sql.toString(), null);
		int[] ids = null;
		if (null != c) {
			c.moveToFirst();
			int length = c.getCount();
			ids = new int[length];
			int index = c.getColumnIndex("chapterId");
			int i = 0;
			while (!c.isAfterLast()) {
				ids[i] = c.getInt(index);
				c.moveToNext();
				i++;
			}
		}
		c.close();
		return ids;
	}

	/**
	 * Same rows as the two-argument overload, but with no ORDER BY, so SQLite decides the order.
	 */
	@Override
	public ArrayList<CaldanexBookChapter> queryBookChapter(int serverBookId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<CaldanexBookChapter> bookChapters = null;
		StringBuffer sql = new StringBuffer(100);
		sql.append(" SELECT * FROM ");
		sql.append(TABLE_CHAPTER);
		sql.append(" WHERE bookId = ");
		sql.append(serverBookId);
		Cursor c = db.rawQuery(sql.toString(), null);

		if (null != c) {
			CaldanexBookChapterDatabaseBuilder chapterBuilder = new CaldanexBookChapterDatabaseBuilder();
			bookChapters = new ArrayList<CaldanexBookChapter>();
			CaldanexBookChapter chapter = null;
			c.moveToFirst();
			while (!c.isAfterLast()) {
				chapter = chapterBuilder.build(c);
				bookChapters.add(chapter);
				c.moveToNext();
			}
			c.close();
		}
		return bookChapters;
	}

	/**
	 * The subquery takes the book's chapterNum, as last written by updateReaderChapterProgress,
	 * and matches it against the chapter's serial. For example, chapterNum 12 returns the chapter
	 * with serial 12. If the book row is missing the subquery yields NULL, no serial equals NULL,
	 * and the result is null.
	 */
	@Override
	public CaldanexBookChapter queryBookChapterLastReader(int serverBookId) {
		String sql = "SELECT * FROM "
				+ TABLE_CHAPTER
				+ " WHERE bookId = "
				+ serverBookId
				+ " AND serial = (SELECT chapterNum FROM "
				+ TABLE_BOOKINFO
				+ " WHERE bookId = " + serverBookId + ")";

		return cursorToBookChapter(sql);
	}

	/**
	 * Picks the chapter with the highest serial through ORDER BY serial DESC LIMIT 1, or null for
	 * a book with no chapters.
	 */
	@Override
	public CaldanexBookChapter queryBookChapterLast(int serverBookId) {
		StringBuffer sql = new StringBuffer(100);
		sql.append("select * from ");
		sql.append(TABLE_CHAPTER);
		sql.append(" where bookId= ");
		sql.append(serverBookId);
		sql.append(" order by serial desc limit 1");
		return cursorToBookChapter(sql.toString());
	}

	/**
	 * Requires an exact serial match and returns null when no chapter of the book has that serial.
	 */
	@Override
	public CaldanexBookChapter queryBookChapterByChapterNo(int bookId,
			int chapterNo) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		CaldanexBookChapterDatabaseBuilder builder = new CaldanexBookChapterDatabaseBuilder();
		CaldanexBookChapter bookChapter = null;
		String sql = "SELECT * FROM " + TABLE_CHAPTER + " WHERE bookId = "
				+ bookId + " AND serial = " + chapterNo;

		Cursor c = db.rawQuery(sql, null);
		if (null != c && c.moveToFirst()) {
			bookChapter = new CaldanexBookChapter();
			bookChapter = builder.build(c);
		}
		c.close();
		return bookChapter;
	}

	/**
	 * savePath is bound as a parameter, while isDownload and the two keys are written into the
	 * text. String.valueOf turns a null savePath into the four-letter text null, not SQL NULL.
	 */
	@Override
	public void updateChapterDownload(CaldanexBookChapter bookChapter) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		StringBuilder sql = new StringBuilder(120);
		sql.append("UPDATE ");
		sql.append(TABLE_CHAPTER);
		sql.append(" SET");
		sql.append(" savePath=?");
		sql.append(" ,isDownload = ");
		sql.append(bookChapter.isDownload);
		sql.append(" WHERE bookId = ");
		sql.append(bookChapter.bookId);
		sql.append(" and chapterId = ");
		sql.append(bookChapter.chapterId);

		try {
			db.execSQL(sql.toString(),
					new Object[] { String.valueOf(bookChapter.savePath) });
		} catch (SQLException e) {
		}
	}

	/**
	 * Matches on bookId together with chapterId, the same key pair that updateChapterDownload
	 * uses.
	 */
	@Override
	public void updateChapterRead(CaldanexBookChapter bookChapter) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		StringBuilder sql = new StringBuilder(120);
		sql.append("UPDATE ");
		sql.append(TABLE_CHAPTER);
		sql.append(" SET ");
		sql.append(" isReader=" + bookChapter.isReader);
		sql.append(" WHERE bookId = " + bookChapter.bookId + " and chapterId = "
				+ bookChapter.chapterId);

		try {
			db.execSQL(sql.toString());
		} catch (SQLException e) {
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// BookMark
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void addBookMark(BookMark bookMark) {
		// Stores the bookmark as a new row; the autoincrement _id given to that row is the key
		// that deleteBookMark and queryBookMark take.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new BookMarkDatabaseBuilder()
				.deconstruct(bookMark);
		db.insert(TABLE_BOOKMARK, null, values);
	}

	/**
	 * Deletes by local _id. An id that does not exist deletes nothing and raises no error.
	 */
	@Override
	public void deleteBookMark(int _id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "DELETE FROM " + TABLE_BOOKMARK + " WHERE _id = " + _id;
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
		}
	}

	/**
	 * Returns null when no bookmark has this _id; otherwise it builds the entity from the first
	 * row.
	 */
	@Override
	public BookMark queryBookMark(int _id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + TABLE_BOOKMARK + " WHERE _id = " + _id;
		Cursor c = db.rawQuery(sql, null);
		BookMark bookMark = null;
		if (null != c) {
			if (c.moveToFirst()) {
				BookMarkDatabaseBuilder builder = new BookMarkDatabaseBuilder();
				bookMark = builder.build(c);
			}
			c.close();
		}
		return bookMark;
	}

	/**
	 * Returns every bookmark of the book with no ordering clause; a book without bookmarks gives
	 * an empty list.
	 */
	@Override
	public ArrayList<BookMark> queryBookMarks(int bookId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<BookMark> bookMarks = null;
		String sql = "SELECT * FROM " + TABLE_BOOKMARK + " WHERE bookId = "
				+ bookId;
		Cursor c = db.rawQuery(sql, null);
		if (null != c) {
			bookMarks = new ArrayList<BookMark>();
			BookMarkDatabaseBuilder builder = new BookMarkDatabaseBuilder();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				bookMarks.add(builder.build(c));
				c.moveToNext();
			}
		}
		c.close();
		return bookMarks;
	}

	/**
	 * sortCondition is placed after ORDER BY exactly as given, so it must be a valid SQLite
	 * ordering term such as readerTime desc, or rawQuery throws.
	 */
	@Override
	public ArrayList<CaldanexBookinfo> queryBookinfo(String sortCondition) {
		String sql = "SELECT * FROM " + TABLE_BOOKINFO + " order by "
				+ sortCondition;
		ArrayList<CaldanexBookinfo> books = cursorToArray(excuteQuery(sql));
		return books;
	}

	/**
	 * Joins param and value with = exactly as given, so a text value must arrive already quoted.
	 * For example, param isbookshelf with value 1 selects the shelf books.
	 */
	@Override
	public ArrayList<CaldanexBookinfo> queryBookinfo(String param, String value) {
		String sql = "SELECT * FROM " + TABLE_BOOKINFO + " where " + param
				+ "=" + value;
		ArrayList<CaldanexBookinfo> books = cursorToArray(excuteQuery(sql));
		return books;
	}

	/**
	 * 执行查询语句
	 * 
	 * @param sql
	 * @return
	 */
	private synchronized Cursor excuteQuery(String sql) {
		// The lock on this instance covers only getting the handle and starting the query; the
		// caller reads and closes the returned cursor outside it.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql.toString(), null);
		return c;
	}

	/**
	 * Closes the cursor it is given, so callers must not use it afterwards. A null cursor yields
	 * null, and an empty one yields an empty list.
	 */
	private ArrayList<CaldanexBookinfo> cursorToArray(Cursor c) {
		ArrayList<CaldanexBookinfo> bookinfos = null;
		if (null != c) {
			bookinfos = new ArrayList<CaldanexBookinfo>();
			CaldanexBookinfoDatabaseBuilder builder = new CaldanexBookinfoDatabaseBuilder();
			CaldanexBookinfo bookinfo = null;
			c.moveToFirst();
			while (!c.isAfterLast()) {
				bookinfo = builder.build(c);
				bookinfos.add(bookinfo);
				c.moveToNext();
			}
			c.close();
		}
		return bookinfos;
	}

	/**
	 * Runs the query itself instead of taking a cursor, and returns null when there is no first
	 * row.
	 */
	private CaldanexBookChapter cursorToBookChapter(String sql) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		CaldanexBookChapter bookChapter = null;

		if (null != c) {
			if (c.moveToFirst()) {
				CaldanexBookChapterDatabaseBuilder builder = new CaldanexBookChapterDatabaseBuilder();
				bookChapter = new CaldanexBookChapter();
				bookChapter = builder.build(c);
			}
			c.close();
		}
		return bookChapter;
	}

	/**
	 * Builds an entity from the first row only, ignores any further rows, and always closes a
	 * non-null cursor.
	 */
	private CaldanexBookinfo cursorToBookinfo(Cursor c) {
		CaldanexBookinfo bookinfo = null;
		if (null != c) {
			if (c.moveToFirst()) {
				CaldanexBookinfoDatabaseBuilder builder = new CaldanexBookinfoDatabaseBuilder();
				bookinfo = builder.build(c);
			}
			c.close();
		}
		return bookinfo;
	}

	/**
	 * Bound to DB_NAME and DB_VERSION. SQLiteOpenHelper calls onCreate for a new file and
	 * onUpgrade when the stored version is lower, each time inside its own transaction.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

		}

		public DatabaseHelper(Context context) {
			this(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// IF NOT EXISTS lets onUpgrade call this after the renames: the three renamed tables
			// are created again empty, while the chapter-type table, which was not renamed, keeps
			// its rows.
			StringBuffer sql = new StringBuffer();
			try {
				sql.append("CREATE TABLE IF NOT EXISTS ");
				sql.append(TABLE_BOOKINFO);
				// The source column is the one onUpgrade probes in the old table to tell the two
				// bookinfo layouts apart.
				sql.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, bookId INTEGER,name TEXT,imageurl TEXT,author TEXT,bookSavePathName TEXT,sumChapter INTEGER,buyState INTEGER,isdownalod INTEGER,isbookshelf INTEGER,chapterNum INTEGER,readerChapterBuffBegin INTEGER,readerChapterBuffEnd INTEGER,downloadChapter INTEGER,readerTime TEXT,price INTEGER,source INTEGER);");
				db.execSQL(sql.toString());

				sql.delete(0, sql.length());
				sql.append("CREATE TABLE IF NOT EXISTS ");
				sql.append(TABLE_CHAPTER);
				sql.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, chapterId INTEGER,bookId INTEGER,serial INTEGER,name TEXT,status INTEGER,updateTime TEXT,price INTEGER,wordCount INTEGER,savePath TEXT,isDownload INTEGER,isReader INTEGER);");
				db.execSQL(sql.toString());

				sql.delete(0, sql.length());
				sql.append("CREATE TABLE IF NOT EXISTS ");
				sql.append(TABLE_BOOKMARK);
				sql.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, bookId INTEGER,chapterId INTEGER,bookMarkName TEXT,chapterName TEXT,readerChapterBuffBegin INTEGER,readerChapterBuffEnd INTEGER,time TEXT);");
				db.execSQL(sql.toString());

				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHAPTERTYPE
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, serverBookId INTEGER,chapterTypeId INTEGER,chapterTypeName TEXT);");

			} catch (IllegalStateException e) {
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The renames must come before onCreate, or CREATE TABLE IF NOT EXISTS would find the
			// old tables and create nothing.
			db.execSQL(TEMP_SQL_CREATE_TABLE_BOOKINFO);
			db.execSQL(TEMP_SQL_CREATE_TABLE_CHAPTER);
			db.execSQL(TEMP_SQL_CREATE_TABLE_BOOKMARK);

			onCreate(db);// 重新创建新表
			Cursor cursor = null;
			boolean result = false;

			try {
				// Reading temp_A's column list tells whether the old bookinfo table had a source
				// column, since getColumnIndex returns -1 when it did not. Any exception leaves
				// result false, which selects the copy without source.
				cursor = db.rawQuery("SELECT * FROM temp_A", null);
				cursor.moveToFirst();
				if (null != cursor
						&& cursor.getColumnIndex("source") != -1) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				Log.i(TAG, "checkColumnExists1..." + e.getMessage());
			} finally {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}

			if (result) {
				// Copies the original _id values along with the data, so rows keep the ids other
				// code may already hold.
				db.execSQL("INSERT INTO "
						+ TABLE_BOOKINFO
						+ "(_id,bookId,name,imageurl,author,bookSavePathName,sumChapter,buyState,isdownalod,isbookshelf,chapterNum,readerChapterBuffBegin,readerChapterBuffEnd,downloadChapter,readerTime,price,source) select _id,bookId,name,imageurl,author,bookSavePathName,sumChapter,buyState,isdownalod,isbookshelf,chapterNum,readerChapterBuffBegin,readerChapterBuffEnd,downloadChapter,readerTime,price,source from temp_A");
			} else {
				// 老版本没有source字段
				db.execSQL("INSERT INTO "
						+ TABLE_BOOKINFO
						+ "(_id,bookId,name,imageurl,author,bookSavePathName,sumChapter,buyState,isdownalod,isbookshelf,chapterNum,readerChapterBuffBegin,readerChapterBuffEnd,downloadChapter,readerTime,price) select _id,bookId,name,imageurl,author,bookSavePathName,sumChapter,buyState,isdownalod,isbookshelf,chapterNum,readerChapterBuffBegin,readerChapterBuffEnd,downloadChapter,readerTime,price from temp_A");
			}

			// Chapter and bookmark rows are copied by position with SELECT *, which requires
			// temp_B and temp_D to have the same column count and order as the new tables.
			db.execSQL("INSERT INTO " + TABLE_CHAPTER + " SELECT * FROM temp_B");
			db.execSQL("INSERT INTO " + TABLE_BOOKMARK
					+ " SELECT * FROM temp_D");
			// Because SQLiteOpenHelper wraps onUpgrade in a transaction, an exception anywhere
			// above rolls back the renames and copies together, and the stored version stays
			// unchanged.
			db.execSQL("DROP TABLE IF EXISTS temp_A");
			db.execSQL("DROP TABLE IF EXISTS temp_B");
			db.execSQL("DROP TABLE IF EXISTS temp_D");
		}

	}

}
