/*
 * Carries one payment method and flattens it into a Parcel so it can be passed between Android
 * components.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 充值的支付方式
 */
public class Payment implements Parcelable {
	public int id;
	public String code;  //支付方式的代码
	public String name;  //支付方式的名称
	public int fee;  //手续费

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order id, code, name, fee must match the read order in the private
		// constructor; the two ints and two strings sit at fixed positions.
		dest.writeInt(id);
		dest.writeString(code);
		dest.writeString(name);
		dest.writeInt(fee);
	}

	public Payment() {

	}

	private Payment(Parcel parcel) {
		id = parcel.readInt();
		code = parcel.readString();
		name = parcel.readString();
		fee = parcel.readInt();
	}

	/**
	 * Android looks up this public static CREATOR to rebuild a Payment from a Parcel.
	 */
	public final static Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {
		public Payment createFromParcel(Parcel source) {
			return new Payment(source);
		}

		public Payment[] newArray(int size) {
			return new Payment[size];
		}
	};
}
