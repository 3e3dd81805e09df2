/*
 * Holds one ranking list's id, name, three top entry names and cover image URL, and parcels them.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Rank implements Parcelable{
	public int rankId;//排行榜ID 1月榜，性别:1男，0 女，类型：1人气，2 励志，3总点击，4新书 5新加入作者
	public String rankName;//排行榜名字
	public String no1;//排行榜名字no1
	public String no2;//排行榜名字no2
	public String no3;//排行榜名字no3
	public String image_url;//排行榜封面
	
	

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(rankId);
		dest.writeString(rankName);
		dest.writeString(no1);
		dest.writeString(no2);
		dest.writeString(no3);
		dest.writeString(image_url);
	}


	public Rank() {

	}

	/**
	 * Reads rankId first and then the five strings in the order writeToParcel writes them, so both
	 * must change together when a field is added.
	 */
	private Rank(Parcel parcel) {
		rankId = parcel.readInt();
		rankName=parcel.readString();
		no1 = parcel.readString();
		no2=parcel.readString();
		no3=parcel.readString();
		image_url = parcel.readString();

	}

	public final static Parcelable.Creator<Rank> CREATOR = new Parcelable.Creator<Rank>() {
		public Rank createFromParcel(Parcel source) {
			return new Rank(source);
		}

		public Rank[] newArray(int size) {
			return new Rank[size];
		}
	};
}
