/*
 * Lays out categories as rows, with the first-level name in a title view and up to eight
 * second-level names in fixed slots. Each shown name view gets a tag: the title carries its
 * CaldanexCategory, and each slot carries a new CaldanexCategoryInfo with both parent and child
 * ids and names. The CaldanexClassify host activity uses those tags in its click handler to tell
 * which pair was picked. Two- and three-character names are padded so that short names spread
 * across their view.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.activity.CaldanexClassify;
import com.jalnovel.book.entity.CaldanexCategory;
import com.jalnovel.book.entity.CaldanexCategoryInfo;
import com.jalnovel.book.entity.CaldanexSecondCategory;

import java.util.ArrayList;

public class CaldanexClassifyAdapter extends MBaseAdapter<CaldanexCategory> {

	public CaldanexClassifyAdapter(Activity mActivity,ArrayList<CaldanexCategory> data) {
		super(data, mActivity);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHold hold = null;

		if (null == convertView) {
			hold = new ViewHold();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.caldanex_classify_item, null);
			hold.txt_title = (TextView) convertView.findViewById(R.id.first_category_name);
			hold.txt_type1 = (TextView) convertView.findViewById(R.id.second_category_name1);
			hold.txt_type2 = (TextView) convertView.findViewById(R.id.second_category_name2);
			hold.txt_type3 = (TextView) convertView.findViewById(R.id.second_category_name3);
			hold.txt_type4 = (TextView) convertView.findViewById(R.id.second_category_name4);
			hold.txt_type5 = (TextView) convertView.findViewById(R.id.second_category_name5);
			hold.txt_type6 = (TextView) convertView.findViewById(R.id.second_category_name6);
			hold.txt_type7 = (TextView) convertView.findViewById(R.id.second_category_name7);
			hold.txt_type8 = (TextView) convertView.findViewById(R.id.second_category_name8);
			
			{//add onclick listener.
				// The cast requires the host Activity to be CaldanexClassify, which receives clicks
				// for all eight name views; each view's tag, set below, carries its
				// CaldanexCategoryInfo.
				CaldanexClassify sortActivity = (CaldanexClassify) mActivity;
				hold.txt_type1.setOnClickListener(sortActivity);
				hold.txt_type2.setOnClickListener(sortActivity);
				hold.txt_type3.setOnClickListener(sortActivity);
				hold.txt_type4.setOnClickListener(sortActivity);
				hold.txt_type5.setOnClickListener(sortActivity);
				hold.txt_type6.setOnClickListener(sortActivity);
				hold.txt_type7.setOnClickListener(sortActivity);
				hold.txt_type8.setOnClickListener(sortActivity);		
			}
			
			
			// Listeners are attached once per inflated row. The tags replaced on each bind carry
			// the row-specific data, so recycled rows need no new listeners.
			convertView.setTag(hold);
		} else {
			hold = (ViewHold) convertView.getTag();
		}

		final CaldanexCategory sort = mList.get(position);

		StringBuilder strName = new StringBuilder(sort.name);
		 // Example: a two-character name "AB" becomes "A\t\tB". For "ABC", the first insert gives
		 // "A  BC", and because that shift moves the rest, inserting at 4 lands before the last
		 // character, giving "A  B  C". Names of any other length are left as they are.
		 if(strName.length()==2) //两个或三个字时要每个字分开
    	 {
    		 strName.insert(1, "\t\t");
    	 }
    	 else  if(strName.length()==3)
    	 {
    		 strName.insert(1, "  ");
    		 strName.insert(4, "  ");
    	 }
		hold.txt_title.setText(strName);
		// The title gets no listener in this adapter; its tag is the category object itself.
		hold.txt_title.setTag(sort);

		final ArrayList<CaldanexSecondCategory> sort_sub = sort.descList;
		// A null descList counts as zero entries, so every slot is hidden for that row.
		final int sort_sub_length = sort_sub==null?0:sort_sub.size();
				
		// Only indexes 0 to 7 have a view, so entries past the eighth are built but not shown;
		// slots at or beyond the list size are hidden, so a recycled row shows none of its old ones.
		TextView[] slots = {hold.txt_type1, hold.txt_type2, hold.txt_type3, hold.txt_type4,
				hold.txt_type5, hold.txt_type6, hold.txt_type7, hold.txt_type8};
		for(int i=0;i<slots.length;i++)
			slots[i].setVisibility(i<sort_sub_length?View.VISIBLE:View.INVISIBLE);
		for(int i=0;i<sort_sub_length;i++)
		{
			CaldanexSecondCategory sortSub = sort_sub.get(i);
			// A fresh object is built for each bind, so a recycled slot's tag never points at the
			// previous row's category.
			CaldanexCategoryInfo sortSubInfo = new CaldanexCategoryInfo();
			sortSubInfo.cId=sort.cId;
			// cName takes the parent's raw name, not the padded text shown in the title view.
			sortSubInfo.cName=sort.name;
			sortSubInfo.scId = sortSub.scId;
			sortSubInfo.scName = sortSub.name;
			
			StringBuilder spacedName = new StringBuilder(sortSub.name);
			if(spacedName.length()==2) //两个或三个字时要每个字分开
	    	 {
	    		 spacedName.insert(1, "\t\t");
	    	 }
	    	 else  if(spacedName.length()==3)
	    	 {
	    		 spacedName.insert(1, "  ");
	    		 spacedName.insert(4, "  ");
	    	 }
			
			// Each case index matches slots[i]. Adding a slot needs a view in ViewHold, the layout
			// and the slots array, as well as a case here.
			switch(i)
			{
				case 0:
					hold.txt_type1.setText(spacedName);
					hold.txt_type1.setTag(sortSubInfo);
					break;
				case 1:
					hold.txt_type2.setText(spacedName);
					hold.txt_type2.setTag(sortSubInfo);
					break;
				case 2:
					hold.txt_type3.setText(spacedName);
					hold.txt_type3.setTag(sortSubInfo);
					break;
				case 3:
					hold.txt_type4.setText(spacedName);
					hold.txt_type4.setTag(sortSubInfo);
					break;
				case 4:
					hold.txt_type5.setText(spacedName);
					hold.txt_type5.setTag(sortSubInfo);
					break;
				case 5:
					hold.txt_type6.setText(spacedName);
					hold.txt_type6.setTag(sortSubInfo);
					break;
				case 6:
					hold.txt_type7.setText(spacedName);
					hold.txt_type7.setTag(sortSubInfo);
					break;
				case 7:
					hold.txt_type8.setText(spacedName);
					hold.txt_type8.setTag(sortSubInfo);
					break;
			}
			
		}
		
		return convertView;
	}

	static class ViewHold {
		TextView txt_title;
		TextView txt_type1;
		TextView txt_type2;
		TextView txt_type3;
		TextView txt_type4;
		TextView txt_type5;
		TextView txt_type6;
		TextView txt_type7;
		TextView txt_type8;

	}

}
