/*
 * Holds a top-level category with an id, a name, a parent string and a list of
 * CaldanexSecondCategory children, and moves it through an Android Parcel. writeToParcel writes
 * cId, name and parent, then the list with writeList. The Parcel constructor reads the same four
 * values back in that order, so both sides must change together.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CaldanexCategory implements Parcelable {
	
	public int cId;
	public String name;
	public String parent;
	public ArrayList<CaldanexSecondCategory> descList;
	
	public CaldanexCategory(){
		
	}
	
	private CaldanexCategory(Parcel in) {
		// The read order must mirror writeToParcel.
		cId = in.readInt();
		name = in.readString();
		parent = in.readString();
		// The class loader lets the CaldanexSecondCategory elements be rebuilt. A null descList
		// written by writeList comes back null, not empty.
		descList = in.readArrayList(getClass().getClassLoader());

	}
	
	public static final Parcelable.Creator<CaldanexCategory> CREATOR = new Parcelable.Creator<CaldanexCategory>() {  
        public CaldanexCategory createFromParcel(Parcel in) {  
            return new CaldanexCategory(in);  
        }  
  
        @Override  
        public CaldanexCategory[] newArray(int size) {  
   
            return new CaldanexCategory[size];  
        }  
    }; 
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(cId);
		out.writeString(name);
		out.writeString(parent);
		out.writeList(descList);

	}

}
