/*
 * Maps chapter rows to BookChapter objects and back, as one concrete DatabaseBuilder. build reads
 * the current row of a cursor, and deconstruct produces ContentValues keyed by the same column
 * names. The string constants below are the only source of those names, so the two directions stay
 * in step only while each column read in build has a matching put in deconstruct.
 */
package com.jalnovel.book.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalnovel.book.entity.BookChapter;

/**
 * The database builder for book chapters
 * 
 */
public class BookChapterDatabaseBuilder extends DatabaseBuilder<BookChapter> {

	/**
	 * Row id column: build reads it, but deconstruct never writes it.
	 */
	private final String ID = "_id";
	private final String BOOKID = "bookId";
	private final String SERVERCHAPTERID = "serverChapterId";
	private final String CHAPTERNO = "chapterNo";
	private final String CHAPTERTYPEID = "chapterTypeId";
	private final String NAME = "name";
	private final String SAVEPATH = "savePath";
	private final String ISDOWNLOAD = "isDownload";
	private final String CHAPTERSTATE = "chapterState";
	private final String ISREADER = "isReader";

	/**
	 * Construct the BookChapters according to the data in the cursor
	 * 
	 * @param c 
	 * The cursor from the database
	 */
	@Override
	public BookChapter build(Cursor c) {
		// Indexes are looked up by name on every call, so the order of columns in the query does
		// not matter. Every named column must still be in the cursor, because getColumnIndex gives
		// -1 for an absent one. The cursor must already be positioned on a row.
		int id = c.getColumnIndex(ID);
		int bookId = c.getColumnIndex(BOOKID);
		int serverChapterId = c.getColumnIndex(SERVERCHAPTERID);
		int chapterNo = c.getColumnIndex(CHAPTERNO);
		int chapterTypeId = c.getColumnIndex(CHAPTERTYPEID);
		int name = c.getColumnIndex(NAME);
		int savePath = c.getColumnIndex(SAVEPATH);
		int isDownload = c.getColumnIndex(ISDOWNLOAD);
		int chapterState = c.getColumnIndex(CHAPTERSTATE);
		int isReader = c.getColumnIndex(ISREADER);
		BookChapter bookChapter = new BookChapter();
		bookChapter.id = c.getInt(id);
		bookChapter.bookId = c.getInt(bookId);
		bookChapter.serverChapterId = c.getInt(serverChapterId);
		bookChapter.chapterNo = c.getInt(chapterNo);
		bookChapter.chapterTypeId = c.getInt(chapterTypeId);
		bookChapter.name = c.getString(name);
		bookChapter.savePath = c.getString(savePath);
		bookChapter.isDownload = c.getInt(isDownload);
		bookChapter.chapterState = c.getInt(chapterState);
		bookChapter.isReader = c.getInt(isReader);
		return bookChapter;
	}

	/**
	 * Deconstruct the BookChapter into ContentValues for the database
	 * 
	 * @param bookChapter 
	 * The BookChapter
	 * @return 
	 * The parsed ContentValues
	 */
	@Override
	public ContentValues deconstruct(BookChapter bookChapter) {
		// _id is left out, so these values never set or change a row's id. Every other field is
		// copied across one for one.
		ContentValues values = new ContentValues();
		values.put(BOOKID, bookChapter.bookId);
		values.put(SERVERCHAPTERID, bookChapter.serverChapterId);
		values.put(CHAPTERNO, bookChapter.chapterNo);
		values.put(CHAPTERTYPEID, bookChapter.chapterTypeId);
		values.put(NAME, bookChapter.name);
		values.put(SAVEPATH, bookChapter.savePath);
		values.put(ISDOWNLOAD, bookChapter.isDownload);
		values.put(CHAPTERSTATE, bookChapter.chapterState);
		values.put(ISREADER, bookChapter.isReader);
		return values;
	}

}
