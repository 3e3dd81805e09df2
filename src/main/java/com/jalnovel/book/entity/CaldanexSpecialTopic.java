/*
 * Holds a topic's id, name, intro, thumb, banner and count, and moves them through an Android
 * Parcel. Both sides handle the int, the four strings and the final int in one shared order.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CaldanexSpecialTopic implements Parcelable {

	public int id; // 专题id
	public String name; // 名称
	public String intro; // 介绍
	public String thumb; // 图标
	public String banner; // 顶部图片
	public int count; // 推书

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeString(intro);
		out.writeString(thumb);
		out.writeString(banner);
		out.writeInt(count);

	}

	public CaldanexSpecialTopic() {

	}

	private CaldanexSpecialTopic(Parcel in) {
		// The order here mirrors writeToParcel: id, then the four strings, then count. A field
		// added to one side but not the other shifts all later reads.
		id = in.readInt();
		name = in.readString();
		intro = in.readString();
		thumb = in.readString();
		banner = in.readString();
		count = in.readInt();
	}

	public static final Parcelable.Creator<CaldanexSpecialTopic> CREATOR = new Parcelable.Creator<CaldanexSpecialTopic>() {
		public CaldanexSpecialTopic createFromParcel(Parcel in) {
			return new CaldanexSpecialTopic(in);
		}

		@Override
		public CaldanexSpecialTopic[] newArray(int size) {
			return new CaldanexSpecialTopic[size];
		}
	};

}
