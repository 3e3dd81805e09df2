/*
 * Caches one response string per URL in the app's cache directory, as an XML file holding a maxAge
 * element and a content element. setCache replaces any old file and then updates its time through
 * Util. getCacheResponse returns the content only while the current time minus that file time is
 * below the stored maxAge, in milliseconds. For example, with maxAge 60000, a read 30000 ms after
 * the write hits, while a read 60000 ms after misses. On a miss or an expired entry it returns an
 * empty string.
 */
package com.caldanex.open.model;

import android.content.Context;
import android.util.Xml;

import com.caldanex.open.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class Cache {
	
	private Context mContext;
	private String mUrl;
	
	private File mCacheDir;
	private String mCacheFile;
	
	public Cache(Context context,String url){
		mContext = context;
		mUrl = url;
		
		mCacheDir = mContext.getCacheDir();
		// The name comes from the URL's hashCode, which can be negative; a hash of -12345 gives
		// "-12345.xml".
		mCacheFile = mUrl.hashCode() + ".xml";
	}
	
	/**
	 * 读取缓存内容
	 * @throws CaldanexException 
	 */
	public String getCacheResponse() throws CaldanexException { 
		// A miss, an expired entry and a cached empty body all return "", so callers cannot tell
		// them apart.
		String reponse = "";
		if(isCacheValid()){  
			reponse = getCacheContent();
	    }
		return reponse; 
	}
	
	/**
	 * 写入缓存文件
	 * @param response
	 * @param maxAge
	 * @throws CaldanexException 
	 */
	public void setCache(String response,long maxAge) throws CaldanexException{
		File file = new File(mCacheDir.getAbsoluteFile(),mCacheFile);
		if(file.exists()){
			file.delete();
		}
		createCacheXml(response,maxAge);
		// Runs after the XML is written, so the entry's age counts from this write; isCacheValid
		// compares the file time with System.currentTimeMillis, so it must be in milliseconds.
		Util.updateFileTime(mCacheDir.getAbsolutePath(),mCacheFile);
	}
	
	/**
	 * 判断缓存还有效否
	 * @return boolean 
	 * @throws CaldanexException 
	 */
	private boolean isCacheValid() throws CaldanexException {
		boolean bValid = false;
		
		// Presence is found by scanning the directory's file names for an exact match; the loop
		// stops at the first match.
		for(String cacheFile : mCacheDir.list()) {
		    if(cacheFile.equals(mCacheFile)){
		    	// 取得缓存文件最后修改时间
		    	long lastModify = Util.getFileTime(mCacheDir.getAbsolutePath(),mCacheFile);
		    	// 获取缓存文件最大有效期
		    	long maxAge = getCacheMaxAge();
		    	long currentTime = System.currentTimeMillis();
		    	// Strict less-than: an entry whose age equals maxAge already counts as expired.
		    	if((currentTime -lastModify) < maxAge){
		    		bValid = true;
		    	}
		    	break;
		    }
		}
        
	    return bValid;
	}
	
	/**
	 * 生成缓存xml文件
	 * @param response
	 * @param maxAge
	 * @throws CaldanexException 
	 */
	private void createCacheXml(String response,long maxAge) throws CaldanexException{
		File file = new File(mCacheDir.getAbsolutePath(),mCacheFile);

		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);

			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter writer = new BufferedWriter(osw);

			XmlSerializer serializer = Xml.newSerializer(); 
			serializer.setOutput(writer);

			// Passing true writes standalone="yes" in the XML declaration.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "resources");

			serializer.startTag("", "maxAge");
			serializer.text(String.valueOf(maxAge));
			serializer.endTag("", "maxAge");
			
			serializer.startTag("", "content");
			// XmlSerializer.text escapes markup characters such as < and &, so the body comes back
			// through nextText as the same text.
			serializer.text(response);
			serializer.endTag("", "content");

			serializer.endTag("", "resources");
			serializer.endDocument();
			writer.flush();
			writer.close();
		} catch (Exception e) {
			throw new CaldanexException("Create Cache Xml File failed!", e);
		}
	}
	
	/**
	 * 读取缓存内容
	 * @return String
	 * @throws CaldanexException 
	 */
	private String getCacheContent() throws CaldanexException{
		String content = "";
		
		XmlPullParser parser = Xml.newPullParser(); 
		
		File file = new File(mCacheDir.getAbsolutePath(),mCacheFile);
		
	    try {
	    	FileInputStream fis = new FileInputStream(file);
	        parser.setInput(fis, "UTF-8");
	     
	        int eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	// The first start tag named content, matched without regard to case, supplies the
	        	// text; if none exists, content stays "".
	        	if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("content")) {
	                content = parser.nextText();
	                break;
			    }
	            eventType = parser.next();
	        }
	        fis.close();
	     
	    } catch (Exception e) {
			throw new CaldanexException("Get cache content failed!", e);
	    } 
	     
	    return content;
	}
	
	/**
	 * 读取缓存的最大有效期
	 * @return long型最大有效时间ms
	 * @throws CaldanexException 
	 */
	private long getCacheMaxAge() throws CaldanexException{
		String maxAge = "";
		
		XmlPullParser parser = Xml.newPullParser(); 
		
		File file = new File(mCacheDir.getAbsolutePath(),mCacheFile);
		
	    try {
	    	FileInputStream fis = new FileInputStream(file);
	        parser.setInput(fis, "UTF-8");
	     
	        int eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	// Same scan as getCacheContent, but it stops at the first maxAge tag.
	        	if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("maxAge")) {
	                maxAge = parser.nextText();
	                break;
			    }
	            eventType = parser.next();
	        }
	        fis.close();
	    } catch (Exception e) {
			throw new CaldanexException("Get cache max-age failed!", e);
	    } 
	     
	    // If no maxAge element is found, the string stays empty and parseLong throws
	    // NumberFormatException, which is not wrapped in CaldanexException.
	    return Long.parseLong(maxAge);
	}
	
}
