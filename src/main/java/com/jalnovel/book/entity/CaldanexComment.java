/*
 * Holds one comment as five strings (user, time, content, source, url) and copies them through an
 * Android Parcel.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CaldanexComment implements Parcelable{
	
	
	public String user;
	public String time;
	public String content;
	public String source;
	public String url;
	
	public CaldanexComment(){
		
		
	}
	
	private CaldanexComment(Parcel in) {
		
		// Reads the five strings in the order writeToParcel writes them. Since all five are
		// strings, a mismatch would not fail; it would silently put values in the wrong fields.
		user = in.readString();
		time = in.readString();
		content = in.readString();
		source = in.readString();
		url = in.readString();
	}
	
	public static final Parcelable.Creator<CaldanexComment> CREATOR = new Parcelable.Creator<CaldanexComment>() {  
        public CaldanexComment createFromParcel(Parcel in) {  
            return new CaldanexComment(in);  
        }  
  
        @Override  
        public CaldanexComment[] newArray(int size) {  
   
            return new CaldanexComment[size];  
        }  
    }; 
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(user);
		out.writeString(time);
		out.writeString(content);
		out.writeString(source);
		out.writeString(url);
	}

}
