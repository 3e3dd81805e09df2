/*
 * Converts chapter-type rows to BookChapterType objects and back. build reads a cursor row, and
 * deconstruct writes ContentValues under the same column names.
 */
package com.jalnovel.book.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalnovel.book.entity.BookChapterType;

public class BookChapterTypeDatabaseBuilder  extends DatabaseBuilder<BookChapterType>{

	
	/**
	 * These names are public and not final, so code that reassigns one changes the column this
	 * instance reads and writes.
	 */
	public  String ID = "_id";
	public  String SERVERBOOKID="serverBookId";	
	public  String CHAPTERTYPEID="chapterTypeId";
	public  String CHAPTERTYPENAME ="chapterTypeName";


	@Override
	public BookChapterType build(Cursor c) {
		
		int id = c.getColumnIndex(ID);
		int serverBookId = c.getColumnIndex(SERVERBOOKID);
		int  chapterTypeId = c.getColumnIndex(CHAPTERTYPEID);
		int  chapterTypeName = c.getColumnIndex(CHAPTERTYPENAME);
		BookChapterType mBookChapterType = new BookChapterType();
		mBookChapterType._id = c.getInt(id);
		mBookChapterType.serverBookId =c.getInt(serverBookId);
		mBookChapterType.chapterTypeId =c.getInt(chapterTypeId);
		mBookChapterType.chapterTypeName =c.getString(chapterTypeName);
		return mBookChapterType;
	}

	@Override
	public ContentValues deconstruct(BookChapterType t) {
		// Omits _id, so the values carry only the server book id, the type id and the type name.
		ContentValues values = new ContentValues();
		values.put(SERVERBOOKID, t.serverBookId);
		values.put(CHAPTERTYPEID, t.chapterTypeId);
		values.put(CHAPTERTYPENAME, t.chapterTypeName);
		return values;
	}

}
