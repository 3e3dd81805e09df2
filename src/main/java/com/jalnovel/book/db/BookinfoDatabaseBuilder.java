/*
 * Converts book rows to Bookinfo objects and back, through seventeen column names shared by build,
 * which reads a cursor's current row, and deconstruct, which writes ContentValues for the
 * database. Each put in deconstruct mirrors a read in build except _id, which only build reads.
 * The column strings must match the table exactly, including spellings such as isdownalod and
 * imageurl.
 */
package com.jalnovel.book.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalnovel.book.entity.Bookinfo;

/**
 * The database builder for books
 * 
 */
public class BookinfoDatabaseBuilder extends DatabaseBuilder<Bookinfo> {

	private final String ID = "_id";
	private final String SERVERID = "serverId";
	private final String BUYSTATE = "buyState";
	private final String ISDOWNALOD = "isdownalod";
	private final String ISBOOKSHELF = "isbookshelf";
	private final String SUMCHAPTER = "sumChapter";
	private final String CHAPTERNO = "chapterNo";
	/**
	 * The reading position is stored as two ints, begin and end, copied straight across; nothing
	 * here checks that begin does not come after end.
	 */
	private final String READERCHAPTERBUFFBEGIN = "readerChapterBuffBegin";
	private final String READERCHAPTERBUFFEND = "readerChapterBuffEnd";
	private final String DOWNLOADCHAPTER = "downloadChapter";
	private final String NAME = "name";
	private final String AUTHOR = "author";
	private final String BOOKSAVEPATHNAME = "bookSavePathName";
	/**
	 * The column is named imageurl while the Bookinfo field is image_url; build and deconstruct
	 * both apply this mapping.
	 */
	private final String IMAGEURL = "imageurl";
	private final String READERTIME = "readerTime";
	private final String PRICE = "price";
	private final String SOURCE = "source";

	/**
	 * Construct the book according to the data in the cursor
	 * 
	 * @param c 
	 * The cursor from the database
	 */
	@Override
	public Bookinfo build(Cursor c) {
		// All seventeen indexes are resolved by name before any value is read, so the query must
		// select every column; getColumnIndex returns -1 for a missing name.
		int id = c.getColumnIndex(ID);
		int serverId = c.getColumnIndex(SERVERID);
		int buyState = c.getColumnIndex(BUYSTATE);
		int isdownalod = c.getColumnIndex(ISDOWNALOD);
		int isbookshelf = c.getColumnIndex(ISBOOKSHELF);
		int sumChapter = c.getColumnIndex(SUMCHAPTER);
		int chapterNo = c.getColumnIndex(CHAPTERNO);
		int readerChapterBuffBegin = c.getColumnIndex(READERCHAPTERBUFFBEGIN);
		int readerChapterBuffEnd = c.getColumnIndex(READERCHAPTERBUFFEND);
		int downloadChapter = c.getColumnIndex(DOWNLOADCHAPTER);
		int name = c.getColumnIndex(NAME);
		int author = c.getColumnIndex(AUTHOR);
		int bookSavePathName = c.getColumnIndex(BOOKSAVEPATHNAME);
		int imageurl = c.getColumnIndex(IMAGEURL);
		int readerTime = c.getColumnIndex(READERTIME);
		int price = c.getColumnIndex(PRICE);
		int source = c.getColumnIndex(SOURCE);
		// A new Bookinfo is filled field by field. Integer columns go through getInt, and the
		// name, author, path, image url and read time go through getString.
		Bookinfo bookinfo = new Bookinfo();
		bookinfo.id = c.getInt(id);
		bookinfo.serverId = c.getInt(serverId);
		bookinfo.buyState = c.getInt(buyState);
		bookinfo.isdownalod = c.getInt(isdownalod);
		bookinfo.isbookshelf = c.getInt(isbookshelf);
		bookinfo.sumChapter = c.getInt(sumChapter);
		bookinfo.chapterNo = c.getInt(chapterNo);
		bookinfo.readerChapterBuffBegin = c.getInt(readerChapterBuffBegin);
		bookinfo.readerChapterBuffEnd = c.getInt(readerChapterBuffEnd);
		bookinfo.downloadChapter = c.getInt(downloadChapter);
		bookinfo.name = c.getString(name);
		bookinfo.author = c.getString(author);
		bookinfo.bookSavePathName = c.getString(bookSavePathName);
		bookinfo.image_url = c.getString(imageurl);
		bookinfo.readerTime = c.getString(readerTime);
		bookinfo.price = c.getInt(price);
		bookinfo.source = c.getInt(source);
		return bookinfo;
	}

	/**
	 * Deconstruct the book into ContentValues for the database
	 * 
	 * @param bookinfo 
	 * The book
	 * @return 
	 * The parsed ContentValues
	 */
	@Override
	public ContentValues deconstruct(Bookinfo bookinfo) {
		// Writes sixteen values. _id is omitted, so the same values serve an insert or an update
		// without touching the row id.
		ContentValues values = new ContentValues();
		values.put(SERVERID, bookinfo.serverId);
		values.put(BUYSTATE, bookinfo.buyState);
		values.put(ISDOWNALOD, bookinfo.isdownalod);
		values.put(ISBOOKSHELF, bookinfo.isbookshelf);
		values.put(SUMCHAPTER, bookinfo.sumChapter);
		values.put(CHAPTERNO, bookinfo.chapterNo);
		values.put(READERCHAPTERBUFFBEGIN, bookinfo.readerChapterBuffBegin);
		values.put(READERCHAPTERBUFFEND, bookinfo.readerChapterBuffEnd);
		values.put(DOWNLOADCHAPTER, bookinfo.downloadChapter);
		values.put(NAME, bookinfo.name);
		values.put(AUTHOR, bookinfo.author);
		values.put(BOOKSAVEPATHNAME, bookinfo.bookSavePathName);
		values.put(IMAGEURL, bookinfo.image_url);
		values.put(READERTIME, bookinfo.readerTime);
		values.put(PRICE, bookinfo.price);
		values.put(SOURCE, bookinfo.source);
		return values;
	}

}
