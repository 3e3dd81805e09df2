/*
 * Converts book JSON objects into book-info objects, and arrays of them into lists. The
 * single-object build reads scalar fields with opt accessors, so missing keys become 0 or empty
 * strings instead of throwing. It gathers the tags array into a string list. It also flattens the
 * per-format download arrays under the links object into one link array through addLinkToList. The
 * array build passes each element that is a JSON object to the single-object build and skips any
 * other entry.
 */
package com.jalnovel.book.entity.impl;

import com.jalnovel.book.entity.CaldanexBookLink;
import com.jalnovel.book.entity.CaldanexBookinfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaldanexBookInfoBuilder extends JSONBuilder<CaldanexBookinfo>{
    public static String BUYSTATE = "buyState";
    public static String SUMCHAPTER = "sumChapter";
    public static String READERCHAPTERID="readerChapterId";
    public static String READERCHAPTERBUFFBEGIN="readerChapterBuffBegin";
    public static String READERCHAPTERBUFFEND="readerChapterBuffEnd";
    public static String DOWNLOADCHAPTER = "downloadChapter";
    public static String BOOKSAVEPATHNAME="bookSavePathName";
    public static String IMGNAME="imgName";
    public static String READERTIME="readerTime";
	public static final String BOOK = "book";
	public static String ID = "id";
	public static String NAME = "name";
	public static String AUTHOR = "author";
	public String STATE  =  "state";
	/**
	 * Prefix placed in front of the thumb value to form the stored image address.
	 */
	public final String IMAGE_HTTP = "http://a.cdn123.net/img/l/";
	public String IMAGE_URL =  "thumb";
	public String TYPE  =  "type";
	public String WORD_COUNT  =  "word_count";
	public String INTRO  =  "intro";
	public String PRICE  =  "price";
	public String LASTPOST  =  "updatetime";
	public String POSTNUM  =  "postnum";
	public String CLICK  =  "click";
	public String ONLINE  =  "online";
	public String LINKS  =  "links";
                         
	public String TAG  =  "tags";
	public String PUB  =  "pub";
	public String PUBTIME  =  "pubtime";
	

	@Override
	public CaldanexBookinfo build(JSONObject jsonObject) throws JSONException {
		// A null object gives null rather than an empty book.
		if(jsonObject == null){
		    return null;
		}else{
		    CaldanexBookinfo book  =  new CaldanexBookinfo();
			// optInt returns 0 for a missing or non-numeric value, and optString returns an empty
			// string for a missing key.
			book.bookId  =  jsonObject.optInt(ID);
			book.buyState  =  jsonObject.optInt(BUYSTATE);
			book.sumChapter = jsonObject.optInt(SUMCHAPTER);			
			book.name  =  jsonObject.optString(NAME);
			book.author  =  jsonObject.optString(AUTHOR);
			book.state  =  jsonObject.optInt(STATE);
			// For example, a thumb of "a.jpg" gives the prefix followed by "a.jpg", and a missing
			// thumb gives the prefix alone.
			book.image_url  =  IMAGE_HTTP+ jsonObject.optString(IMAGE_URL);
			book.type  =  jsonObject.optString(TYPE);
			book.word_count  =  jsonObject.optInt(WORD_COUNT);
			book.intro  =  jsonObject.optString(INTRO);
			book.price  =  jsonObject.optInt(PRICE);
			book.postnum  =  jsonObject.optInt(POSTNUM);
			book.clickNum = jsonObject.optInt(CLICK);
			book.lastpost = jsonObject.optString(LASTPOST);
			book.online = jsonObject.optInt(ONLINE);
			book.pub = jsonObject.optString(PUB);
			book.pubtime = jsonObject.optString(PUBTIME);

            // These two fields use literal keys rather than the constants above.
            book.chapterid = jsonObject.optInt("chapterid");
            book.chapter = jsonObject.optString("chapter");

			JSONArray tagsArray = jsonObject.optJSONArray(TAG);
			// If there is no tags array, book.tags is not assigned and keeps whatever the new
			// object holds.
			if(tagsArray != null){
			    book.tags = new ArrayList<String>();
			    int len = tagsArray.length();
			    for(int i=0 ;i<len ; i++){
			        book.tags.add(tagsArray.optString(i));
			    }
			}
			
			// Link arrays are appended in the fixed order mobi, zip, rar, umb, txt, and absent
			// formats are skipped. For example, two zip entries and one txt entry give a
			// three-element array with the zip links first.
			JSONObject links = jsonObject.optJSONObject(LINKS);
			if(links != null){
			     ArrayList<CaldanexBookLink> linkList = new ArrayList<CaldanexBookLink>();
			     JSONArray linkArray  = links.optJSONArray("mobi");
			     if(linkArray != null){
			         addLinkToList(linkArray, linkList);
			     }
			     linkArray  = links.optJSONArray("zip");
			     if(linkArray != null){
                     addLinkToList(linkArray, linkList);
			     }
			     linkArray  = links.optJSONArray("rar");
			     if(linkArray != null){
			    	 addLinkToList(linkArray, linkList);
			     }
			     linkArray  = links.optJSONArray("umb");
			     if(linkArray != null){
			    	 addLinkToList(linkArray, linkList);
			     }
			     linkArray  = links.optJSONArray("txt");
			     if(linkArray != null){
			        addLinkToList(linkArray, linkList);
			     }
			     // The list is copied into an array of exactly its size, so a links object with
			     // none of the five keys gives an empty array, not null.
			     book.links = new CaldanexBookLink[linkList.size()];
			     int len = linkList.size();
			     for(int i=0 ; i<len ; i++){
			         book.links[i] = linkList.get(i);
			     }
			}
			
			return book;
		}
	}

	@Override
	public ArrayList<CaldanexBookinfo> build(JSONArray jsonArray) throws JSONException {
	    ArrayList<CaldanexBookinfo> books =  new ArrayList<CaldanexBookinfo>();
	    // jsonArray must be non-null, because length() is called on it directly.
	    int length = jsonArray.length();
		for (int i=0;i<length; i++){
			JSONObject jsonObject  =  jsonArray.optJSONObject(i);
			// Elements that are not objects are dropped, so the list can be shorter than the
			// input.
			if(jsonObject  !=  null){
				books.add(build(jsonObject));
			}
		}
		return books;
	}

    /**
     * Appends one link per array element, in order, to the caller's list and reads format, pwd,
     * size and url as strings. Every element is expected to be a JSON object.
     */
    public void addLinkToList(JSONArray linkArray, ArrayList<CaldanexBookLink> linkList){
        int len = linkArray.length();
         for(int i=0 ; i<len ; i++){
             JSONObject link = linkArray.optJSONObject(i);
             CaldanexBookLink bookLink = new CaldanexBookLink();
             bookLink.format = link.optString("format");
             bookLink.pwd = link.optString("pwd");
             bookLink.size = link.optString("size");
             bookLink.url = link.optString("url");
             linkList.add(bookLink);
         }
    }
	
}
