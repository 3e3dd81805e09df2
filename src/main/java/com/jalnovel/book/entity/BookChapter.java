/*
 * Describes one chapter row of a book as kept locally, with server ids, volume grouping, a save
 * path and read and download flags, and lets it travel as a Parcel. The private Parcel constructor
 * reads the twelve fields in writeToParcel's order, and recycle returns an instance to reset
 * values for reuse.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地数据库中的用到的实体
 * 
 *
 */
public class BookChapter implements Parcelable {
	/**
	 * 本地book数据库
	 */
	public int id; 


	public int bookId; // 书库网络中bookId


	public int chapterNo; // 书章节号 1 正文 2 广告 3扩展

	
	public int chapterTypeId; // 自定义的分卷的唯一标识 10分卷一
	
	
	public String chapterTypeName;//分卷的名字  第一卷


	public int serverChapterId;// 书库网络中章节Id

	public String name;   //章节名字

	public String savePath; // 本地章节路径
	public int isDownload; // 章节是否下载成功

	public int chapterState;// 章节是否免费,1,vip,0,free

	public int isReader;// 章节是否已读

	public int isVolume = 0;// 自定义的是否是分卷的ID  如果isvolume 为0 说明不是分卷  如果大于0说明是分卷以及有多少张章节

	/**
	 * ISDOWNLOAD_* are the values used for isDownload, and CHAPTERSTATE_* are the values used for
	 * chapterState.
	 */
	public final static int ISDOWNLOAD_FALSE = 0;
	public final static int ISDOWNLOAD_TRUE = 1;
	
	public final static int CHAPTERSTATE_FREE = 0;
	public final static int CHAPTERSTATE_VIP = 1;

	public static final Parcelable.Creator<BookChapter> CREATOR = new Parcelable.Creator<BookChapter>() {
		@Override
		public BookChapter[] newArray(int size) {
			return new BookChapter[size];
		}

		@Override
		public BookChapter createFromParcel(Parcel source) {
			return new BookChapter(source);
		}
	};

	public BookChapter() {
	
	}
	private BookChapter(Parcel parcel){
		id=parcel.readInt();
		bookId=parcel.readInt();
		chapterNo=parcel.readInt();
		chapterTypeId=parcel.readInt();
		chapterTypeName=parcel.readString();
		serverChapterId=parcel.readInt();
		name=parcel.readString();
		savePath=parcel.readString();
		isDownload=parcel.readInt();
		chapterState=parcel.readInt();
		isReader=parcel.readInt();
		isVolume=parcel.readInt();
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor one for one, because a Parcel stores no
		// field names, and swapping two int writes would silently swap those values on read.
		dest.writeInt(id);
	    dest.writeInt(bookId);
	    dest.writeInt(chapterNo);
	    dest.writeInt(chapterTypeId);
	    dest.writeString(chapterTypeName);
	    dest.writeInt(serverChapterId);
	    dest.writeString(name);
	    dest.writeString(savePath);
	    dest.writeInt(isDownload);
	    dest.writeInt(chapterState);
	    dest.writeInt(isReader);
	    dest.writeInt(isVolume);
	}
	/**
	 * Resets every field for reuse. Ints go to 0 except chapterNo, which goes to 1, and strings
	 * become empty rather than null, so name or savePath read after recycle gives "".
	 */
	public void recycle() {

		this.id = 0;
	    this.bookId = 0;
	    this.chapterNo = 1;
	    this.chapterTypeId = 0;
	    this.chapterTypeName = "";
		this.serverChapterId = 0;
		this.name = "";
		this.savePath = "";
		this.isDownload = 0;
		this.chapterState = 0;
		this.isReader = 0;
	    this.isVolume = 0;

	}

}
