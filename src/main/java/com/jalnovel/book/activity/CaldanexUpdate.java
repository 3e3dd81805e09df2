/*
 * Lists recently updated Caldanex novels on the inherited book-list screen. onCreate replaces
 * load_new_book_r with a fetch of the "booklist" page pageNum, then runs the network check and
 * starts the load itself.
 */
package com.jalnovel.book.activity;

import android.os.Bundle;
import android.os.Message;

import com.jalnovel.book.entity.CaldanexBookinfo;
import com.jalnovel.book.entity.impl.CaldanexBookInfoBuilder;
import com.jalnovel.book.util.Tools;
import com.caldanex.open.Caldanex;
import com.caldanex.open.model.CaldanexException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CaldanexUpdate extends CaldanexBookUpdateActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned after super.onCreate, replacing the inherited value. On success the parsed
		// books go to the inherited handler as message 0, and both kinds of failure go to
		// postLoadError.
		load_new_book_r = new Runnable() {
			public void run() {
				try {
					JSONArray jsonArray = Caldanex.getUpdateNetnovel(pageNum,
							pageSize, null).getJSONArray("booklist");
					CaldanexBookInfoBuilder builder = new CaldanexBookInfoBuilder();
					ArrayList<CaldanexBookinfo> books = builder.build(jsonArray);
					Message message = handler.obtainMessage(0, books);
					handler.sendMessage(message);
				} catch (CaldanexException e) {
					e.printStackTrace();
					postLoadError();
				} catch (JSONException e) {
					e.printStackTrace();
					postLoadError();
				}
			}
		};
		boolean workStatu = Tools.checkNetWorkStatus(this);
		if (workStatu) {
			show_data_loading();
			preLoadInterface();
			launchLoad_new_book_r();
		} else {
			show_net_error();
		}
	}
}
