package com.jalnovel.book.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Converts between database rows and objects
 * 
 * @param <T> The database operation object 
 */
public abstract class DatabaseBuilder<T> {

	public DatabaseBuilder() {
		super();
	}

	/**
	 * Builds from the cursor's current row; callers position the cursor first.
	 */
	public abstract T build(Cursor c);

	public abstract ContentValues deconstruct(T t);

}
