package com.jalnovel.book.db;

import com.jalnovel.book.entity.BookChapterType;
import com.jalnovel.book.entity.BookMark;
import com.jalnovel.book.entity.CaldanexBookChapter;
import com.jalnovel.book.entity.CaldanexBookinfo;

import java.util.ArrayList;

/**
 * Local store for books, chapters, bookmarks and chapter types. Most bookId parameters carry the
 * book's server id, as noted on queryBookNotDownloadSerberChapterIds. queryBookinfoById and
 * queryBookChapterById take the local row id instead.
 */
public interface CaldanexDatabase {
	/**获取 正在阅读的ShupengBookinfo*/
	public CaldanexBookinfo queryBookinfoNewReader();
	/**根据ＩＤ获取ShupengBookinfo*/
	public CaldanexBookinfo queryBookinfoById(int id);
	/** 获取所有的ShupengBookinfo  */
	public ArrayList<CaldanexBookinfo> queryBookinfo();
	/** 根据where条件 获取所有的ShupengBookinfo  */
	public ArrayList<CaldanexBookinfo> queryBookinfo(String where);
	/** 根据 where条件排序  */
	public ArrayList<CaldanexBookinfo> queryBookinfo(String where,String orderBy);


	/** 添加一组shupengBookinfo 存入数据库  */
	public void addBookinfo(ArrayList<CaldanexBookinfo> sbInfos);
	/** 添加一本shupengBookinfo 存入数据库  */
	public void addBookinfo(CaldanexBookinfo bookinfo);
	/** 根据书籍ServerId 获取ShupengBookinfo  */
	public CaldanexBookinfo queryBookinfoByServerId(int serverId);
	/**根据ServerId 更新书籍 是否被下载  */
	public void updateBookinfoIsdownalodByServerId(int isdownload,int serverId);
	/**根据ServerId 更新书籍 购买状态  */
	public void updateBookinfoBuyStateByServerId(int BuyState,int serverId);
	/**根据ServerId 更新书籍 章节总数  */
	public void updateBookinfoSumChapterByServerId(int SumChapter,int serverId);
	 /** 更新书籍 阅读进度  */
	public void updateReaderChapterProgress(CaldanexBookinfo bookinfo);
	/**更新 caldanexBookinfo 是否加入书架状态  */
	public void updateBookinfoIsbookshelfByServerId(int isBookshelf,int serverId);
	
	/**
	 * 根据ServerId　查询　还未下载的章节ID
	 * @param bookId serverId
	 * @return 未下载的章节ID
	 */
	public int[] queryBookNotDownloadSerberChapterIds(int bookId);
	
	/**获取最后阅读的章节*/
	public CaldanexBookChapter queryBookChapterLastReader(int bookId);
	/**获取本书的最后一章*/
	public CaldanexBookChapter queryBookChapterLast(int bookId);
	
	/**根据ID查询书籍章节信息*/
	public CaldanexBookChapter queryBookChapterById(int id);
	/**根据书籍serverId 和章节 chapterNo查询章节信息*/
	public CaldanexBookChapter queryBookChapterByChapterNo(int bookId,int chapterNo);
	/**查询一本书所有章节*/
	public ArrayList<CaldanexBookChapter> queryBookChapter(int bookId);
	/**根据前缀查询章节*/
	public ArrayList<CaldanexBookChapter> queryBookChapter(int bookId,int prefix);
	/**添加章节信息*/
	public void addBookChapter(ArrayList<CaldanexBookChapter> items);
	/**
	 * 更新　１点下载　使用
	 * 更新属性有　是否购买　是否下载　预览标志
	 * CHAPTERSTATE
     CHAPTERISBUY
     CHAPTERISDOWNLOAD
	 * */
	public void updateChapterDownload(CaldanexBookChapter sbc);
	/**
	 * 更新 自动下载
	 * 更新属性有　是否购买　购买价格
	 * CHAPTERPRICE
     CHAPTERISBUY
	 * */
	public void updateChapterRead(CaldanexBookChapter sbc);
	
	/**
	 * 删除一本书 及其相关所有数据
	 * */
	public void deleteBookinfo(int bookId);
	
	/**
	 * Stores one bookmark. Marks are listed per book and looked up or deleted by their own mark
	 * id.
	 */
	public void addBookMark(BookMark bookmark);
	
	/**
	 * Returns every bookmark saved for the given book.
	 */
	public ArrayList<BookMark> queryBookMarks(int bookId);
	
	/**
	 * Looks up one bookmark by its mark id, not by book.
	 */
	public BookMark queryBookMark(int markId);
	
	public void deleteBookMark(int markId);
	
	/**
	 * Returns only the books whose isbookshelf column equals the given value.
	 */
	public ArrayList<CaldanexBookinfo> queryBookinfoByIsBookShelf(int isbookshelf);
	
	/**
	 * Stores a whole list of chapter types in one call.
	 */
	public void addBookChapterTypes(ArrayList<BookChapterType> data);
	
	/**关闭数据库*/
	public void close();
}
