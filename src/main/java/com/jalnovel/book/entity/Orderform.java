/*
 * Holds an order for one product as six strings and a float price, and parcels them.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Orderform implements Parcelable {
	public String pid;// 产品ID
	public String pr_encode;
	public String pr_verify;
	public String buyid;// 购买用户
	public String ptype;
	public String pname;
	public float price;// 价格

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pid);
		dest.writeString(pr_encode);
		dest.writeString(pr_verify);
		dest.writeString(buyid);
		dest.writeString(ptype);
		dest.writeString(pname);
		dest.writeFloat(price);
	}

	public Orderform() {

	}

	/**
	 * Reads pid, pr_encode, pr_verify, buyid, ptype, pname and finally price in writeToParcel's
	 * order. Reordering either side would hand one string to another field with no error raised.
	 */
	private Orderform(Parcel parcel) {
		pid = parcel.readString();
		pr_encode = parcel.readString();
		pr_verify = parcel.readString();
		buyid = parcel.readString();
		ptype = parcel.readString();
		pname = parcel.readString();
		price = parcel.readFloat();

	}

	public final static Parcelable.Creator<Orderform> CREATOR = new Parcelable.Creator<Orderform>() {
		public Orderform createFromParcel(Parcel source) {
			return new Orderform(source);
		}

		public Orderform[] newArray(int size) {
			return new Orderform[size];
		}
	};
}
