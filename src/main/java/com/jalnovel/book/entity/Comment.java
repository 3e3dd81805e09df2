/*
 * Carries one book comment and flattens it into a Parcel so it can be passed between Android
 * components.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 书籍评论
 */
public class Comment implements Parcelable {
	public int id;
	public String userName;  //评论人
	public String text;  //评论内容
	public String date;  //评论时间

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order id, userName, text, date must match the read order in the private
		// constructor, or the values shift into the wrong fields.
		dest.writeInt(id);
		dest.writeString(userName);
		dest.writeString(text);
		dest.writeString(date);
	}

	public Comment() {

	}

	private Comment(Parcel parcel) {
		id = parcel.readInt();
		userName = parcel.readString();
		text = parcel.readString();
		date = parcel.readString();
	}

	/**
	 * Android finds this creator by the public static name CREATOR when it rebuilds a Comment from
	 * a Parcel.
	 */
	public final static Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel source) {
			return new Comment(source);
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
