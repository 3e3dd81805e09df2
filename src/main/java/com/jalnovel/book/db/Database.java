/*
 * Declares the storage operations for books, chapter types, chapters and bookmarks. Each one takes
 * or returns the entity objects that the DatabaseBuilder subclasses convert to and from rows.
 * Callers work through an implementation of this interface, and close is declared for ending that
 * use.
 */
package com.jalnovel.book.db;

import com.jalnovel.book.entity.BookChapter;
import com.jalnovel.book.entity.BookChapterType;
import com.jalnovel.book.entity.BookMark;
import com.jalnovel.book.entity.Bookinfo;

import java.util.ArrayList;

public interface Database {

	/**
	 * The operation of the book in the database
	 *
	 */
	void addBookinfo(Bookinfo bookinfo);

	void deleteBookinfo(int bookId);

	Bookinfo queryBookinfoById(int id);

	Bookinfo queryBookinfoNewReader();

	/**
	 * Both overloads take the filter as a string; the second also takes an ordering string.
	 */
	ArrayList<Bookinfo> queryBookinfo(String whereCause);

	ArrayList<Bookinfo> queryBookinfo(String whereCause,String orderBy);

	/**
	 * Overload of addBookinfo that takes a whole list instead of one book.
	 */
	void addBookinfo(ArrayList<Bookinfo> listest);

	void updateBookinfoIsbookshelfByServerId(int isbookshelf, int serverId);

	void updateBookinfoIsdownalodByServerId(int isdownbook, int serverId);

	void updateBookinfoBuyStateByServerId(int buyState, int serverId);

	/**
	 * Takes serverId first and source second. This is the reverse of the other update methods,
	 * which take the new value first.
	 */
	void updateBookinfoSourceByServerld(int serverId, int source);

	void updateBookinfoSumChapterByServerId(int sumChapter, int serverId);

	Bookinfo queryBookinfoByServerId(int serverId);

	ArrayList<Bookinfo> queryBookinfoByIsBookShelf(int isBookshelf);

	/**
	 * The operation of the bookChapter in the database
	 */
	void addBookChapterTypes(ArrayList<BookChapterType> list);

	ArrayList<BookChapterType>queryBookChapterType(int serverBookId);

	void addBookChapter(ArrayList<BookChapter> listChapters);

	ArrayList<BookChapter> queryBookChapter(int serverBookId, int chapterTypeId);

	BookChapter queryBookChapterById(int id);

	ArrayList<BookChapter> queryBookChapter(int serverBookId);

	BookChapter queryBookChapterLast(int serverBookId);

	BookChapter queryBookChapterLastReader(int serverBookId);

	BookChapter queryBookChapterByChapterNo(int chapterNo, int serverBookId);

	int[] queryBookSerberChapterIds(int serverBookId);

	int[] queryBookNotDownloadSerberChapterIds(int serverBookId);

	void updateChapterDownload(BookChapter bookChapter);

	void updateChapterRead(BookChapter bookChapter);
	
	/**
	 * The operation of the bookmark in the database
	 */

	void addBookMark(BookMark bookMark);

	void deleteBookMark(int id);

	ArrayList<BookMark> queryBookMarks(int serverBookId);

	BookMark queryBookMark(int id);

	
	/**
	 * The operation command
	 */
	
	ArrayList<Bookinfo> queryBookinfo();

	void deleteBookinfoChapter(int serverBookId);

	void updateReaderChapterProgress(Bookinfo bookinfo);

	void close();

}
