package com.caldanex.open.util;

import android.net.Uri;

/**
 * A record store that saves, updates and deletes one kind of record.
 */
public interface DBModel<T> {

	Uri save(T t);

	int update(T t);

	int delete(T t);
}
