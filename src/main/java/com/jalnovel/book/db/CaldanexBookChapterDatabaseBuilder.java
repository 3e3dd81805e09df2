/*
 * Converts chapter rows to CaldanexBookChapter objects and back. build reads the cursor's current
 * row into a new object, and deconstruct writes ContentValues under the same twelve column names,
 * leaving out only _id. Several columns map to fields with different names, so renaming a field or
 * a column string means changing both methods.
 */
package com.jalnovel.book.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalnovel.book.entity.CaldanexBookChapter;

/**
 * The database builder for chapter
 * 
 */
public class CaldanexBookChapterDatabaseBuilder extends DatabaseBuilder<CaldanexBookChapter>{

	private final String ID = "_id";
	private final String BOOKID = "bookId";
	private final String CHAPTERID = "chapterId";
	/**
	 * The serial, name and price columns hold the chapterSerial, chapterName and chapterPrice
	 * fields.
	 */
	private final String SERIAL = "serial";
	private final String NAME = "name";
	private final String SAVEPATH = "savePath";
	private final String ISDOWNLOAD = "isDownload";
	private final String STATUS = "status";
	private final String ISREADER = "isReader";
	private final String UPDATETIME = "updateTime";
	private final String PRICE = "price";
	private final String WORDCOUNT = "wordCount";

	/**
	 * Construct the chapter according to the data in the cursor
	 * 
	 * @param c 
	 * The cursor from the database
	 */
	@Override
	public CaldanexBookChapter build(Cursor c) {
		// Indexes are looked up by name, so the order of columns in the query is free. All twelve
		// columns must still be present, and the cursor must be on a row.
		int id = c.getColumnIndex(ID);
		int bookId = c.getColumnIndex(BOOKID);
		int chapterId = c.getColumnIndex(CHAPTERID);
		int serial = c.getColumnIndex(SERIAL);
		int name = c.getColumnIndex(NAME);
		int savePath = c.getColumnIndex(SAVEPATH);
		int isDownload = c.getColumnIndex(ISDOWNLOAD);
		// The local chapterState holds the index of the status column and feeds the status field.
		int chapterState = c.getColumnIndex(STATUS);
		int isReader = c.getColumnIndex(ISREADER);
		int updateTime = c.getColumnIndex(UPDATETIME);
		int price = c.getColumnIndex(PRICE);
		int wordCount = c.getColumnIndex(WORDCOUNT);
		CaldanexBookChapter bookChapter = new CaldanexBookChapter();
		bookChapter.id = c.getInt(id);
		bookChapter.bookId = c.getInt(bookId);
		bookChapter.chapterId = c.getInt(chapterId);
		bookChapter.chapterSerial = c.getInt(serial);
		bookChapter.chapterName = c.getString(name);
		bookChapter.savePath = c.getString(savePath);
		bookChapter.isDownload = c.getInt(isDownload);
		bookChapter.status = c.getInt(chapterState);
		bookChapter.isReader = c.getInt(isReader);
		// updateTime is text, read with getString and written back unchanged; no date parsing
		// happens here.
		bookChapter.updateTime = c.getString(updateTime);
		bookChapter.chapterPrice = c.getInt(price);
		bookChapter.wordCount = c.getInt(wordCount);
		return bookChapter;
	}

	/**
	 * Deconstruct the chapter into ContentValues for the database
	 * 
	 * @param bookChapter 
	 * The chapter
	 * @return 
	 * The parsed ContentValues
	 */
	@Override
	public ContentValues deconstruct(CaldanexBookChapter bookChapter) {
		// _id is not written, so these values neither set nor alter a row id.
		ContentValues values = new ContentValues();
		values.put(BOOKID, bookChapter.bookId);
		values.put(CHAPTERID, bookChapter.chapterId);
		values.put(SERIAL, bookChapter.chapterSerial);
		values.put(NAME, bookChapter.chapterName);
		values.put(SAVEPATH, bookChapter.savePath);
		values.put(ISDOWNLOAD, bookChapter.isDownload);
		values.put(STATUS, bookChapter.status);
		values.put(ISREADER, bookChapter.isReader);
		values.put(UPDATETIME, bookChapter.updateTime);
		values.put(PRICE, bookChapter.chapterPrice);
		values.put(WORDCOUNT, bookChapter.wordCount);
		return values;
	}

}
