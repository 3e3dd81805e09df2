/*
 * Holds one card denomination entry with its id, face value, remaining count and label, and
 * parcels the three ints and then the string.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CardType implements Parcelable {
	public int pid;  //面值的pid
	public int num;  //剩余的张数
	public int money;  //面值
	public String pname;// 面值的字符串  

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(pid);
		dest.writeInt(num);
		dest.writeInt(money);
		dest.writeString(pname);
	}

	public CardType() {
	
	}

	/**
	 * Must read pid, num, money and pname in the same order writeToParcel writes them, since the
	 * Parcel stores values without names.
	 */
	private CardType(Parcel parcel) {
		pid = parcel.readInt();
		num= parcel.readInt();
		money = parcel.readInt();
		pname=parcel.readString();
		
	}

	public final static Parcelable.Creator<CardType> CREATOR = new Parcelable.Creator<CardType>() {
		public CardType createFromParcel(Parcel source) {
			return new CardType(source);
		}

		public CardType[] newArray(int size) {
			return new CardType[size];
		}
	};
}
