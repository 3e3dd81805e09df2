/*
 * Pairs a category id and name with a sub-category id and name, and flattens the four values into
 * an Android Parcel. CREATOR passes the Parcel to the private constructor, which reads the values
 * back in write order.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CaldanexCategoryInfo implements Parcelable {
	
	public int cId;
	public String cName;
	public int scId;
	public String scName;
	
	public CaldanexCategoryInfo(){
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Creator<CaldanexCategoryInfo> CREATOR = new Creator<CaldanexCategoryInfo>() {
		
		@Override
		public CaldanexCategoryInfo[] newArray(int size) {
			return new CaldanexCategoryInfo[size];
		}
		
		@Override
		public CaldanexCategoryInfo createFromParcel(Parcel source) {
			return new CaldanexCategoryInfo(source);
		}
	};
	
	private CaldanexCategoryInfo(Parcel in){
		// Alternates int and string exactly as writeToParcel does. Swapping a type here misreads
		// every later value.
		cId = in.readInt();
		cName = in.readString();
		scId = in.readInt();
		scName = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(cId);
		dest.writeString(cName);
		dest.writeInt(scId);
		dest.writeString(scName);
	}

}
