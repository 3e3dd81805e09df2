/*
 * Holds a sub-category id and name and copies them through an Android Parcel. CaldanexCategory
 * parcels lists of these with writeList, which records each element's class and then calls this
 * class's writeToParcel.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CaldanexSecondCategory implements Parcelable {
	
	public int scId;
	public String name;
	
	public CaldanexSecondCategory(){
		
	}

	@Override
	public int describeContents() {
		
		return 0;
	}
	
	private CaldanexSecondCategory(Parcel in){
		// scId must be read before name, matching writeToParcel.
		scId = in.readInt();
		name = in.readString();
		
	}
	public static final Parcelable.Creator<CaldanexSecondCategory> CREATOR = new Parcelable.Creator<CaldanexSecondCategory>() {  
        public CaldanexSecondCategory createFromParcel(Parcel in) {  
            return new CaldanexSecondCategory(in);  
        }  
        @Override  
        public CaldanexSecondCategory[] newArray(int size) {  
            return new CaldanexSecondCategory[size];  
        }  
    }; 

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(scId);
		out.writeString(name);
	}

}
