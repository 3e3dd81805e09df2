/*
 * Lazily creates one shared instance and builds directory paths under the external storage root
 * for books, images and apk files.
 */
package com.jalnovel.book.entity;

import android.os.Environment;

import java.io.File;

public class BookPath {
	public static BookPath path; 
  
    // 预留，存放书  的文件夹；  
    private final String bookSavePath = "book";  
    // 预留，存放img的文件夹  
    private final String imgSavePath = "img";  
    // 预留，存放apk的文件夹  
    private final String apkSavePath = "apk";  
    // 举例、起名，存放文件夹的根目录  
    private final String rootPath = "shiyou"; 
    
    private static String sdcard;
  
    private BookPath() {  
  
    } 
  
    /**
     * Refreshes the static sdcard on every call, not only the first, so the getters use the
     * storage root seen by the latest getInstance.
     */
    public static BookPath getInstance() {  
        if (path == null) {  
            path = new BookPath();  
        }  
        
        File file = Environment.getExternalStorageDirectory();    //获取根路径
    	sdcard=file.getPath();
        return path;  
    } 
  
    /**
     * With a root of /storage/emulated/0 this returns /storage/emulated/0/shiyou/book/, ending in
     * a slash so that a file name can be appended.
     */
    public String getBookPath() {  
        return sdcard + "/" + rootPath + "/" + bookSavePath + "/";  
    }  
  
    public String getImgPath() {  
        return sdcard + "/" + rootPath + "/" + imgSavePath  + "/";  
    }  
  
    public String getApkPath() {  
        return sdcard + "/" + rootPath + "/" + apkSavePath  + "/";  
    }  
}
