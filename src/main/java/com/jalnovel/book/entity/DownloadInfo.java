/*
 * Tracks one book download, with its state, byte counts, the book and a progress widget, and
 * parcels the per-instance values. The static network, isWifi and dirPath flags are shared by all
 * instances and are never parceled, and notify is not parceled either.
 */
package com.jalnovel.book.entity;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalnovel.book.widget.CircleProgress;

/**
 * Book download info
 */
public class DownloadInfo implements Parcelable {
	// 下载等待的状态
	public final static int STATE_WAIT = 0;
	// 下载开始的状态
	public final static int STATE_START = 1;
	// 下载暂停的状态
	public final static int STATE_PUSH = 2;
	// 下载完成的状态 该项要防止downloadState 初始化不为0;
	public final static int STATE_FINISH = 3;
	// 是否改变网络
	public static boolean network = false;
	public static boolean isWifi = false;

	/**
	 * Defaults to 3, which is STATE_FINISH, so a new instance counts as finished until its state
	 * is set.
	 */
	public int downloadState = 3;
	public CircleProgress pb;
	public int id;// own database info id bookinfo id
	public int sumProgress;// total bytes
	public int progress;// download bytes
	public int percent = 0;

	public Bookinfo book;
	public static String dirPath;
	public Notification notify;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(downloadState);
		dest.writeInt(sumProgress);
		dest.writeInt(progress);
		dest.writeInt(percent);
		dest.writeParcelable(book, 1);
		dest.writeParcelable((Parcelable) pb, 1);
	}

	public DownloadInfo() {
	}

	private DownloadInfo(Parcel parcel) {
		id = parcel.readInt();
		downloadState = parcel.readInt();
		sumProgress = parcel.readInt();
		progress = parcel.readInt();
		percent = parcel.readInt();
		book = (Bookinfo) parcel.readParcelable(Bookinfo.class.getClassLoader());
		pb = (CircleProgress) parcel.readParcelable(CircleProgress.class.getClassLoader());

	}

	public final static Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
		public DownloadInfo createFromParcel(Parcel source) {
			return new DownloadInfo(source);
		}

		public DownloadInfo[] newArray(int size) {
			return new DownloadInfo[size];
		}
	};

	/**
	 * Computes in float and truncates, so 512 of 2048 bytes gives 0.25 * 100 = 25. It does not
	 * update the percent field. With sumProgress 0, progress 0 gives NaN, which casts to 0, and
	 * any other progress gives Infinity, which casts to Integer.MAX_VALUE.
	 */
	public int getPercent() {
		return (int) ((float) progress / sumProgress * 100);
	}
}
