/*
 * Builds the shelf sort-order dialog. onCreate inflates three text views that share one click
 * listener. A tap on one of them opens the shelf preferences file named by ShelfSetting, stores
 * the matching sort value under the BOOKS_SORT key, commits and cancels the dialog.
 */
package com.jalnovel.book.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.ShelfSetting;

/* 自定义AlertDialog
 * 排序的提示框，用户选择的排序方式保存到SharedPreferences中 */
public class BookSortDialog extends AlertDialog {
	/**
	 * Kept because the click handler needs a Context to open the preferences file.
	 */
	private Context mContext = null;
	
	private TextView txt_byname;
	private TextView txt_bytime;
	private TextView txt_byauthor;
	
	public BookSortDialog(Context context) {
		// This constructor always applies the BookSortDialog style, and the second constructor
		// lets the caller choose the theme.
		super(context, R.style.BookSortDialog);
		mContext = context;
	}
	
	public BookSortDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.sort_dialog);
		
		txt_byauthor = (TextView) findViewById(R.id.sort_by_author);
		txt_byauthor.setOnClickListener(clickListener);
		
		txt_byname = (TextView) findViewById(R.id.sort_by_name);
		txt_byname.setOnClickListener(clickListener);
		
		txt_bytime = (TextView) findViewById(R.id.sort_by_time);
		txt_bytime.setOnClickListener(clickListener);
	}
	
	View.OnClickListener clickListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShelfSetting mShelfSetting = ShelfSetting.getInstance();
			SharedPreferences mSharedPreferences = mContext.getSharedPreferences(
					mShelfSetting.SHELF_SETTING, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// The three cases differ only in the stored value, for example a tap on sort_by_name
			// stores SORT_NAME. An unknown id leaves the editor uncommitted and the dialog open.
			switch (v.getId()) {
			case R.id.sort_by_author:
				editor.remove(ShelfSetting.getInstance().BOOKS_SORT);
				editor.putString(ShelfSetting.getInstance().BOOKS_SORT,
						ShelfSetting.getInstance().SORT_AUTHOR);
				// commit writes to storage before it returns, so code that reads BOOKS_SORT after
				// the dialog closes sees the new value.
				editor.commit();
				finishSet();
				break;
			case R.id.sort_by_name:
				editor.remove(ShelfSetting.getInstance().BOOKS_SORT);
				editor.putString(ShelfSetting.getInstance().BOOKS_SORT,
						ShelfSetting.getInstance().SORT_NAME);
				editor.commit();
				finishSet();
				break;
			case R.id.sort_by_time:
				editor.remove(ShelfSetting.getInstance().BOOKS_SORT);
				editor.putString(ShelfSetting.getInstance().BOOKS_SORT,
						ShelfSetting.getInstance().SORT_TIME);
				editor.commit();
				finishSet();
				break;

			default:
				break;
			}
		}
	};
	
	private void finishSet() {
		// cancel closes the dialog and also notifies any OnCancelListener set on it, which is the
		// only signal the caller gets that a choice was made.
		cancel();
	}
	
}
