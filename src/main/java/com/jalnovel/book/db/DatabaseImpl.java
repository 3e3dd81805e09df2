/*
 * Stores a reading app's books, chapter volumes, chapters, bookmarks and font entries in a local
 * SQLite file through an inner SQLiteOpenHelper, which creates the five tables and migrates data
 * when the schema version rises. Every public method asks the helper for a database handle on each
 * call, and the helper's close() releases it. Reads run raw SQL and turn each cursor row into an
 * entity through builder classes' build(cursor), while writes either build SQL strings or insert
 * ContentValues produced by a builder's deconstruct. Chapter rows are tied to a book by its server
 * id, so the book, chapter and chapter-type tables link through that value rather than through the
 * local _id.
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
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.entity.RuiduXmlInfo;

import java.util.ArrayList;
import java.util.List;

public class DatabaseImpl implements Database {
	/**
	 * Log tag shared by the warnings and info messages below, including the one written during
	 * upgrade.
	 */
	private final String TAG= "DatabaseImpl";
	private DatabaseHelper dbHelper;
	private static final String DB_NAME = "book.db";
	/**
	 * Raising this number makes the helper run onUpgrade on devices whose stored file has a lower
	 * version; a fresh install only runs onCreate.
	 */
	private static final int DB_VERSION = 9;
	private static final String TABLE_BOOKINFO = "table_bookinfo";
	private static final String TABLE_CHAPTERTYPE = "table_chapterType";
	private static final String TABLE_CHAPTER = "table_chapter";
	private static final String TABLE_BOOKMARK = "table_bookMark";
	private static final String TABLE_TYPEFACE = "table_typeface";

	/**
	 * Opens book.db and owns the schema; onUpgrade depends on onCreate to rebuild the tables after
	 * the old ones are renamed away.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		public DatabaseHelper(Context context) {
			this(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Uses CREATE TABLE IF NOT EXISTS so it can also run at the end of a rename during upgrade
		 * without touching the typeface table, which is never renamed. An IllegalStateException
		 * here is swallowed, so table creation can fail without any report.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BOOKINFO
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER,name TEXT,imageurl TEXT,author TEXT,"
						+ "bookSavePathName TEXT,sumChapter INTEGER,buyState INTEGER,isdownalod INTEGER,isbookshelf INTEGER,"
						+ "chapterNo INTEGER,readerChapterBuffBegin INTEGER,readerChapterBuffEnd INTEGER,downloadChapter INTEGER," +
								"readerTime TEXT,price INTEGER,source INTEGER);");

				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHAPTERTYPE
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, serverBookId INTEGER,chapterTypeId INTEGER,chapterTypeName TEXT);");

				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHAPTER
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, bookId INTEGER,chapterNo INTEGER,chapterTypeId INTEGER,serverChapterId INTEGER,name TEXT,savePath TEXT,isDownload INTEGER,chapterState INTEGER,isReader INTEGER);");

				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BOOKMARK
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, bookId INTEGER,chapterId INTEGER,bookMarkName TEXT,chapterName TEXT,readerChapterBuffBegin INTEGER,readerChapterBuffEnd INTEGER,time TEXT);");

				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TYPEFACE
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,downloadpath TEXT,image TEXT,fontsize TEXT);");

			} catch (IllegalStateException e) {

			}
		}

		/**
		 * Migrates by renaming, recreating and copying: the four data tables become temp_A to
		 * temp_D, onCreate builds fresh tables, rows are copied back, and the temporary tables are
		 * dropped. The order matters, since onCreate would otherwise find the old tables already
		 * present and skip them.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(TEMP_SQL_CREATE_TABLE_BOOKINFO);
			db.execSQL(TEMP_SQL_CREATE_TABLE_CHAPTERTYPE);
			db.execSQL(TEMP_SQL_CREATE_TABLE_CHAPTER);
			db.execSQL(TEMP_SQL_CREATE_TABLE_BOOKMARK);
			onCreate(db);
			Cursor cursor = null;
			boolean result=false;
			// Detects whether the old book table already had the source column. getColumnIndex
			// reads the cursor's column names, so the answer holds even when temp_A has no rows;
			// any exception counts as "no source column".
			try {
				cursor = db.rawQuery("SELECT * FROM temp_A", null);
		        cursor.moveToFirst();
		        if (cursor != null && cursor.getColumnIndex("source") != -1){
		        	result=true;
		        }else{
		        	result=false;
		        }
			}catch (Exception e) {
				Log.i(TAG, "checkColumnExists1..." + e.getMessage());
				result=false;
			}finally{
		        if (cursor != null && !cursor.isClosed()) {
		            cursor.close();
		        }
			}
			// Without a source column the copy lists every column except source, so migrated rows
			// get NULL there; otherwise source is copied across as well.
			if(!result){
				db.execSQL("INSERT INTO " + TABLE_BOOKINFO
						+ "(_id,serverId,name,imageurl,author,bookSavePathName,sumChapter,buyState,isdownalod,isbookshelf," +
						"chapterNo,readerChapterBuffBegin,readerChapterBuffEnd,downloadChapter,readerTime,price)" + 
						" select _id,serverId,name,imageurl,author,bookSavePathName,sumChapter,buyState,isdownalod,isbookshelf," +
						"chapterNo,readerChapterBuffBegin,readerChapterBuffEnd,downloadChapter,readerTime,price from temp_A");
			}else{
				db.execSQL("INSERT INTO " + TABLE_BOOKINFO
						+ "(_id,serverId,name,imageurl,author,bookSavePathName,sumChapter,buyState,isdownalod,isbookshelf," +
						"chapterNo,readerChapterBuffBegin,readerChapterBuffEnd,downloadChapter,readerTime,price,source)" + 
						" select _id,serverId,name,imageurl,author,bookSavePathName,sumChapter,buyState,isdownalod,isbookshelf," +
						"chapterNo,readerChapterBuffBegin,readerChapterBuffEnd,downloadChapter,readerTime,price,source from temp_A");
			}

			// These copies use SELECT *, so they need the old and new tables to have the same
			// columns in the same order. Note that temp_C holds chapter types and temp_B holds
			// chapters.
			db.execSQL("INSERT INTO table_chapterType SELECT * FROM temp_C");
			db.execSQL("INSERT INTO table_chapter SELECT * FROM temp_B");
			db.execSQL("INSERT INTO table_bookMark SELECT * FROM temp_D");

			// Temporary tables are dropped only after every copy succeeds; an exception in a copy
			// leaves them in the file.
			db.execSQL("DROP TABLE IF EXISTS temp_A");
			db.execSQL("DROP TABLE IF EXISTS temp_B");
			db.execSQL("DROP TABLE IF EXISTS temp_C");
			db.execSQL("DROP TABLE IF EXISTS temp_D");
		}
	}

	// 更改表名，表结构修改后使用
	public static final String TEMP_SQL_CREATE_TABLE_BOOKINFO = "alter table table_bookinfo rename to temp_A";
	/**
	 * The letter suffixes do not follow table order: chapter types go to temp_C and chapters to
	 * temp_B, matching the copy statements in onUpgrade.
	 */
	public static final String TEMP_SQL_CREATE_TABLE_CHAPTERTYPE = "alter table table_chapterType rename to temp_C";
	public static final String TEMP_SQL_CREATE_TABLE_CHAPTER = "alter table table_chapter rename to temp_B";
	public static final String TEMP_SQL_CREATE_TABLE_BOOKMARK = "alter table table_bookMark rename to temp_D";

	/**
	 * The helper opens no database until a get...Database call is made, so building this object
	 * does no disk work.
	 */
	public DatabaseImpl(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/*
	 * 关闭数据库操作
	 */
	@Override
	public void close() {
		// Closes the helper's open handle; a later call to any method reopens the database through
		// the helper. An IllegalStateException during close is ignored.
		try {
			if (dbHelper != null) {
				dbHelper.close();
			}
		} catch (IllegalStateException e) {
		}
	}
	
	/**
	 * Adds one font entry. String.valueOf turns a null argument into the text "null", so the
	 * stored columns are never SQL NULL.
	 */
	public void addTypeface(String name, String downloadpath, String image, String fontsize) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "INSERT INTO " + TABLE_TYPEFACE + " (name,downloadpath,image,fontsize) VALUES " + "(?,?,?,?)";
		db.execSQL(sql, new Object[] { String.valueOf(name), String.valueOf(downloadpath), String.valueOf(image),
				String.valueOf(fontsize) });
	}
	
	/**
	 * Reads every font row into RuiduXmlInfo objects, in the order SQLite returns them; an empty
	 * table gives an empty list, not null.
	 */
	public List<RuiduXmlInfo> queryTypeface() {
		List<RuiduXmlInfo>  list = new ArrayList<RuiduXmlInfo>();
		String sql = "SELECT * FROM " + TABLE_TYPEFACE;
		Cursor cursor = excuteQuery(sql);
		// moveToFirst returns false on an empty result, which skips the do-while body; without
		// this check the first iteration would read from an invalid position.
		if (cursor.moveToFirst()) {
			do {
				RuiduXmlInfo info = new RuiduXmlInfo();
				int name = cursor.getColumnIndex("name");
				int image = cursor.getColumnIndex("image");
				int downloadpath = cursor.getColumnIndex("downloadpath");
				int fontsize = cursor.getColumnIndex("fontsize");
				info.downloadPath = cursor.getString(downloadpath);
				info.name = cursor.getString(name);
				info.fontsize = cursor.getString(fontsize);
				info.image = cursor.getString(image);
				list.add(info);
			} while (cursor.moveToNext());
		}
		return list;
	}

	/*
	 * 添加书籍信息
	 */
	@Override
	public void addBookinfo(Bookinfo bookInfo) {
		// Inserts a single book row built by the builder's deconstruct; db.insert reports a
		// failure through its return value, which is ignored here.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		BookinfoDatabaseBuilder builder = new BookinfoDatabaseBuilder();
		ContentValues values = builder.deconstruct(bookInfo);
		db.insert(TABLE_BOOKINFO, null, values);
	}

	/**
	 * Inserts all books inside one transaction so that the rows are written together. A null or
	 * empty list only logs a warning and writes nothing.
	 */
	@Override
	public void addBookinfo(ArrayList<Bookinfo> books) {
		if (books != null && books.size() > 0) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// An IllegalStateException from beginTransaction is swallowed, and the inserts then
			// continue.
			try{
			db.beginTransaction();
			}catch(IllegalStateException e){

			}
			BookinfoDatabaseBuilder builder = new BookinfoDatabaseBuilder();
			Bookinfo bookinfo = null;
			int length = books.size();
			for (int i = 0; i < length; i++) {
				bookinfo = books.get(i);
				ContentValues values = builder.deconstruct(bookinfo);
				db.insert(TABLE_BOOKINFO, null, values);
			}
			// setTransactionSuccessful must come before endTransaction, or the inserts are rolled
			// back when the transaction ends.
			try {
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (IllegalStateException e) {
			}
		} else {
			Log.w(TAG, "books is null or length less than 1");
		}
	}

	
	//删除某书的章节
	@Override
	public void deleteBookinfoChapter(int ChapterId) {
		// Removes every chapter row whose bookId equals the argument, leaving the book row and its
		// chapter types in place.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer(50);
		sql.append("DELETE FROM ").append(TABLE_CHAPTER).append(" WHERE bookId = ").append(ChapterId);
		db.execSQL(sql.toString());
	}
	
	//删除数据
	@Override
	public void deleteBookinfo(int serverBookId) {
		// Removes a book with its chapters and chapter types. All three deletes key on the same
		// server book id, because chapter rows store it in bookId and chapter-type rows store it
		// in serverBookId. Corruption and other SQL errors are swallowed, so a failure after the
		// first delete can leave chapters behind.
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			StringBuffer sql = new StringBuffer(50);
			sql.append("DELETE FROM ").append(TABLE_BOOKINFO).append(" WHERE serverId = ").append(serverBookId);
			db.execSQL(sql.toString());
			sql.delete(0, sql.length());
			sql.append("DELETE FROM ").append(TABLE_CHAPTER).append(" WHERE bookId = ").append(serverBookId);
			db.execSQL(sql.toString());
			sql.delete(0, sql.length());
			sql.append("DELETE FROM ").append(TABLE_CHAPTERTYPE).append(" WHERE serverBookId = ").append(serverBookId);
			db.execSQL(sql.toString());
		} catch (SQLiteDatabaseCorruptException e) {

		} catch (SQLException e) {

		}
	}

	/*
	 * 更新表table_bookinfo中字段isdownalod的值
	 */
	@Override
	public void updateBookinfoIsdownalodByServerId(int isdownalod, int serverId) {
		// Sets the download flag for the book with this server id; an unmatched id updates no
		// rows, with no error.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(TABLE_BOOKINFO).append(" SET isdownalod = ").append(isdownalod)
				.append(" WHERE serverId=").append(serverId);
		try {
			db.execSQL(sql.toString());
		} catch (IllegalStateException e) {
		} catch (SQLException e) {
		}

	}

	/*
	 * 更新表table_bookinfo中字段sumChapter的值
	 */
	@Override
	public void updateBookinfoSumChapterByServerId(int sumChapter, int serverId) {
		// Adds to the stored chapter count rather than replacing it: with sumChapter 10 stored and
		// an argument of 5, the subquery reads 10 and the row becomes 15. If no row matches,
		// nothing changes.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(TABLE_BOOKINFO).append(" SET sumChapter = (").append(sumChapter)
				.append("+(SELECT sumChapter FROM ").append(TABLE_BOOKINFO).append(" WHERE serverId=")
				.append(serverId).append(" )) WHERE serverId=").append(serverId);
		try {
			db.execSQL(sql.toString());
		} catch (IllegalStateException e) {
		} catch (SQLException e) {
		}
	}

	/*
	 * 更新表table_bookinfo中字段buyState的值
	 */
	@Override
	public void updateBookinfoBuyStateByServerId(int buyState, int serverId) {
		// Writes the purchase state for the book with this server id; SQL and state errors are
		// ignored.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(TABLE_BOOKINFO).append(" SET buyState = ").append(buyState)
				.append(" WHERE serverId=").append(serverId);
		try {
			db.execSQL(sql.toString());
		} catch (IllegalStateException e) {

		} catch (SQLException e) {

		}
	}

	/*
	 * 更新表table_bookinfo中字段isbookshelf的值
	 */
	@Override
	public void updateBookinfoIsbookshelfByServerId(int isbookshelf, int serverId) {
		// Marks whether the book is on the shelf; queryBookinfoByIsBookShelf later filters on this
		// value.
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "UPDATE table_bookinfo SET isbookshelf=" + isbookshelf + " WHERE serverId=" + serverId;
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
     * 修改表table_bookinfo中字段source的值
     */
	@Override
    public void updateBookinfoSourceByServerld(int source, int serverld) {
		// Sets the source column, which exists only in the schema created by onCreate or carried
		// over by onUpgrade.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(TABLE_BOOKINFO).append(" SET source= ").append(source)
				.append(" WHERE serverId=").append(serverld);
		try {
			db.execSQL(sql.toString());
		} catch (IllegalStateException e) {

		} catch (SQLException e) {

		}
	}

	/*
	 * 更新阅读进度
	 */
	@Override
	public void updateReaderChapterProgress(Bookinfo bookinfo) {
		// Writes the reading position (chapter number plus begin and end offsets) and the reading
		// time for the book with this server id. Every value is written straight into the SQL
		// text, so readerTime must already form a valid SQL literal.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer(200);
		sql.append("UPDATE ").append(TABLE_BOOKINFO).append(" set readerChapterBuffBegin = ")
				.append(bookinfo.readerChapterBuffBegin).append(", chapterNo = ").append(bookinfo.chapterNo)
				.append(", readerChapterBuffEnd = ").append(bookinfo.readerChapterBuffEnd).append(", readerTime = ")
				.append(bookinfo.readerTime).append(" where serverId = ").append(bookinfo.serverId);
		try {
			db.execSQL(sql.toString());
		} catch (IllegalStateException e) {
		}catch (SQLiteDatabaseCorruptException e) {
		} catch (SQLException e) {
		}
	}

	/*
	 * 查询相关
	 */

	/*
	 * 获取table_bookinfo中的数据
	 */
	@Override
	public Bookinfo queryBookinfoById(int id) {
		// Looks up by the local autoincrement _id, not the server id; returns null when no row
		// matches.
		String sql = "SELECT * FROM " + TABLE_BOOKINFO + " WHERE _id = " + id;
		return cursorToBookinfo(excuteQuery(sql));
	}

	/*
	 * 查询表table_bookinfo中指定serverid的Bookinfo信息
	 */
	@Override
	public Bookinfo queryBookinfoByServerId(int serverId) {
		// Returns the first row with this server id, or null if none exists.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ").append(TABLE_BOOKINFO).append(" WHERE serverId = ").append(serverId);
		return cursorToBookinfo(excuteQuery(sql.toString()));
	}

	@Override
	public Bookinfo queryBookinfoNewReader() {
		// Always returns null, whatever the stored data.
		return null;
	}

	/*
	 * 查询表table_bookInfo中所有数据
	 */
	@Override
	public ArrayList<Bookinfo> queryBookinfo() {
		// Returns every book row in table order; excuteQuery supplies the cursor, and
		// cursorToArray closes it.
		StringBuffer sql = new StringBuffer(50);
		sql.append("select * from ").append(TABLE_BOOKINFO);
		ArrayList<Bookinfo> books = cursorToArray(excuteQuery(sql.toString()));
		return books;
	}

	/*
	 * 查询表table_bookinfo中 是否为书架书籍
	 */
	@Override
	public ArrayList<Bookinfo> queryBookinfoByIsBookShelf(int isbookshelf) {
		// Rows with the given shelf flag, most recent first. readerTime is a TEXT column, so the
		// order is by string comparison.
		StringBuffer sql = new StringBuffer(100);
		sql.append("SELECT * FROM ").append(TABLE_BOOKINFO).append(" WHERE isbookshelf=").append(isbookshelf).append(
				" order by readerTime desc");
		ArrayList<Bookinfo> books = cursorToArray(excuteQuery(sql.toString()));
		return books;
	}

	/*
	 * 添加章节信息 chapterTypes中包含章节信息
	 */
	@Override
	public void addBookChapterTypes(ArrayList<BookChapterType> chapterTypes) {
		// Saves volumes and their chapters in one transaction. The list must not be empty, since
		// its first element's serverBookId picks which existing chapter types to compare against.
		// Types already stored are not inserted again, but each type's chapters are always
		// inserted, so calling this twice duplicates chapter rows.
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
			BookChapterTypeDatabaseBuilder chapterTypebuilder = new BookChapterTypeDatabaseBuilder();
			BookChapterDatabaseBuilder chapterBuilder = new BookChapterDatabaseBuilder();
			String sql = "select * from " + TABLE_CHAPTERTYPE + " where serverBookId = "+chapterTypes.get(0).serverBookId;
			Cursor c = db.rawQuery(sql, null);
			ArrayList<Integer> chapterTypeIds = new ArrayList<Integer>();
			// Collects the chapterTypeId values already stored for this book so that each incoming
			// type can be checked against them.
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					int index = c.getColumnIndex("chapterTypeId");
					 chapterTypeIds.add(c.getInt(index));
					c.moveToNext();
				}
				c.close();
			}
			int chapterTypeIdlength=chapterTypeIds.size();
			boolean flag = false;
			BookChapterType chapterType = null;
			BookChapter bookChapter = null;
			int x = chapterTypes.size();
			for (int i = 0; i < x; i++) {
				chapterType = chapterTypes.get(i);
				flag = false;
				// Linear scan of the stored ids. The == compares an Integer with the type's
				// chapterTypeId; for two Integer objects this would compare references and not
				// values.
				for(int j=0;j<chapterTypeIdlength;j++){
					if(chapterTypeIds.get(j)==chapterType.chapterTypeId){
						flag = true;
						break;
					}
				}
				if(!flag){
					db.insert(TABLE_CHAPTERTYPE, null, chapterTypebuilder.deconstruct(chapterType));
				}
				ArrayList<BookChapter> bookChapters = chapterType.chapters;
				int y = bookChapters.size();
				for (int k = 0; k < y; k++) {
					bookChapter = bookChapters.get(k);
					db.insert(TABLE_CHAPTER, null, chapterBuilder.deconstruct(bookChapter));
				}
			}
			// The finally block always ends the transaction, and the inserts are kept only if this
			// line was reached. A null chapters list throws and is caught below, which rolls back
			// the whole batch.
			db.setTransactionSuccessful();
			} finally {
			db.endTransaction();
			}
		} catch (NullPointerException e) {
			Log.w(TAG, "addBookChapterTypes. chapterType is null or bookChapters is null");
		} catch (IllegalStateException e) {
			Log.w(TAG, "addBookChapterTypes. IllegalStateException", e);
		}
	}

	/*
	 * 添加章节信息
	 */
	@Override
	public void addBookChapter(ArrayList<BookChapter> bookChapters) {
		// Inserts chapters one at a time without a transaction, so a failure partway through keeps
		// the earlier rows.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		BookChapterDatabaseBuilder builder = new BookChapterDatabaseBuilder();
		BookChapter chapter = null;
		int length = bookChapters.size();
		for (int i = 0; i < length; i++) {
			chapter = bookChapters.get(i);
			db.insert(TABLE_CHAPTER, null, builder.deconstruct(chapter));
		}
	}

	/*
	 * 查询表table_chapter中指定_id的章节
	 */
	@Override
	public BookChapter queryBookChapterById(int _id) {
		// Unlike cursorToBookChapter, this returns an empty BookChapter rather than null when no
		// row has the _id; it returns null only if the cursor itself is null.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		BookChapter bookChapter = null;
		BookChapterDatabaseBuilder builder = new BookChapterDatabaseBuilder();
		String[] columns = new String[] { "*" };
		String[] selectionArgs = new String[] { _id + "" };
		Cursor c = null;
		c = db.query(TABLE_CHAPTER, columns, "_id = ?", selectionArgs, null, null, null);
		if (c != null) {
			bookChapter = new BookChapter();
			if (c.moveToFirst()) {
				bookChapter = builder.build(c);
			}
			c.close();
		}
		return bookChapter;
	}

	/*
	 * 查询表table_chapterType中BookChapter
	 */
	@Override
	public ArrayList<BookChapterType> queryBookChapterType(int serverBookId) {
		// Builds each volume and fills its chapters with a nested query per volume, so a book with
		// N volumes runs N+1 queries. Returns null only when the cursor is null.
		ArrayList<BookChapterType> bookChapterTypes = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sql = new StringBuffer(100);
		sql.append(" SELECT * FROM ").append(TABLE_CHAPTERTYPE).append(" WHERE serverBookId = ").append(serverBookId);
		Cursor c = db.rawQuery(sql.toString(), null);
		if (c != null) {
			BookChapterTypeDatabaseBuilder chapterTypeBuilder = new BookChapterTypeDatabaseBuilder();
			bookChapterTypes = new ArrayList<BookChapterType>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				BookChapterType mBookChapterType = chapterTypeBuilder.build(c);
				mBookChapterType.chapters = queryBookChapter(mBookChapterType.serverBookId,
						mBookChapterType.chapterTypeId);
				bookChapterTypes.add(mBookChapterType);
				c.moveToNext();
			}
			c.close();
		}
		return bookChapterTypes;
	}

	/*
	 * 查询表table_chapter中某一卷的所有章节信息
	 */
	@Override
	public ArrayList<BookChapter> queryBookChapter(int bookId, int chapterTypeId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<BookChapter> bookChapters = new ArrayList<BookChapter>();
		BookChapterDatabaseBuilder builder = new BookChapterDatabaseBuilder();
		StringBuffer sql = new StringBuffer(100);
		sql.append(" SELECT * FROM ").append(TABLE_CHAPTER).append(" WHERE bookId = ").append(bookId).append(
				" and ").append(" chapterTypeId = ").append(chapterTypeId).append(" order by chapterNo asc");
		Cursor c = db.rawQuery(sql.toString(), null);
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				bookChapters.add(builder.build(c));
				c.moveToNext();
			}
		}
		c.close();
		return bookChapters;
	}

	/*
	 * 获取未下载的章节
	 */
	@Override
	public int[] queryBookNotDownloadSerberChapterIds(int serverBookId) {
		// Server ids of chapters whose isDownload is 0, in chapter order. The array is sized from
		// getCount, so a book with nothing pending gives a zero-length array, not null.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sql = new StringBuffer(100);
		sql.append(" SELECT * FROM ").append(TABLE_CHAPTER).append(" WHERE bookId = ").append(serverBookId).append(
				" and isDownload = 0").append(" order by chapterNo");
		Cursor c = db.rawQuery(sql.toString(), null);
		int[] ids = null;
		if (c != null) {
			c.moveToFirst();
			int length = c.getCount();
			ids = new int[length];
			int index = c.getColumnIndex("serverChapterId");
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

	/*
	 * 获取某书的所有章节ID
	 */
	@Override
	public int[] queryBookSerberChapterIds(int serverBookId) {
		// Server ids of all chapters of the book in chapter order; a book with no chapters gives
		// an empty array.
		int[] ids = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sql = new StringBuffer(100);
		sql.append(" SELECT * FROM ").append(TABLE_CHAPTER).append(" WHERE bookId = ").append(serverBookId).append(
				" order by chapterNo");
		Cursor c = db.rawQuery(sql.toString(), null);
		if (c != null) {
			c.moveToFirst();
			int length = c.getCount();
			ids = new int[length];
			int index = c.getColumnIndex("serverChapterId");
			int i = 0;
			while (!c.isAfterLast()) {
				ids[i] = c.getInt(index);
				c.moveToNext();
				i++;
			}
			c.close();
		}
		return ids;
	}

	/*
	 * 查询表table_chapter 章节数据
	 */
	@Override
	public ArrayList<BookChapter> queryBookChapter(int serverBookId) {
		// Flattens volumes and chapters into one list for display: each volume adds a header
		// BookChapter with isVolume set to 1, followed by its chapters. Two volumes of three
		// chapters each give eight entries, with headers at positions 0 and 4. Volumes are ordered
		// by chapterTypeId.
		ArrayList<BookChapter> bookChapters = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// 查询table_chapterType根据"chapterTypeId ASC"排序的 卷信息
		StringBuffer sql = new StringBuffer(100);
		sql.append(" SELECT * FROM ").append(TABLE_CHAPTERTYPE).append(" WHERE serverBookId = ").append(serverBookId)
				.append(" ORDER BY chapterTypeId ASC");
		Cursor c = db.rawQuery(sql.toString(), null);
		if (c != null) {
			BookChapterTypeDatabaseBuilder chapterTypeBuilder = new BookChapterTypeDatabaseBuilder();
			bookChapters = new ArrayList<BookChapter>();
			c.moveToFirst();
			BookChapter chapter = null;
			BookChapterType mBookChapterType = null;
			while (!c.isAfterLast()) {
				mBookChapterType = chapterTypeBuilder.build(c);
				chapter = new BookChapter();
				chapter.bookId = mBookChapterType.serverBookId;
				chapter.chapterTypeId = mBookChapterType.chapterTypeId;
				chapter.chapterTypeName = mBookChapterType.chapterTypeName;
				chapter.isVolume = 1;
				bookChapters.add(chapter);
				ArrayList<BookChapter> _bookChapters = queryBookChapter(mBookChapterType.serverBookId,
						mBookChapterType.chapterTypeId);
				bookChapters.addAll(_bookChapters);
				c.moveToNext();
			}
			c.close();
		}
		return bookChapters;
	}

	/*
	 * 查询表table_bookinfo、table_chapter 阅读记录
	 */
	@Override
	public BookChapter queryBookChapterLastReader(int serverBookId) {
		// The subquery takes chapterNo from the book row saved by updateReaderChapterProgress, so
		// the result is the chapter last read; null if either the book or that chapter is missing.
		String sql = "SELECT * FROM " + TABLE_CHAPTER + " WHERE bookId = " + serverBookId + " AND chapterNo = "
				+ "(SELECT chapterNo FROM " + TABLE_BOOKINFO + " WHERE serverId = " + serverBookId + ")";
		return cursorToBookChapter(sql);
	}

	/*
	 * 查询表table_chapter 最后章节
	 */
	@Override
	public BookChapter queryBookChapterLast(int serverBookId) {
		// Highest chapterNo for the book, via descending order with limit 1; null if the book has
		// no chapters.
		StringBuffer sql = new StringBuffer(100);
		sql.append("select * from ").append(TABLE_CHAPTER).append(" where bookId= ").append(serverBookId).append(
				" order by chapterNo desc limit 1");
		return cursorToBookChapter(sql.toString());
	}

	/*
	 * 查询阅读进度chapterNo章节
	 */
	@Override
	public BookChapter queryBookChapterByChapterNo(int bookId, int chapterNo) {
		// Returns null when no chapter has this number. The BookChapter created first is
		// immediately replaced by the builder's result.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		BookChapterDatabaseBuilder builder = new BookChapterDatabaseBuilder();
		BookChapter bookChapter = null;
		String sql = "SELECT * FROM " + TABLE_CHAPTER + " WHERE bookId = " + bookId + " AND " + "chapterNo = "
				+ chapterNo;
		Cursor c = db.rawQuery(sql, null);
		if (c != null && c.moveToFirst()) {
			bookChapter = new BookChapter();
			bookChapter = builder.build(c);
		}
		c.close();
		return bookChapter;
	}

	/*
	 * 更新表table_chapter 某章节的保存路径和下载状态
	 */
	@Override
	public void updateChapterDownload(BookChapter bookChapter) {
		// savePath is bound as a parameter, and String.valueOf stores the text "null" for a null
		// path. The row is matched by both book id and server chapter id, so the same server
		// chapter id under another book is not touched.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder(120);
		sql.append("UPDATE ").append(TABLE_CHAPTER).append(" SET").append(" savePath=?").append(
				" ,isDownload = ").append(bookChapter.isDownload).append(" WHERE bookId = ").append(
				bookChapter.bookId).append(" and serverChapterId = ").append(bookChapter.serverChapterId);
		try {
			db.execSQL(sql.toString(), new Object[] { String.valueOf(bookChapter.savePath) });
		} catch (SQLException e) {
		}
	}

	/*
	 * 更新表table_chapter 阅读的章节 修改数据库
	 */
	@Override
	public void updateChapterRead(BookChapter bookChapter) {
		// Sets the read flag of one chapter, matched by book id and server chapter id; SQL errors
		// are ignored.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder(120);
		sql.append("UPDATE ").append(TABLE_CHAPTER).append(" SET ").append(" isReader=" + bookChapter.isReader).append(
				" WHERE bookId = " + bookChapter.bookId + " and serverChapterId = " + bookChapter.serverChapterId);
		try {
			db.execSQL(sql.toString());
		} catch (SQLException e) {
		}
	}


	@Override
	public void addBookMark(BookMark bookMark) {
		// Inserts a bookmark built by the builder; its _id is assigned by SQLite and is what
		// deleteBookMark and queryBookMark take.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.insert(TABLE_BOOKMARK, null, new BookMarkDatabaseBuilder().deconstruct(bookMark));
	}

	@Override
	public void deleteBookMark(int _id) {
		// Deletes one bookmark by its local _id; a missing id deletes nothing.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "DELETE FROM " + TABLE_BOOKMARK + " WHERE _id = " + _id;
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
		}
	}

	@Override
	public BookMark queryBookMark(int _id) {
		// Returns the bookmark with this _id, or null when none matches.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + TABLE_BOOKMARK + " WHERE _id = " + _id;
		Cursor c = db.rawQuery(sql, null);
		BookMark bookMark = null;
		if (c != null) {
			if (c.moveToFirst()) {
				bookMark = new BookMarkDatabaseBuilder().build(c);

			}
			c.close();
		}
		return bookMark;
	}

	@Override
	public ArrayList<BookMark> queryBookMarks(int bookId) {
		// All bookmarks of a book in table order; an empty list when the book has none.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<BookMark> bookMarks = null;
		String sql = "SELECT * FROM " + TABLE_BOOKMARK + " WHERE bookId = " + bookId;
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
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

	@Override
	public ArrayList<Bookinfo> queryBookinfo(String sortCondition) {
		// sortCondition is pasted after ORDER BY as raw SQL, so it must be a column name with an
		// optional ASC or DESC, such as "readerTime desc".
		String sql = "SELECT * FROM " + TABLE_BOOKINFO + " order by " + sortCondition;
		ArrayList<Bookinfo> books = cursorToArray(excuteQuery(sql));
		return books;
	}

	@Override
	public ArrayList<Bookinfo> queryBookinfo(String param, String value) {
		// Builds "param=value" without quoting, so a text value must already include its quotes;
		// for example, ("serverId", "12") selects serverId=12.
		String sql = "SELECT * FROM " + TABLE_BOOKINFO + " where " + param + "=" + value;
		ArrayList<Bookinfo> books = cursorToArray(excuteQuery(sql));
		return books;
	}

	/*
	 * 执行查询，线程同步
	 */
	private synchronized Cursor excuteQuery(String sql) {
		// The lock is held on this instance only while the database is fetched and the query is
		// issued; the caller reads and closes the returned cursor outside it.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		return c;
	}

	/**
	 * Turns every row into a Bookinfo and closes the cursor, so callers must not reuse it. A null
	 * cursor gives null, and an empty one gives an empty list.
	 */
	private ArrayList<Bookinfo> cursorToArray(Cursor c) {
		ArrayList<Bookinfo> bookinfos = null;
		if (c != null) {
			bookinfos = new ArrayList<Bookinfo>();
			BookinfoDatabaseBuilder builder = new BookinfoDatabaseBuilder();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				bookinfos.add(builder.build(c));
				c.moveToNext();
			}
			c.close();
		}
		return bookinfos;
	}

	/**
	 * Runs the query and builds a chapter from the first row only; returns null when there are no
	 * rows. Used by the last-read and last-chapter lookups.
	 */
	private BookChapter cursorToBookChapter(String sql) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		BookChapter bookChapter = null;
		if (c != null) {
			if (c.moveToFirst()) {
				BookChapterDatabaseBuilder builder = new BookChapterDatabaseBuilder();
				bookChapter = new BookChapter();
				bookChapter = builder.build(c);
			}
			c.close();
		}
		return bookChapter;
	}

	/**
	 * 如果没有获取到值则返回null
	 */
	private Bookinfo cursorToBookinfo(Cursor c) {
		// Reads only the first row, which is enough for lookups by unique key, and closes the
		// cursor in every non-null case.
		Bookinfo bookinfo = null;
		if (c != null) {
			if (c.moveToFirst()) {
				BookinfoDatabaseBuilder builder = new BookinfoDatabaseBuilder();
				bookinfo = builder.build(c);
			}
			c.close();
		}
		return bookinfo;
	}
}
