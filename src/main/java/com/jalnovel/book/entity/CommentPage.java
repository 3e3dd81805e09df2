package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CommentPage implements Parcelable, Cloneable {
	public int bookId;
	public int pageNo = 1;
	public int pageSize = 10;
	public ArrayList<Comment> comments;
	public int sumPage;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * bookId is written after the paging fields, so a page read back keeps its book. Each Comment goes
	 * through writeList, so it must be a type Parcel can write.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(comments);
		dest.writeInt(pageNo);
		dest.writeInt(pageSize);
		dest.writeInt(sumPage);
		dest.writeInt(bookId);
	}

	public CommentPage() {
		
	}

	private CommentPage(Parcel parcel) {
		comments = parcel.readArrayList(Comment.class.getClassLoader());
		pageNo = parcel.readInt();
		pageSize = parcel.readInt();
		sumPage = parcel.readInt();
		bookId = parcel.readInt();
	}

	public final static Parcelable.Creator<CommentPage> CREATOR = new Parcelable.Creator<CommentPage>() {
		public CommentPage createFromParcel(Parcel source) {
			return new CommentPage(source);
		}

		public CommentPage[] newArray(int size) {
			return new CommentPage[size];
		}
	};
	/**
	 * Shallow copy: the clone shares the same comments list.
	 */
	public CommentPage clone() throws CloneNotSupportedException{
		return (CommentPage) super.clone();		
	}

}
