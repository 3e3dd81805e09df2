/*
 * Holds a sort id and name with an array of SortSub entries, and flattens them into an Android
 * Parcel. The private constructor turns the Parcelable[] it reads back into a SortSub[].
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Sort implements Parcelable{

	public int sortId;
	public String sortName;
	public SortSub[] sortSubs;
	
	
	
	public Sort(){
		
		
	}


	@Override
	public int describeContents() {
		
		return 0;
	}
	
	private Sort(Parcel in){
		sortId = in.readInt();
		sortName = in.readString();
		// read back what writeParcelableArray wrote, element by element
		Parcelable[] p = in.readParcelableArray(SortSub.class.getClassLoader());
		// A null sortSubs that was written out reads back as null, so it is turned into an empty
		// array here.
		int len=p==null?0:p.length;
		sortSubs = new SortSub[len];
		for(int i=0;i<len;i++)
			sortSubs[i] = (SortSub)p[i];
	}
	
	
	public static final Parcelable.Creator<Sort> CREATOR = new Parcelable.Creator<Sort>() {  
        public Sort createFromParcel(Parcel in) {  
            return new Sort(in);  
        }  
  
        @Override  
        public Sort[] newArray(int size) {  
   
            return new Sort[size];  
        }  
    }; 
	
	@Override  
    public void writeToParcel(Parcel out, int flags) {  
		out.writeInt(sortId);
		out.writeString(sortName);
		// This flag is handed to each SortSub's writeToParcel, which ignores it.
		out.writeParcelableArray(sortSubs, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

    } 


	
	
	
}
