/*
 * Holds a book link's format, url, size and pwd as strings and passes them through an Android
 * Parcel. The private Parcel constructor, reached only through CREATOR, rebuilds what
 * writeToParcel wrote.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CaldanexBookLink implements Parcelable{
	
	
	public String format;
	public String url;
	public String size;
	public String pwd;
	
	public CaldanexBookLink(){
		
		
	}
	
	private CaldanexBookLink(Parcel in) {
		
		// The order must match writeToParcel: format, url, size, pwd. A null string that was
		// written comes back null.
		format = in.readString();
		url = in.readString();
		size = in.readString();
		pwd = in.readString();

	}
	
	public static final Parcelable.Creator<CaldanexBookLink> CREATOR = new Parcelable.Creator<CaldanexBookLink>() {  
        public CaldanexBookLink createFromParcel(Parcel in) {  
            return new CaldanexBookLink(in);  
        }  
  
        @Override  
        public CaldanexBookLink[] newArray(int size) {  
   
            return new CaldanexBookLink[size];  
        }  
    }; 
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(format);
		out.writeString(url);
		out.writeString(size);
		out.writeString(pwd);

	}

}
