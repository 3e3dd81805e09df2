/*
 * Describes one server chapter with its serial, price, word count, update time and local download
 * state, and parcels its twelve fields in declaration order. recycle restores reuse values.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地数据库中的用到的实体
 * 
 * 
 * 
 */
public class CaldanexBookChapter implements Parcelable {
	/**
	 * 本地book数据库
	 */
	public int id; // 本地章节路径的ID

	public int chapterId;// 书库网络中章节Id

	public int bookId; // 书库网络中bookId

	public int chapterSerial; // 章节号

	public String chapterName; // 章节名字

	public int status;

	public String updateTime; // 更新时间

	public int chapterPrice; // 该章节的价格

	public int wordCount;// 该章节的字数

	public String savePath; // 本地章节保存路径

	public int isDownload; // 是否下载成功

	public int isReader;// 章节是否已读

	/**
	 * These have the same values as the matching constants in BookChapter, and ISDOWNLOAD_* are
	 * the values used for isDownload.
	 */
	public final static int ISDOWNLOAD_FALSE = 0;
	public final static int ISDOWNLOAD_TRUE = 1;

	public final static int CHAPTERSTATE_FREE = 0;
	public final static int CHAPTERSTATE_VIP = 1;

	public static final Parcelable.Creator<CaldanexBookChapter> CREATOR = new Parcelable.Creator<CaldanexBookChapter>() {
		@Override
		public CaldanexBookChapter[] newArray(int size) {
			return new CaldanexBookChapter[size];
		}

		@Override
		public CaldanexBookChapter createFromParcel(Parcel source) {
			return new CaldanexBookChapter(source);
		}
	};

	public CaldanexBookChapter() {

	}

	/**
	 * Reads in exactly writeToParcel's order, which is the declaration order. Inserting a field on
	 * only one side shifts every later value.
	 */
	private CaldanexBookChapter(Parcel parcel) {
		id = parcel.readInt();
		chapterId = parcel.readInt();
		bookId = parcel.readInt();
		chapterSerial = parcel.readInt();
		chapterName = parcel.readString();
		status = parcel.readInt();
		updateTime = parcel.readString();
		chapterPrice = parcel.readInt();
		wordCount = parcel.readInt();
		savePath = parcel.readString();
		isDownload = parcel.readInt();
		isReader = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(chapterId);
		dest.writeInt(bookId);
		dest.writeInt(chapterSerial);
		dest.writeString(chapterName);
		dest.writeInt(status);
		dest.writeString(updateTime);
		dest.writeInt(chapterPrice);
		dest.writeInt(wordCount);
		dest.writeString(savePath);
		dest.writeInt(isDownload);
		dest.writeInt(isReader);
	}

	/**
	 * Resets the instance for reuse. Strings are set to empty rather than null, and every int goes
	 * to 0 except chapterId, which becomes 1.
	 */
	public void recycle() {
		this.id = 0;
		this.chapterId = 1;
		this.bookId = 0;
		this.chapterSerial = 0;
		this.chapterName = "";
		this.status = 0;
		this.updateTime = "";
		this.chapterPrice = 0;
		this.wordCount = 0;
		this.savePath = "";
		this.isDownload = 0;
		this.isReader = 0;

	}

}
