/*
 * Holds one page of CaldanexComment items for a book, with paging counters, and can be parcelled
 * or shallow-copied. writeToParcel writes the list first, then five ints, and the Parcel
 * constructor reads them back in the same order.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CaldanexCommentPage implements Parcelable,Cloneable {
	
	


	public ArrayList<CaldanexComment> comments;
	/**
	 * Starts at page 1 with 10 items per page, unless a caller changes these or a parcel read
	 * overwrites them.
	 */
	public int pageNum = 1;
	public int pageSize = 10;
	public int sumPage;
	public int bookId;
	public int total;
	
	public CaldanexCommentPage(){
		
	}
	
	private CaldanexCommentPage(Parcel in) {
		
		comments = in.readArrayList(CaldanexComment.class.getClassLoader());
		pageNum = in.readInt();
		pageSize = in.readInt();
		sumPage = in.readInt();
		bookId = in.readInt();
		total = in.readInt();
	}
	
	public static final Parcelable.Creator<CaldanexCommentPage> CREATOR = new Parcelable.Creator<CaldanexCommentPage>() {  
        public CaldanexCommentPage createFromParcel(Parcel in) {  
            return new CaldanexCommentPage(in);
        }  
        @Override  
        public CaldanexCommentPage[] newArray(int size) {  
   
            return new CaldanexCommentPage[size];
        }  
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeList(comments);
		out.writeInt(pageNum);
		out.writeInt(pageSize);
		out.writeInt(sumPage);
		out.writeInt(bookId);
		out.writeInt(total);
	}
	
	@Override
	public CaldanexCommentPage clone() throws CloneNotSupportedException{
		// Object.clone copies field values, so the clone shares the same comments list. Adding to
		// one page's list changes the other's.
		return (CaldanexCommentPage)super.clone();
	}
	


}
