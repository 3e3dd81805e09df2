/*
 * Holds an id, a litpic string, a state and a sleepTime, and copies them through an Android Parcel
 * in write order.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class StartPic implements Parcelable {
	
	public int id;
	public String litpic;
	public int state;
	/**
	 * Starts at -1 for objects built with the no-argument constructor. The Parcel constructor
	 * replaces it with the written value.
	 */
	public int sleepTime = -1;
	
	public StartPic(){
		
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	private StartPic(Parcel in){
		id = in.readInt();
		litpic = in.readString();
		state = in.readInt();
		sleepTime = in.readInt();
	}
	
	public static final Parcelable.Creator<StartPic> CREATOR = new Parcelable.Creator<StartPic>() {  
        public StartPic createFromParcel(Parcel in) {  
            return new StartPic(in);  
        }  
  
        @Override  
        public StartPic[] newArray(int size) {  
   
            return new StartPic[size];  
        }  
    }; 
    
	@Override  
    public void writeToParcel(Parcel out, int flags) {  
		out.writeInt(id);
		out.writeString(litpic);
		out.writeInt(state);
		out.writeInt(sleepTime);

    } 
}
