/*
 * Carries three strings describing a book file through an Android Parcel, so the object can travel
 * inside an Intent or Bundle. writeToParcel and the private Parcel constructor must handle the
 * fields in the same order.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CaldanexBookFileInfo implements Parcelable{
	
	
	public String format;
	public String name;
	public String size;
	
	
	public CaldanexBookFileInfo(){
		
		
	}
	
	private CaldanexBookFileInfo(Parcel in) {
		
		// Reads in the exact order writeToParcel wrote: format, then name, then size. Reordering
		// either side shifts every value into the wrong field.
		format = in.readString();
		name = in.readString();
		size = in.readString();

	}
	
	public static final Parcelable.Creator<CaldanexBookFileInfo> CREATOR = new Parcelable.Creator<CaldanexBookFileInfo>() {  
        public CaldanexBookFileInfo createFromParcel(Parcel in) {  
            return new CaldanexBookFileInfo(in);  
        }  
  
        @Override  
        public CaldanexBookFileInfo[] newArray(int size) {  
   
            return new CaldanexBookFileInfo[size];  
        }  
    }; 
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(format);
		out.writeString(name);
		out.writeString(size);

	}

}
