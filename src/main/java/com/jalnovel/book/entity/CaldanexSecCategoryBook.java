/*
 * Holds an id and a name and copies both through an Android Parcel. writeToParcel writes the int
 * and then the string, and the private constructor, called by CREATOR, reads them back in that
 * order.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CaldanexSecCategoryBook implements Parcelable {
	
	public int id;
	public String name;
	
	public CaldanexSecCategoryBook(){
		
	}

	@Override
	public int describeContents() {
		
		// 0 means the flattened form holds no special objects such as file descriptors.
		return 0;
	}
	
	private CaldanexSecCategoryBook(Parcel in){
		id = in.readInt();
		name = in.readString();
		
	}
	public static final Parcelable.Creator<CaldanexSecCategoryBook> CREATOR = new Parcelable.Creator<CaldanexSecCategoryBook>() {  
        public CaldanexSecCategoryBook createFromParcel(Parcel in) {  
            return new CaldanexSecCategoryBook(in);  
        }  
        @Override  
        public CaldanexSecCategoryBook[] newArray(int size) {  
            return new CaldanexSecCategoryBook[size];  
        }  
    }; 

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
	}

}
