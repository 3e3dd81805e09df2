/*
 * Holds the fields of a payment order, copies them through an Android Parcel, and in toString
 * renders them as one quoted key=value request string. The Parcel constructor must read the nine
 * strings in exactly the order writeToParcel writes them, which is not the declaration order, and
 * toString never reads the seller field.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URLEncoder;

public class Alipay implements Parcelable{
	/** 合作商户ID 在alipay上申请*/
	public String partner;
	
	/** 签名方式*/
	public String sign_type;
	
	/**签名*/
	public String sign;
	
	/**支付成功后 支付宝返回的消息*/
	public String notify_url;

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order here is partner, sign_type, sign, notify_url, seller, out_trade_no, subject, body,
		// total_fee, and the Parcel constructor reads the same sequence, so a new field must go at
		// the same position in both.
		dest.writeString(partner);
		dest.writeString(sign_type);
		dest.writeString(sign);
		dest.writeString(notify_url);
		dest.writeString(seller);
		dest.writeString(out_trade_no);
		dest.writeString(subject);
		dest.writeString(body);
		dest.writeString(total_fee);
	}
	
	
	

	/** 商户网站唯一订单号*/
	public String out_trade_no;
	
	
	/** 商品名称*/
	public String subject ;
	
	/** 商品详情*/
	public String body ;
	
	 /** 商品金额*/
	public String total_fee ;
	
	 /** 卖家支付宝账号*/ 
	public String seller ;

	public static final Parcelable.Creator<Alipay> CREATOR = new  Parcelable.Creator<Alipay>() {
		@Override
		public Alipay[] newArray(int size) {
			return new Alipay[size];
		}

		@Override
		public Alipay createFromParcel(Parcel source) {
			return new Alipay(source);
		}
	};
	public Alipay(){
		
	}
	public Alipay(Parcel parcel){
		partner=parcel.readString();
		sign_type=parcel.readString();
		sign=parcel.readString();
		notify_url=parcel.readString();
		seller=parcel.readString();
		out_trade_no=parcel.readString();
		subject=parcel.readString();
		body=parcel.readString();
		total_fee=parcel.readString();
	}
	/**
	 * Each value is wrapped in double quotes and joined with &, so a partner of 123 starts the
	 * result as partner="123"&sign_type=. Only sign is URL-encoded, a null field appends the text
	 * null, and the seller entry is a fixed literal.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("partner=\"");
		sb.append(partner);
		sb.append("\"&sign_type=\"");
		sb.append(sign_type);
		sb.append("\"&sign=\"");
		sb.append(URLEncoder.encode(sign));
		sb.append("\"&notify_url=\"");
		sb.append(notify_url);
		sb.append("\"&seller=\"");
		sb.append("seller@merchant.example");
		sb.append("\"&out_trade_no=\"");
		sb.append(out_trade_no);
		sb.append("\"&subject=\"");
		sb.append(subject);
		sb.append("\"&body=\"");
		sb.append(body);
		sb.append("\"&total_fee=\"");
		sb.append(total_fee);
		sb.append("\"");
		return sb.toString();
	}
	
}
