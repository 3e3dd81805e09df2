/*
 * Carries a book's catalogue details together with the reader's progress and its shelf and
 * download flags, and parcels twenty-five fields in declaration order. The private Parcel
 * constructor reads them back in that same order. downloadInfo is never written, so a Bookinfo
 * rebuilt from a Parcel has downloadInfo null.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Bookinfo implements Parcelable {

	public int id;

	public int serverId;

	/**
	 * 1:免费，蓝字 连载
	 */
	public int buyState;

	/**
	 * 该字段未采用，开始考虑用来标识是否被下载过 1:不显示删除，显示下载，2，显示删除，不显示下载 5
	 */
	public int isdownalod = 0;

	// 是否在书架
	public int isbookshelf = 0;

	//总章节数
	public int sumChapter;

	/**
	 * 当前已经读到的章节id
	 */
	public int chapterNo = 1;

	/**
	 * 当前已经读到的章节id中的段落号
	 */
	public int readerChapterBuffBegin;
	public int readerChapterBuffEnd;

	/**
	 * 已下载成功的本地章节数
	 */
	public int downloadChapter;
	public String name;
	public String author;
	public String bookSavePathName;
	public String readerTime;
	public int state;// 状态，状态省略意义不大，直接就放连载,或者完结
	public String image_url;
	public String type;
	public int word_count;
	public String intro;
	public int price;
	public String lastpost;
	public int postnum;
	/** 点击量 */
	public int click;
	/** 书的来源 扫描本地 和网络书库 */
	public int source;
	/** 判断该书是否已经下载过了 */
	public int isdownload;
	/**
	 * This field is not part of the Parcel data, so on a parceled copy it must be set again if it
	 * is needed.
	 */
	public DownloadInfo downloadInfo = null;

	public Bookinfo() {
	
	}
	private Bookinfo(Parcel parcel) {
		id=parcel.readInt();
		serverId=parcel.readInt();
		buyState=parcel.readInt();
		isdownalod=parcel.readInt();
		isbookshelf=parcel.readInt();
		sumChapter=parcel.readInt();
		chapterNo=parcel.readInt();
		readerChapterBuffBegin=parcel.readInt();
		readerChapterBuffEnd=parcel.readInt();
		downloadChapter=parcel.readInt();
		name=parcel.readString();
		author=parcel.readString();
		bookSavePathName=parcel.readString();
		readerTime=parcel.readString();
		state=parcel.readInt();
		image_url=parcel.readString();
		type=parcel.readString();
		word_count=parcel.readInt();
		intro=parcel.readString();
		price=parcel.readInt();
		lastpost=parcel.readString();
		postnum=parcel.readInt();
		click=parcel.readInt();
		source=parcel.readInt();
		isdownload=parcel.readInt();
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Both isdownalod, written fourth, and isdownload, written last, are parceled at separate
		// positions, so each round-trips on its own.
		dest.writeInt(id);
		dest.writeInt(serverId);
		dest.writeInt(buyState);
		dest.writeInt(isdownalod);
		dest.writeInt(isbookshelf);
		dest.writeInt(sumChapter);
		dest.writeInt(chapterNo);
		dest.writeInt(readerChapterBuffBegin);
		dest.writeInt(readerChapterBuffEnd);
		dest.writeInt(downloadChapter);
		dest.writeString(name);
		dest.writeString(author);
		dest.writeString(bookSavePathName);
		dest.writeString(readerTime);
		dest.writeInt(state);
		dest.writeString(image_url);
		dest.writeString(type);
		dest.writeInt(word_count);
		dest.writeString(intro);
		dest.writeInt(price);
		dest.writeString(lastpost);
		dest.writeInt(postnum);
		dest.writeInt(click);
		dest.writeInt(source);
		dest.writeInt(isdownload);
	

	}

	public final static Parcelable.Creator<Bookinfo> CREATOR = new Parcelable.Creator<Bookinfo>() {
		public Bookinfo createFromParcel(Parcel source) {
			return new Bookinfo(source);
		}

		public Bookinfo[] newArray(int size) {
			return new Bookinfo[size];
		}
	};

}
