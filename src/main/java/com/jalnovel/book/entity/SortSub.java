/*
 * Holds a sub-sort id and name plus a book id and name. It is the element type that Sort parcels
 * in its sortSubs array.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SortSub implements Parcelable {
	
	public int sort_sub_id;
	public String sort_sub_name;
	public int bookId;
	public String bookName;
	
	
	public SortSub(){
		
		
	}


	@Override
	public int describeContents() {
		
		return 0;
	}
	
	private SortSub(Parcel in){
		// Reads int, string, int, string, the same order writeToParcel uses; that order must be
		// kept on both sides.
		sort_sub_id = in.readInt();
		sort_sub_name = in.readString();
		bookId = in.readInt();
		bookName = in.readString();
	}
	
	public static final Parcelable.Creator<SortSub> CREATOR = new Parcelable.Creator<SortSub>() {  
        public SortSub createFromParcel(Parcel in) {  
            return new SortSub(in);  
        }  
  
        @Override  
        public SortSub[] newArray(int size) {  
   
            return new SortSub[size];  
        }  
    }; 
	
	@Override  
    public void writeToParcel(Parcel out, int flags) {  
		// flags is unused here, so the value Sort passes has no effect.
		out.writeInt(sort_sub_id);
		out.writeString(sort_sub_name);
		out.writeInt(bookId);
		out.writeString(bookName);

    } 

}
