/*
 * Converts between one database row and a CaldanexBookinfo using the fixed column-name strings.
 * build reads the row the Cursor currently points at and fills a new object. deconstruct turns an
 * object back into ContentValues for an insert or update. The two methods are meant as a pair, so
 * a field added to the entity needs a column name, a read in build and a put in deconstruct.
 */
package com.jalnovel.book.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalnovel.book.entity.CaldanexBookinfo;

/**
 * Maps a CaldanexBookinfo to and from one table row. The column names set in the constructor are
 * shared by build and deconstruct, so renaming one changes both directions.
 */
public class CaldanexBookinfoDatabaseBuilder extends DatabaseBuilder<CaldanexBookinfo>{
	private final String ID;
	private final String BOOKID;
	private final String BUYSTATE;
	private final String ISDOWNALOD;
	private final String ISBOOKSHELF;
	private final String SUMCHAPTER;
	private final String CHAPTERNUM;
	private final String READERCHAPTERBUFFBEGIN;
	private final String READERCHAPTERBUFFEND;
	private final String DOWNLOADCHAPTER;
	private final String NAME;
	private final String AUTHOR;
	private final String BOOKSAVEPATHNAME;
	private final String IMAGEURL;
	private final String READERTIME;
	private final String PRICE;
	
	public CaldanexBookinfoDatabaseBuilder() {
		super();
		ID = "_id";
		BOOKID = "bookId";
		BUYSTATE = "buyState";
		// Each string must match the table's column name exactly, spelling included, or build
		// finds no column and deconstruct writes to a column that does not exist.
		ISDOWNALOD = "isdownalod";
		ISBOOKSHELF = "isbookshelf";
		SUMCHAPTER = "sumChapter";
		CHAPTERNUM = "chapterNum";
		READERCHAPTERBUFFBEGIN = "readerChapterBuffBegin";
		READERCHAPTERBUFFEND = "readerChapterBuffEnd";
		DOWNLOADCHAPTER = "downloadChapter";
		NAME = "name";
		AUTHOR = "author";
		BOOKSAVEPATHNAME = "bookSavePathName";
		IMAGEURL = "imageurl";
		READERTIME = "readerTime";
		PRICE = "price";
	}


	@Override
	public CaldanexBookinfo build(Cursor c) {
		// Indices are looked up by name on every call, so the query's column order does not
		// matter. Every column must still be in the cursor's projection, because getColumnIndex
		// gives -1 for a name it cannot find.
		int id = c.getColumnIndex(ID);
		int bookId = c.getColumnIndex(BOOKID);
		int buyState = c.getColumnIndex(BUYSTATE);
		int isdownalod = c.getColumnIndex(ISDOWNALOD);
		int isbookshelf=c.getColumnIndex(ISBOOKSHELF);
		int sumChapter = c.getColumnIndex(SUMCHAPTER);
		int chapterNum = c.getColumnIndex(CHAPTERNUM);
		int readerChapterBuffBegin = c.getColumnIndex(READERCHAPTERBUFFBEGIN);
		int readerChapterBuffEnd = c.getColumnIndex(READERCHAPTERBUFFEND);
		int downloadChapter = c.getColumnIndex(DOWNLOADCHAPTER);
		int name = c.getColumnIndex(NAME);
		int author = c.getColumnIndex(AUTHOR);
		int bookSavePathName = c.getColumnIndex(BOOKSAVEPATHNAME);
		int imageurl = c.getColumnIndex(IMAGEURL);
		int readerTime = c.getColumnIndex(READERTIME);
		int price = c.getColumnIndex(PRICE);
		CaldanexBookinfo bookinfo = new CaldanexBookinfo();
		// Only the current row is read; the caller must move the cursor onto a row (for example
		// with moveToNext) before each call, and build does not move it.
		bookinfo.id = c.getInt(id);
		bookinfo.bookId = c.getInt(bookId);
		bookinfo.buyState = c.getInt(buyState);
		bookinfo.isdownalod = c.getInt(isdownalod);
		bookinfo.isbookshelf = c.getInt(isbookshelf);
		bookinfo.sumChapter = c.getInt(sumChapter);
		bookinfo.chapterNum = c.getInt(chapterNum);
		bookinfo.readerChapterBuffBegin = c.getInt(readerChapterBuffBegin);
		bookinfo.readerChapterBuffEnd = c.getInt(readerChapterBuffEnd);
		bookinfo.downloadChapter = c.getInt(downloadChapter);
		bookinfo.name = c.getString(name);
		bookinfo.author = c.getString(author);
		bookinfo.bookSavePathName = c.getString(bookSavePathName);
		// The entity field is image_url while the column is "imageurl", so a search by one name
		// will not find the other.
		bookinfo.image_url = c.getString(imageurl);
		bookinfo.readerTime = c.getString(readerTime);
		bookinfo.price = c.getInt(price);
		return bookinfo;
	}

	@Override
	public ContentValues deconstruct(CaldanexBookinfo bookinfo) {
		// _id is never written, so the database assigns the row key on insert.
		ContentValues values = new ContentValues();
		// Since _id is left out, the same values also work for an update without changing the row
		// key.
		values.put(BOOKID, bookinfo.bookId);
		values.put(BUYSTATE, bookinfo.buyState);
		values.put(ISDOWNALOD, bookinfo.isdownalod);
		values.put(ISBOOKSHELF, bookinfo.isbookshelf);
		values.put(SUMCHAPTER, bookinfo.sumChapter);
		values.put(CHAPTERNUM, bookinfo.chapterNum);
		values.put(READERCHAPTERBUFFBEGIN, bookinfo.readerChapterBuffBegin);
		values.put(READERCHAPTERBUFFEND, bookinfo.readerChapterBuffEnd);
		values.put(DOWNLOADCHAPTER, bookinfo.downloadChapter);
		values.put(NAME,bookinfo.name);
		values.put(AUTHOR,bookinfo.author);
		values.put(BOOKSAVEPATHNAME,bookinfo.bookSavePathName);
		values.put(IMAGEURL,bookinfo.image_url);
		values.put(READERTIME, bookinfo.readerTime);
		values.put(PRICE, bookinfo.price);
		return values;
	}

}
