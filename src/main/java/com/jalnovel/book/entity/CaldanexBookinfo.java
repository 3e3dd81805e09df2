/*
 * Describes one book with its reading and download progress, and flattens it into an Android
 * Parcel. writeToParcel emits ints and strings in a fixed order that differs from the field
 * declarations. The private Parcel constructor, called through CREATOR, reads them back in that
 * same order. downloadInfo is never written, so a copy rebuilt from a parcel always has it null.
 * links and tags are nested values and need a class loader to be read back.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CaldanexBookinfo implements Parcelable {
	
	public String name;
	public String chapter;
	public String pub;
	public String pubtime;
	public String lastpost;
	public String author;
	public int source;
	public int chapterid;
	public String intro;
	public int price;
	public int state;
	public String bookSavePathName;//书籍缓存的路径名
	public String readerTime;//阅读时间
	public String image_url;
	public String type;
	public int word_count;
	public int postnum;
	public int online;
	public int clickNum;
	public int id;
	public int bookId;
	public int buyState;
	public CaldanexBookLink[] links;
	public ArrayList<String> tags;
	public int isdownalod = 0;
	public int isbookshelf =0;
	/**
	 * This default and those on the next four fields apply only to objects built with the
	 * no-argument constructor. The Parcel constructor overwrites them.
	 */
	public int sumChapter = 1;//书籍的总章节数量
	public int chapterNum = 1;//书籍阅读的章节数量
	public int readerChapterBuffBegin = 0;//书籍阅读buff开始的页数
	public int readerChapterBuffEnd = 0;//书籍阅读buff结束的页数
	public int downloadChapter = 1;//书籍下载的章节数
	/**
	 * Not included in the parcel, so its value is lost in a round trip.
	 */
	public DownloadInfo downloadInfo = null;

	
	
	public CaldanexBookinfo(){
		
		
	}
	private CaldanexBookinfo(Parcel in) {
		
		// Each read here mirrors a write in writeToParcel at the same position. Adding a field
		// means inserting it at the same spot on both sides.
		id = in.readInt();
		bookId = in.readInt();
		buyState =  in.readInt();
		isdownalod = in.readInt();
		isbookshelf = in.readInt();
		 sumChapter = in.readInt();
		chapterNum = in.readInt();
		readerChapterBuffBegin = in.readInt();
		readerChapterBuffEnd = in.readInt();
		downloadChapter = in.readInt();
		name = in.readString();
		author = in.readString();
		bookSavePathName = in.readString();
		readerTime = in.readString();
		state = in.readInt();
		image_url = in.readString();
		type = in.readString();
		word_count = in.readInt();
		intro = in.readString();
		price = in.readInt();
		lastpost = in.readString();
		postnum = in.readInt();
		clickNum = in.readInt();
		online = in.readInt();
		Parcelable[] p = in.readParcelableArray(getClass().getClassLoader());
		// A null links array is written as a null marker and read back as null, which becomes an
		// empty array here. So a copy rebuilt from a parcel never has links null.
		int len=p==null?0:p.length;
		links = new CaldanexBookLink[len];
		for(int i=0;i<len;i++)
			links[i] = (CaldanexBookLink)p[i];
		// Unlike links, a null tags list stays null after the round trip.
		tags = in.readArrayList(getClass().getClassLoader());
		pub = in.readString();
		pubtime = in.readString();
		chapterid = in.readInt();
		chapter = in.readString();
		source = in.readInt();
	}
	
	public static final Parcelable.Creator<CaldanexBookinfo> CREATOR = new Parcelable.Creator<CaldanexBookinfo>() {  
        public CaldanexBookinfo createFromParcel(Parcel in) {  
            return new CaldanexBookinfo(in);  
        }  
        @Override  
        public CaldanexBookinfo[] newArray(int size) {  
            return new CaldanexBookinfo[size];  
        }  
    }; 
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(bookId);
		out.writeInt(buyState);
		out.writeInt(isdownalod);
		out.writeInt(isbookshelf);
		out.writeInt(sumChapter);
		out.writeInt(chapterNum);
		out.writeInt(readerChapterBuffBegin);
		out.writeInt(readerChapterBuffEnd);
		out.writeInt(downloadChapter);
		out.writeString(name);
		out.writeString(author);
		out.writeString(bookSavePathName);
		out.writeString(readerTime);
		out.writeInt(state);
		out.writeString(image_url);
		out.writeString(type);
		out.writeInt(word_count);
		out.writeString(intro);
		out.writeInt(price);
		out.writeString(lastpost);
		out.writeInt(postnum);
		out.writeInt(clickNum);
		out.writeInt(online);
		out.writeParcelableArray(links, flags);
		out.writeList(tags);
		out.writeString(pub);
		out.writeString(pubtime);
		out.writeInt(chapterid);
		out.writeString(chapter);
		out.writeInt(source);
	}

}
