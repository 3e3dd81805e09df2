/*
 * Converts bookmark rows to BookMark objects and back. build copies the columns of the cursor's
 * current row into a new BookMark, and deconstruct puts the same fields into ContentValues under
 * identical names.
 */
package com.jalnovel.book.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalnovel.book.entity.BookMark;

/**
 * The database builder for bookmarks
 * 
 */
public class BookMarkDatabaseBuilder extends DatabaseBuilder<BookMark> {
	private final String _ID = "_id";
	private final String BOOKID = "bookId";
	private final String CHAPTERID = "chapterId";
	private final String CHAPTERNAME = "chapterName";
	private final String BOOKMARKNAME = "bookMarkName";
	private final String READERCHAPTERBUFFBEGIN = "readerChapterBuffBegin";
	private final String READERCHAPTERBUFFEND = "readerChapterBuffEnd";
	/**
	 * time is a string column, read with getString and written back as is, so no date parsing
	 * happens here.
	 */
	private final String TIME = "time";

	/**
	 * Construct the bookmark according to the data in the cursor
	 * 
	 * @param c
	 * The cursor from the database
	 */
	@Override
	public BookMark build(Cursor c) {
		// Each index is looked up by name, so the query may return the columns in any order but
		// must include all eight; a missing one gives -1. The cursor must already sit on a row.
		int _id = c.getColumnIndex(_ID);
		int bookId = c.getColumnIndex(BOOKID);
		int chapterId = c.getColumnIndex(CHAPTERID);
		int chapterName = c.getColumnIndex(CHAPTERNAME);
		int bookMarkName = c.getColumnIndex(BOOKMARKNAME);
		int readerChapterBuffBegin = c.getColumnIndex(READERCHAPTERBUFFBEGIN);
		int readerChapterBuffEnd = c.getColumnIndex(READERCHAPTERBUFFEND);
		int time = c.getColumnIndex(TIME);

		BookMark bookMark = new BookMark();
		bookMark._id = c.getInt(_id);
		bookMark.bookId = c.getInt(bookId);
		bookMark.chapterId = c.getInt(chapterId);
		bookMark.chapterName = c.getString(chapterName);
		bookMark.bookMarkName = c.getString(bookMarkName);
		bookMark.readerChapterBuffBegin = c.getInt(readerChapterBuffBegin);
		bookMark.readerChapterBuffEnd = c.getInt(readerChapterBuffEnd);
		bookMark.time = c.getString(time);
		
		return bookMark;
	}

	/**
	 * Deconstruct the bookmark into ContentValues for the database
	 * 
	 * @param bookMark
	 * The bookmark
	 * @return
	 * The parsed ContentValues
	 */
	@Override
	public ContentValues deconstruct(BookMark bookMark) {
		// _id is not put, so these values neither set nor change the row id. The begin and end
		// ints are copied unchanged, with no check of their order.
		ContentValues valeus = new ContentValues();
		valeus.put(BOOKID, bookMark.bookId);
		valeus.put(CHAPTERID, bookMark.chapterId);
		valeus.put(CHAPTERNAME, bookMark.chapterName);
		valeus.put(BOOKMARKNAME, bookMark.bookMarkName);
		valeus.put(READERCHAPTERBUFFBEGIN, bookMark.readerChapterBuffBegin);
		valeus.put(READERCHAPTERBUFFEND, bookMark.readerChapterBuffEnd);
		valeus.put(TIME, bookMark.time);

		return valeus;
	}

}
