package com.jalnovel.book.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.book.adapter.IntroductionAdapter;
import com.jalnovel.book.db.DatabaseImpl;
import com.jalnovel.book.db.CaldanexDatabaseImpl;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.entity.CaldanexBookinfo;
import com.jalnovel.book.util.FileManager;
import com.jalnovel.book.util.Utils;
import com.jalnovel.book.widget.AutoGallery;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class IntroductionActivity extends Activity {

	private AutoGallery gallery = null;

	private ImageView img_position = null, img_authority = null;
	private ImageView img_copyright = null;
	private TextView text_copyrigth = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.intro);
		gallery = (AutoGallery) findViewById(R.id.gallery_intro);
		img_copyright = (ImageView) findViewById(R.id.img_intro_copyright);
		text_copyrigth = (TextView) findViewById(R.id.text_intro_copyright);
		text_copyrigth.setMovementMethod(ScrollingMovementMethod.getInstance());
		// Four pages, so the selection listener below only ever sees positions 0 to 3.
		gallery.setAdapter(new IntroductionAdapter(new int[] {
				R.drawable.intro_0, R.drawable.intro_1, R.drawable.intro_2,
				R.drawable.intro_3 }, this));
		img_position = (ImageView) findViewById(R.id.img_intro_position);
		img_authority = (ImageView) findViewById(R.id.img_intro_authority);

		img_authority.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() removes the intro from the back stack, so pressing Back in the
				// bookstore does not return here.
				Intent mainIntent = new Intent(IntroductionActivity.this,
						ShiYouBookstoreActivity.class);
				startActivity(mainIntent);
				finish();
			}
		});

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				img_position.setVisibility(View.VISIBLE);
				img_authority.setVisibility(View.GONE);
				img_copyright.setVisibility(View.GONE);
				text_copyrigth.setVisibility(View.GONE);
				switch (position) {
				case 0:
					img_position
							.setImageResource(R.drawable.intro_position_01);
					break;
				case 1:
					img_position
							.setImageResource(R.drawable.intro_position_02);
					break;
				case 2:
					img_position
							.setImageResource(R.drawable.intro_position_03);
					break;
				case 3:
					img_position.setVisibility(View.GONE);
					img_authority.setVisibility(View.VISIBLE);
					img_copyright.setVisibility(View.VISIBLE);
					text_copyrigth.setVisibility(View.VISIBLE);

					break;
				default:
					img_position
							.setImageResource(R.drawable.intro_position_01);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		
		 // Importing touches the file system and databases, so it runs off the UI thread while the
		 // gallery is shown.
		 new Thread(new Runnable() {
				@Override
				public void run() {
					if (FileManager.exists(Utils.txtDir)) {
						File txtFolder = new File(Utils.txtDir);
						File[] books = txtFolder.listFiles();
						// listFiles returns null when the path cannot be listed, and an empty
						// folder leaves both databases untouched.
						if (books != null && books.length > 0) {
						DatabaseImpl caldanexDB = new DatabaseImpl(
								getApplicationContext());
						CaldanexDatabaseImpl caldanex = new CaldanexDatabaseImpl(
								getApplicationContext());
						SharedPreferences settings = getSharedPreferences("availBookId",
								MODE_PRIVATE);
						// Ids continue from the saved counter, which starts at 100 on first use;
						// with three files they become 100, 101 and 102, and 103 is stored for the
						// next run.
						int bookId = settings.getInt("bookId", 100);
						for (File book : books) {
							Bookinfo bookinfo = new Bookinfo();
							bookinfo.serverId = bookId;
							bookId++;
							bookinfo.bookSavePathName = book.getPath();
							bookinfo.buyState = 1;
							bookinfo.source = -1;
							bookinfo.readerTime = String.valueOf(System
									.currentTimeMillis());
							bookinfo.intro = "无简介";
							bookinfo.isbookshelf = 1;
							bookinfo.isdownalod = 1;
							bookinfo.name = book.getName();
							bookinfo.author = "未知";
							bookinfo.image_url = "";
							// Copies every field, using the same id, into the second database's
							// record, so both stores describe the book with the same id and path.
							CaldanexBookinfo shupengbook = new CaldanexBookinfo();
							shupengbook.bookId = bookinfo.serverId;
							shupengbook.bookSavePathName = bookinfo.bookSavePathName;
							shupengbook.buyState = bookinfo.buyState;
							shupengbook.source = bookinfo.source;
							shupengbook.readerTime = bookinfo.readerTime;
							shupengbook.intro = bookinfo.intro;
							shupengbook.isbookshelf = bookinfo.isbookshelf;
							shupengbook.isdownalod = bookinfo.isdownalod;
							shupengbook.name = bookinfo.name;
							shupengbook.author = bookinfo.author;
							shupengbook.image_url = bookinfo.image_url;
							caldanex.addBookinfo(shupengbook);
							caldanexDB.addBookinfo(bookinfo);
						}
						// The counter is saved only after the loop has finished, so ids given out
						// in this run are not reused on a later one.
						settings.edit().putInt("bookId", bookId).commit();
						if (caldanexDB != null) {
							// Both databases are closed together once the import is done.
							caldanexDB.close();
							caldanex.close();
						}
				}
					}
			}
			}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
