/*
 * Downloads an XML ad configuration over HTTP and turns it into an AdData with optional own and
 * Google ad sections. A pull parser walks the events in order: a "data" start tag creates the
 * AdData, later start tags fill it or the nested OwnAd and GoogleAd objects, and the "data" end
 * tag attaches whichever nested ads were created. Parser and I/O errors are printed, and the
 * AdData built so far is returned, which may be null.
 */
package com.jalnovel.book.entity.impl;

import android.util.Xml;

import com.jalnovel.book.entity.AdData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @description:广告配置信息
 * 
 */
public class AdDataBuilder {

	public AdData build(String xmluri){
		AdData adData = null;
		AdData.OwnAd ownAd = null;
		AdData.GoogleAd googleAd = null;
		XmlPullParser xmlParser = Xml.newPullParser();  
		
		try {
			URL url = new URL(xmluri);  
			HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();  
			InputStream inputSteam = httpconn.getInputStream();
			xmlParser.setInput(inputSteam, "utf-8");
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					// Boolean.parseBoolean gives true only for "true" in any case, so a missing
					// display attribute means false. The break skips the checks below for this
					// tag.
					if(tag.equalsIgnoreCase("data")){
						adData = new AdData();
						String display = xmlParser.getAttributeValue(null, "display");
						adData.setDisplay(Boolean.parseBoolean(display));
						break;
					}
					// Tags before "data" are ignored. A non-numeric number value throws
					// NumberFormatException, which the catches below do not handle, so it reaches
					// the caller.
					if(adData!=null){
						if(tag.equalsIgnoreCase("chapterNum")){
							adData.setChapterNum(Integer.parseInt(xmlParser.nextText()));
						}else if(tag.equalsIgnoreCase("pageNum")){
							adData.setPageNum(Integer.parseInt(xmlParser.nextText()));
						}
						// Child tags count only after their section's opening tag, and a second
						// "own" tag replaces the earlier OwnAd.
						if(tag.equalsIgnoreCase("own")){
							ownAd = adData.new OwnAd();
						}else if(ownAd!=null){
							if(tag.equalsIgnoreCase("url")){
								ownAd.setUrl(xmlParser.nextText());
							}else if(tag.equalsIgnoreCase("destUrl")){
								ownAd.setDestUrl(xmlParser.nextText());
							}else if(tag.equalsIgnoreCase("ownRatio")){
								ownAd.setRatio(Float.parseFloat(xmlParser.nextText()));
							}
						}
						if(tag.equalsIgnoreCase("google")){
							googleAd = adData.new GoogleAd();
						}else if(googleAd!=null){
							if(tag.equalsIgnoreCase("googleId")){
								googleAd.setPublisherId(xmlParser.nextText());
							}else if(tag.equalsIgnoreCase("googleRatio")){
								googleAd.setRatio(Float.parseFloat(xmlParser.nextText()));
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String endTag = xmlParser.getName();
					// Nested ads are attached only here, so a document that ends before the
					// closing data tag returns an AdData without them.
					if(endTag.equalsIgnoreCase("data") && adData!=null){
						if(ownAd!=null){
							adData.setOwnAd(ownAd);
						}
						if(googleAd!=null){
							adData.setGoogleAd(googleAd);
						}
					}
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return adData;
	}
	
}
