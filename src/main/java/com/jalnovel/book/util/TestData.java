/*
 * Supplies a fixed comment JSON for one book and turns BookMark objects into the name and chapter
 * maps that a list display reads.
 */
package com.jalnovel.book.util;

import com.jalnovel.book.entity.BookMark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TestData {

	/**
	 * Only bookId 1001 returns data; any other id returns "". pageNo and pageSize do not affect
	 * the result, and the JSON uses single quotes.
	 */
	public static String getBookComments(int bookId, int pageNo, int pageSize){
		String jsonArray = "";
		if(bookId == 1001){
			String tag_begin = "{'comments':[";
			String body = 	"{'id':10011001,'userName':'king','text':'本书写的很精彩, 扣人心弦, 让人身临其中, 太妙了。加油！！！','date':'2012-08-07'},"+
					"{'id':10011002,'userName':'winter','text':'本书写的很精彩, 扣人心弦, 让人身临其中, 太妙了。加油！！！本书写的很精彩, 扣人心弦, 让人身临其中, 太妙了。加油！！！','date':'2012-08-08'},"+
					"{'id':10011003,'userName':'lily','text':'板凳,板凳,板凳,板凳,板凳,板凳,板凳,板凳,板凳,板凳,板凳,板凳,板凳,板凳,板凳,板凳','date':'2012-08-09'},"+
					"{'id':10011004,'userName':'yu','text':'支持,支持,支持,支持,支持,支持,支持,支持,支持,支持,支持,支持,支持,支持,支持,支持"+
					"支持,支持,支持,支持,支持,支持','date':'2012-08-10'}";
			String tag_end = "]}";
			jsonArray = tag_begin+body+tag_end;
		}
		return jsonArray;		
	}
	
	/**
	 * 书签显示构造list
	 */
	public static List<HashMap<String,Object>> bookMarkBuild(ArrayList<BookMark> bookMarks){
		// Builds one map per bookmark, in list order, each with only the keys bookMarkName and
		// chapterName; an empty list gives an empty result.
		List<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();			
		int length = bookMarks.size();
			for(int i=0;i<length;i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				BookMark bookMark = bookMarks.get(i);
				map.put("bookMarkName", bookMark.bookMarkName);
				map.put("chapterName", bookMark.chapterName);
				maps.add(map);
		}
		return maps;
	}
	
	/**
	 * 书签显示构造map
	 */
	public static HashMap<String,Object> bookMarkBuild(BookMark bookMark){
		// Same two keys as the list version, for a single bookmark.
		HashMap<String, Object> map = new HashMap<String, Object>();			
		map.put("bookMarkName", bookMark.bookMarkName);
		map.put("chapterName", bookMark.chapterName);
		return map;
	}
}
