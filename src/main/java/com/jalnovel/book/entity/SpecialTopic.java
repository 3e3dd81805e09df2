/*
 * Holds a topic's id, name, description, litpic and count, and carries them through an Android
 * Parcel. writeToParcel and the private constructor share one fixed order.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SpecialTopic implements Parcelable {

	public int id; // 专题id
	public String name; // 名称
	public String description; // 介绍
	public String litpic; // 图标, 顶部图片
	public int count; // 推书

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeString(description);
		out.writeString(litpic);
		out.writeInt(count);

	}

	public SpecialTopic() {

	}

	private SpecialTopic(Parcel in) {
		// Reads id, then the three strings, then count, as writeToParcel wrote them. Changing one
		// side alone scrambles the fields.
		id = in.readInt();
		name = in.readString();
		description = in.readString();
		litpic = in.readString();
		count = in.readInt();
	}

	public static final Parcelable.Creator<SpecialTopic> CREATOR = new Parcelable.Creator<SpecialTopic>() {
		public SpecialTopic createFromParcel(Parcel in) {
			return new SpecialTopic(in);
		}

		@Override
		public SpecialTopic[] newArray(int size) {
			return new SpecialTopic[size];
		}
	};

}
