/*
 * Holds one ranking entry, an int id and four strings, and writes and reads it through an Android
 * Parcel. It is the element type that CaldanexRank parcels in its rankDetail array.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CaldanexRankDetail implements Parcelable {
	
	public int rankId;
	public String rankName;
	public String channel;
	public String type;
	public String mode;
	
	public CaldanexRankDetail(){
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(rankId);
		out.writeString(rankName);
		out.writeString(channel);
		out.writeString(type);
		out.writeString(mode);
	}
	
	private CaldanexRankDetail(Parcel in) {
		// Reads rankId, then the four strings, in writeToParcel's order; both methods must change
		// together.
		rankId = in.readInt();
		rankName = in.readString();
		channel = in.readString();
		type = in.readString();
		mode = in.readString();
	}
	
	public static final Parcelable.Creator<CaldanexRankDetail> CREATOR = new Parcelable.Creator<CaldanexRankDetail>() {  
        public CaldanexRankDetail createFromParcel(Parcel in) {  
            return new CaldanexRankDetail(in);  
        }  
  
        @Override
        public CaldanexRankDetail[] newArray(int size) {  
            return new CaldanexRankDetail[size];  
        }  
    }; 
}
