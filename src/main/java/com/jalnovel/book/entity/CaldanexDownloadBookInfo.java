/*
 * Tracks a book being downloaded, with its progress, status and a notification. Only the book,
 * progress, notifyId and status are parcelled.
 */
package com.jalnovel.book.entity;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

public class CaldanexDownloadBookInfo implements Parcelable {
	
	public CaldanexBookinfo bookinfo;
	public int progress = 0;
	public int status;
	/**
	 * Not written to the parcel, so a copy rebuilt from it has notify null.
	 */
	public Notification notify;
	public int notifyId = -1;
	public CaldanexDownloadBookInfo(){
		
	}
	
	private CaldanexDownloadBookInfo(Parcel in) {
		
		// A null bookinfo written by writeParcelable is read back as null. The class loader is
		// needed to find CaldanexBookinfo.
		bookinfo = (CaldanexBookinfo)in.readParcelable(getClass().getClassLoader());
		progress = in.readInt();
		// notifyId comes before status both here and in writeToParcel, and the two methods must
		// stay in step.
		notifyId = in.readInt();
		status = in.readInt();
	}
	
	public static final Parcelable.Creator<CaldanexDownloadBookInfo> CREATOR = new Parcelable.Creator<CaldanexDownloadBookInfo>() {  
        public CaldanexDownloadBookInfo createFromParcel(Parcel in) {  
            return new CaldanexDownloadBookInfo(in);  
        }  
  
        @Override  
        public CaldanexDownloadBookInfo[] newArray(int size) {  
   
            return new CaldanexDownloadBookInfo[size];
        }  
    }; 
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(bookinfo, flags);
		out.writeInt(progress);
		out.writeInt(notifyId);
		out.writeInt(status);
	}

}
