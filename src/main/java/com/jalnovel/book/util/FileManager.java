/*
 * Static helpers for files on external storage: creating directories, checking mount state and
 * free space, writing text and streams, reading cached bitmaps, deleting files and clearing the
 * WebView cache. The write helpers call mkdirs first and treat a null result as no SD card, so
 * they write only when external storage is mounted.
 */
package com.jalnovel.book.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.webkit.CacheManager;

import com.jalnovel.book.entity.BookPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileManager {

	public static final String TAG = FileManager.class.getName();


	/**
	 * 创建文件目录
	 * 
	 * @param filesDir
	 * @return
	 */
	public static File mkdirs(String filesDir) {
		File dirFile = null;
		// A non-null result only means storage was mounted, not that the directory was created;
		// when it already exists mkdirs returns false and the File is still returned.
		if (FileManager.sdExists()) {
			dirFile = new File(filesDir);
			if (dirFile.mkdirs()) { 
				Log.i(TAG, "create dir " + filesDir);
			}
		} else {
			Log.i(TAG, "sdcard does not exist");
		}
		return dirFile;
	}

	public static boolean sdExists() {
		return Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 重新设置文件修改时间
	 * 
	 * @param dir
	 * @param fileName
	 */
	public static void updateFileTime(String dir, String fileName) {
		// The new time is taken now but set on a background thread, so the change may land after
		// this method returns.
		final File file = new File(dir, fileName);
		final long newModifiedTime = System.currentTimeMillis();
		new Thread() {
			public void run() {
				file.setLastModified(newModifiedTime);
			}
		}.start();
	}

	/**  
	 * 计算sdcard上的剩余空间  
	 * @return  
	 */
	public static int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// Multiplies available blocks by block size and divides once by 1024; for example 2048
		// blocks of 4096 bytes gives 8192.
		double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat
				.getBlockSize()) / 1024;
		return (int) sdFreeMB;
	}
	
	//单位为M
	public static String getFilesize(String path){		
		DecimalFormat df = new DecimalFormat("0.#");
		File f = new File(path);
	    long fs = f.length();
		String fileS = "0";
      // Missing or empty files give "0"; otherwise bytes are divided by 1048576 and shown with at
      // most one decimal, so 1572864 bytes gives "1.5".
      if(fs > 0){
          fileS = df.format((double) fs / 1048576);
      }
		return fileS;
	}
	
	public static boolean deleteFile(String aPath) {
		if (aPath == null) {
			throw new NullPointerException("path can not be empty");
		}
		File file = new File(aPath);
		boolean isFileExists = file.exists();
		// Returns true only when the file existed and the delete succeeded; a missing path gives
		// false.
		if (isFileExists) {
			isFileExists = file.delete();
		}
		return isFileExists;
	}
	
	public static void clearWebViewCache(Context ctx) {    
		File webViewCacheDir = CacheManager.getCacheFileBaseDir(); 
		// 删除webview 缓存目录            
		if (webViewCacheDir != null && webViewCacheDir.exists()
				&& webViewCacheDir.isDirectory()) {           
			// Only direct children are deleted, so the later directory delete succeeds only if
			// that left it empty.
			File[] files = webViewCacheDir.listFiles();             
			for (File f : files) { 
				f.delete(); 
			}       
			webViewCacheDir.delete(); 
		}        
		// The two WebView databases are deleted whether or not the cache directory was found.
		ctx.deleteDatabase("webview.db");        
		ctx.deleteDatabase("webviewCache.db"); 
		}
	
	
	public static Bitmap getBitmapFromSDCard(String imageName) {
		Bitmap bitmap = null;
		// Same exact-name scan as AsyncImageLoader's disk lookup, but in BookPath's image
		// directory, matching the full name with extension and leaving the file time unchanged.
		String file_url = BookPath.getInstance().getImgPath();
		// 目录是否存在
		File cacheDir = new File(file_url);
		if (cacheDir != null && cacheDir.exists()) {// 查找sdcard
			File[] cacheFiles = cacheDir.listFiles();
			int i = 0;
			for (; i < cacheFiles.length; i++) {
				if (imageName.equals(cacheFiles[i].getName())) {
					break;
				}
			}
			if (i < cacheFiles.length) {
				bitmap = BitmapFactory.decodeFile(file_url + "/"
						+ imageName);// 这个文件是缓存文件
			}
		}
		return bitmap;
	}
	
	/**
	 * 存储文本信息到SD卡上
	 * 
	 * @param dirPath
	 *            存放存储文件的目录
	 * @param fileName
	 *            文件的名字
	 * @param msg
	 *            要存储的文本信息
	 * @return 当存储路径后存在，且存储成功时返回存储文件路径，否则返回null
	 * @throws IOException
	 */
	public static String saveToSDCard(String dirPath, String fileName,
			String msg) throws IOException {
		File rootpath = mkdirs(dirPath);
		if (rootpath != null) {
			// An existing file is overwritten, and the text is encoded with the platform default
			// charset.
			File file = new File(dirPath, fileName);
			OutputStream outstream = new FileOutputStream(file);
			outstream.write(msg.getBytes());
			outstream.close();
			return file.getPath();
		}
		return null;
	}

	/**
	 * 复制并保存文件到SD卡
	 * 
	 * @param in
	 * @param filesDir
	 * @param fileName
	 * @return
	 */
	public static boolean copyFile(InputStream in, String filesDir,
			String fileName) {
		boolean flag = false;
		try {
			File dirFile = FileManager.mkdirs(filesDir);
			if (dirFile != null) {
				// The path is filesDir and fileName joined without a separator, so filesDir must
				// end with "/".
				OutputStream out = new FileOutputStream(filesDir + fileName);
				// Copies in 1024-byte chunks until read returns -1, and closes the input stream
				// after a successful copy.
				byte[] buff = new byte[1024];
				while (true) {
					int length = in.read(buff);
					if (length == -1)
						break;
					out.write(buff, 0, length);
				}
				out.flush();
				out.close();
				in.close();
				flag = true;
			} else {
				Log.i(TAG, "Scard didn't find");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * 判断文件是否存在 Exist a file or a directory? yes:return true; no:return false
	 * 
	 * @param path
	 * @return true or false
	 */
	public static boolean exists(String path) {
		boolean isFileExist = false;
		// A null path is logged and yields false, whereas deleteFile throws for null.
		if (path == null) {
			Log.d(TAG, "exists. path is null");
		} else {
			File file = new File(path);
			isFileExist = file.exists();
		}
		return isFileExist;
	}
	
}
