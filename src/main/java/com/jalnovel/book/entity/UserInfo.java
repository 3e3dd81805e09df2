/*
 * Carries a user's account data and flattens it into a Parcel so it can be passed between Android
 * components.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户信息
 */
public class UserInfo implements Parcelable {
	public String mtype;  //用户类型
	public String uid;  //用户id
	public String pwd;  //密码
	public String uname;  //用户名
	public String scores;  //积分
	public String money;  //锐读币余额
	public String uniqid;  //手机注册的短信识别码
	public String oauth;  //登录令牌

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// All eight fields are strings, written in this order and read back in the same order. A
		// null field comes back as null, because writeString and readString both carry null.
		dest.writeString(mtype);
		dest.writeString(uid);
		dest.writeString(pwd);
		dest.writeString(uname);
		dest.writeString(scores);
		dest.writeString(money);
		dest.writeString(uniqid);
		dest.writeString(oauth);
	}

	public UserInfo() {

	}

	private UserInfo(Parcel parcel) {
		mtype = parcel.readString();
		uid = parcel.readString();
		pwd = parcel.readString();
		uname = parcel.readString();
		scores = parcel.readString();
		money = parcel.readString();
		uniqid = parcel.readString();
		oauth = parcel.readString();
	}

	/**
	 * Android looks up this public static CREATOR to rebuild a UserInfo from a Parcel; newArray
	 * only sizes an empty array.
	 */
	public final static Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		public UserInfo createFromParcel(Parcel source) {
			return new UserInfo(source);
		}

		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};
}
