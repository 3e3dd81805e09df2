/*
 * Does first-run and launch-time setup on an IntentService worker thread. It first fills the book
 * shelf from the server once, then fetches launch-picture metadata and caches the picture to a
 * file. Both steps share the "init" preferences, which hold the isInitBookShell flag, the last
 * picture id and its display time. Network and JSON errors are printed or logged and do not stop
 * the service.
 */
package com.jalnovel.book.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalnovel.book.BookstoreApplication;
import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.db.Database;
import com.jalnovel.book.db.DatabaseImpl;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.entity.StartPic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public class InitService extends IntentService {
	
	public final static String LOG_TAG = "InitService";
	
	public InitService() {
		super("InitService");		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs off the main thread, so the blocking network calls are allowed here; the shelf is
	 * loaded before the launch picture.
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		// 添加初始书架书籍
		getBookShell();

		//加载启动图片
		loadLaunchImg();
	}

	
    /**
     * Returns true only when a picture was downloaded and written. A zero state, a non-200
     * response, a missing entity or any caught error gives false.
     */
    public boolean loadLaunchImg() {
    	DisplayMetrics dm = getResources().getDisplayMetrics();
    	Integer w = dm.widthPixels;
		Integer h = dm.heightPixels;
		
	    SharedPreferences preference = getSharedPreferences("init", Context.MODE_PRIVATE);
	    // 0 on first run; after that, the id from the last response with a non-zero state.
	    int id = preference.getInt("id", 0);
	    
    	RssduApi request = RssduApi.getInstance();
    	BookParameters params = new BookParameters();
		params.add("id", id+"");
		params.add("w", w+"");
		params.add("h", h+"");
    	// For a 1080x1920 screen with stored id 5, the request carries id=5, w=1080, h=1920,
    	// v=1.1.
    	params.add("v", "1.1");	
		try {	        
			StartPic startPic = request.getStartPic(getBaseContext(), params);
	        int state = startPic.state;
	        // A state of 0 leaves the stored id, the display time and the cached file unchanged.
	        if (state != 0) {
		        preference.edit().putInt("id",startPic.id).commit();//将id存入配置文件
		        Log.i(LOG_TAG, "loadLaunchImg："+"启动软件时网络图片显示时间："+startPic.sleepTime);
				preference.edit().putInt("sleeptime",startPic.sleepTime).commit();//将图片显示时间存入配置文件

			    String dir_str = BookstoreApplication.cacheDirPath;
				String path = dir_str + "/bg_launcher_content.png";
				File folder = new File(dir_str);
		        folder.mkdirs();
		        String url = startPic.litpic;
		        File file = new File(path);
	            // Deleting first lets createNewFile succeed even when an old picture exists, so
	            // each new response replaces it.
	            file.delete();
	    	    if (file.createNewFile()) {
	    	    	String aURL = url;
	    	        Bitmap bm = null;
	    	        InputStream is = null;
	    	        FileOutputStream os = null;
	    			HttpClient client = new DefaultHttpClient();
	    			HttpGet getRequest = new HttpGet(aURL);
	    			try {
	    				HttpResponse response = client.execute(getRequest);
	    				int statusCode = response.getStatusLine().getStatusCode();
	    				if (statusCode != HttpStatus.SC_OK) {
	    					return false;
	    				}
	    				HttpEntity entity = response.getEntity();
	    				if (entity != null) {
	    					try {
	    						is = entity.getContent();
								// If decoding fails, bm is null and compress throws; the generic
								// catch below logs that and the method returns false.
								bm = BitmapFactory.decodeStream(is);
								
								os = new FileOutputStream(file);
			    	        	// The picture is re-encoded as JPEG at quality 100, whatever its
			    	        	// source format.
			    	        	bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
			    	        	os.flush();
	    						return true;
	    					} finally {
	    						if (is != null) {
	    							is.close();
	    						}
	    						// Releases the entity's content even when the try block returns
	    						// early.
	    						entity.consumeContent();
	    					}
	    				}
	    			} catch (IOException e) {
	    				// Aborting releases the connection after a failed request.
	    				getRequest.abort();
	    				Log.w(LOG_TAG, "I/O error. from " + aURL, e);
	    				
	    			} catch (IllegalStateException e) {
	    				getRequest.abort();
	    				Log.w(LOG_TAG, "Incorrect URL: " + aURL);
	    			} catch (Exception e) {
	    				getRequest.abort();
	    				Log.w(LOG_TAG, "Error " + aURL, e);
	    			} finally {
	    				if ((client instanceof AndroidHttpClient)) {
	    					((AndroidHttpClient) client).close();
	    				}
	    			}
	    	    }
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

    	return false;
    }
    
	public void getBookShell(){
		SharedPreferences preference = getSharedPreferences("init", Context.MODE_PRIVATE);
		// Defaults to true, so the shelf is requested on every run until a non-empty list has been
		// stored.
		boolean isInitBookShell = preference.getBoolean("isInitBookShell", true);
		if (isInitBookShell) {
			Database database = new DatabaseImpl(getBaseContext()); 
			RssduApi request = RssduApi.getInstance();
			try {
				ArrayList<Bookinfo> bookShell = request.getBookShell(getBaseContext(), new BookParameters());
				int length = bookShell.size();		
				if ((bookShell != null) && (length > 0)) {
					for (int i = 0; i < length; i++) {
						// Marks each book as on the shelf before saving.
						bookShell.get(i).isbookshelf = 1;
					}
					database.addBookinfo(bookShell);
					
					Intent intent = new Intent(
							"com.jalnovel.book.activity.BookShelfActivity.load_books_shelf_received");		
					// Lets a receiver registered for this action reload the shelf after the
					// insert.
					sendBroadcast(intent);
					
					// Cleared only after a non-empty insert, so an empty or failed response leaves
					// the flag set and the request is retried on the next run.
					preference.edit().putBoolean("isInitBookShell",false).commit();
				}
				database.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
}
