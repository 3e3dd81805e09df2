/*
 * Records a reading position in one chapter of a book, with a name and a time string, and parcels
 * it.
 */
package com.jalnovel.book.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class BookMark implements Parcelable {
	public int _id;
    public int bookId;
    public int chapterId;
    public String chapterName;
    public int readerChapterBuffBegin;
    public int readerChapterBuffEnd;
    public String bookMarkName;
    public String time;

    public BookMark() {
       
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BookMark> CREATOR = new Parcelable.Creator<BookMark>() {
        @Override
        public BookMark[] newArray(int size) {
            return new BookMark[size];
        }

        @Override
        public BookMark createFromParcel(Parcel source) {
            return new BookMark(source);
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	
        // The two buffer ints are written before the strings, unlike the declaration order where
        // chapterName comes before them. The public Parcel constructor follows this write order,
        // so both must change together.
        dest.writeInt(_id);
        dest.writeInt(bookId);
        dest.writeInt(chapterId);
        dest.writeInt(readerChapterBuffBegin);
        dest.writeInt(readerChapterBuffEnd);
        dest.writeString(bookMarkName);
        dest.writeString(chapterName);
        dest.writeString(time);

    }
    
    /**
     * Public, unlike the Parcel constructors of most other classes here, so it can also be called
     * directly on a Parcel positioned at a BookMark's first field.
     */
    public BookMark(Parcel parcel) {
   	 _id = parcel.readInt();
   	 bookId= parcel.readInt();
	 chapterId = parcel.readInt();
	 readerChapterBuffBegin=parcel.readInt();
     readerChapterBuffEnd = parcel.readInt();
     bookMarkName = parcel.readString();
     chapterName=parcel.readString();
     time=parcel.readString();
   }
}
