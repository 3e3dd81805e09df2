/*
 * Groups the chapters of one volume of a server book and parcels the group, including the nested
 * chapter list, in one pass.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BookChapterType implements Parcelable {
	public int _id;
    public int serverBookId;
    public int chapterTypeId;
    public String chapterTypeName;
    /**
     * Each BookChapter in this list is written through its own writeToParcel, so the nested layout
     * follows BookChapter's field order.
     */
    public ArrayList<BookChapter> chapters;

    public BookChapterType() {
       
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BookChapterType> CREATOR = new Parcelable.Creator<BookChapterType>() {
        @Override
        public BookChapterType[] newArray(int size) {
            return new BookChapterType[size];
        }

        @Override
        public BookChapterType createFromParcel(Parcel source) {
            return new BookChapterType(source);
        }
    };

    private BookChapterType(Parcel parcel) {
    	 _id = parcel.readInt();
    	 serverBookId= parcel.readInt();
 	     chapterTypeId = parcel.readInt();
 	     chapterTypeName=parcel.readString();
         // 与 writeTypedList 的写入格式对应
         chapters = parcel.createTypedArrayList(BookChapter.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	
        dest.writeInt(_id);
        dest.writeInt(serverBookId);
        dest.writeInt(chapterTypeId);
        dest.writeString(chapterTypeName);
        // A null list is written as a negative count, and createTypedArrayList then returns null
        // rather than an empty list.
        dest.writeTypedList(chapters);


    }
}
