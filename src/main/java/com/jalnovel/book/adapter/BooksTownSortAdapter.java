/*
 * Shows the bookstore's categories, each row with a category title and up to three subcategories,
 * each given as a type label and a book name. Every text view in the row gets the hosting
 * BooksTownSort activity as its click listener. The bound Sort or SortSub is stored in that view's
 * tag, where the listener can read it. Rows are reused through a ViewHold in the row's tag, while
 * the data tags sit on the child views.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovel.book.activity.BooksTownSort;
import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.Sort;
import com.jalnovel.book.entity.SortSub;

import java.util.ArrayList;

/**
 * 书城内的分类适配器
 */
public class BooksTownSortAdapter extends MBaseAdapter<Sort> {

	LayoutInflater inflater;

	public BooksTownSortAdapter(Activity mActivity, ArrayList<Sort> data) {
		super(data, mActivity);
		inflater = LayoutInflater.from(mActivity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHold viewHold;
		if (rowView == null) {
			viewHold = new ViewHold();

			rowView = inflater.inflate(R.layout.bookstown_sort_item, null);
			viewHold.txt_title = (TextView) rowView
					.findViewById(R.id.sort_txt_title);
			viewHold.txt_type1 = (TextView) rowView
					.findViewById(R.id.sort_item_type1);
			viewHold.txt_type2 = (TextView) rowView
					.findViewById(R.id.sort_item_type2);
			viewHold.txt_type3 = (TextView) rowView
					.findViewById(R.id.sort_item_type3);
			viewHold.txt_book1 = (TextView) rowView
					.findViewById(R.id.sort_item_book1);
			viewHold.txt_book2 = (TextView) rowView
					.findViewById(R.id.sort_item_book2);
			viewHold.txt_book3 = (TextView) rowView
					.findViewById(R.id.sort_item_book3);

			// The cast requires the adapter to be given a BooksTownSort; any other Activity throws
			// ClassCastException when the first row is inflated. Listeners are attached only at
			// inflation since they do not change per position.
			BooksTownSort sortActivity = (BooksTownSort) mActivity;
			viewHold.txt_title.setOnClickListener(sortActivity);
			viewHold.txt_type1.setOnClickListener(sortActivity);
			viewHold.txt_type2.setOnClickListener(sortActivity);
			viewHold.txt_type3.setOnClickListener(sortActivity);
			viewHold.txt_book1.setOnClickListener(sortActivity);
			viewHold.txt_book2.setOnClickListener(sortActivity);
			viewHold.txt_book3.setOnClickListener(sortActivity);

			rowView.setTag(viewHold);
		} else {
			viewHold = (ViewHold) rowView.getTag();
		}

		Sort item = mList.get(position);
		viewHold.txt_title.setText(item.sortName);
		viewHold.txt_title.setTag(item);
		SortSub[] sort_sub = item.sortSubs;
		// All six sub views have their text and tag cleared first, so a recycled row that had
		// three subcategories does not keep old entries when bound to a category with fewer.
		viewHold.txt_type1.setText("");
		viewHold.txt_type2.setText("");
		viewHold.txt_type3.setText("");
		viewHold.txt_book1.setText("");
		viewHold.txt_book2.setText("");
		viewHold.txt_book3.setText("");
		viewHold.txt_type1.setTag(null);
		viewHold.txt_type2.setTag(null);
		viewHold.txt_type3.setTag(null);
		viewHold.txt_book1.setTag(null);
		viewHold.txt_book2.setTag(null);
		viewHold.txt_book3.setTag(null);

		int sort_sub_length = 0;
		// A null sortSubs array is treated as empty, leaving all six sub views blank.
		if (sort_sub != null) {
			sort_sub_length = sort_sub.length;
		}
		for (int i = 0; i < sort_sub_length; i++) {
			SortSub sub = sort_sub[i];
			// Index 0 shows the bare name, while indexes 1 and 2 prefix "| " as a separator;
			// entries past index 2 are ignored. For example four subcategories show only the first
			// three.
			switch (i) {
			case 0:
				viewHold.txt_type1.setText(sub.sort_sub_name);
				viewHold.txt_book1.setText(sub.bookName);

				viewHold.txt_type1.setTag(sub);
				viewHold.txt_book1.setTag(sub);
				break;
			case 1:
				viewHold.txt_type2.setText("| " + sub.sort_sub_name);
				viewHold.txt_book2.setText(sub.bookName);

				viewHold.txt_type2.setTag(sub);
				viewHold.txt_book2.setTag(sub);
				break;
			case 2:
				viewHold.txt_type3.setText("| " + sub.sort_sub_name);
				viewHold.txt_book3.setText(sub.bookName);

				viewHold.txt_type3.setTag(sub);
				viewHold.txt_book3.setTag(sub);
				break;
			}
		}

		return rowView;
	}

	static class ViewHold {
		TextView txt_title;
		TextView txt_type1;
		TextView txt_type2;
		TextView txt_type3;
		TextView txt_book1;
		TextView txt_book2;
		TextView txt_book3;
	}

}
