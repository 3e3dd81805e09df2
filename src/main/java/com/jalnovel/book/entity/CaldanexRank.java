/*
 * Groups a station's id and name with an array of CaldanexRankDetail entries and moves them
 * through an Android Parcel. writeToParcel writes the id, the name and the array. The private
 * constructor reads them back in order and rebuilds a typed array from the Parcelable[] that the
 * parcel returns.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CaldanexRank implements Parcelable {
	
	public int stationId;
	public String stationName;
	public CaldanexRankDetail[] rankDetail;
	
	public CaldanexRank(){
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(stationId);
		out.writeString(stationName);
		out.writeParcelableArray(rankDetail, flags);
	}

	private CaldanexRank(Parcel in) {
		stationId = in.readInt();
		stationName = in.readString();
		Parcelable[] p = in.readParcelableArray(getClass().getClassLoader());
		// A null rankDetail is read back as null and replaced by an empty array, so after a round
		// trip the field is never null.
		int len=p==null?0:p.length;
		rankDetail = new CaldanexRankDetail[len];
		// Each element is cast, which holds only if the written array held CaldanexRankDetail
		// items.
		for(int i=0;i<len;i++)
			rankDetail[i] = (CaldanexRankDetail)p[i];
	}
	
	public static final Parcelable.Creator<CaldanexRank> CREATOR = new Parcelable.Creator<CaldanexRank>() {  
        public CaldanexRank createFromParcel(Parcel in) {  
            return new CaldanexRank(in);  
        }  
  
        @Override
        public CaldanexRank[] newArray(int size) {  
            return new CaldanexRank[size];  
        }  
    }; 
    
}
