/*
 * Downloads one file in the background as byte ranges fetched by DownloadThread workers, shows
 * progress in an ongoing notification and opens the package installer on success. onPreExecute
 * must run first, as execute() ensures, because it fetches the NotificationManager that download()
 * and cancelNotification use. download() makes one connection only to learn the length and size
 * the file, starts a worker per block, then polls the workers once a second until all report
 * finished. Its finally block clears the notification and tells the listener the task has ended,
 * before onPostExecute picks the installer or the error message.
 */
package com.eltatro.integralwall.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.eltatro.integralwall.f.ConnectionFactory;
import com.eltatro.integralwall.f.DownloadThread;
import com.eltatro.integralwall.param.MResource;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadTask extends AsyncTask<String, Integer, Boolean> {
	/**
	 * Total bytes, taken from the response's Content-Length.
	 */
	private int fileLength = 0;
	/**
	 * Sum of the workers' byte counts, rebuilt on each poll.
	 */
	private int downloaded = 0;
	private int threadCount = 3;
	/**
	 * Bytes per worker, rounded up so that the blocks cover the whole file.
	 */
	private int blockSize;
    /**
     * Set true by a poll in which every worker reports finished.
     */
    private boolean finished; 
	private ConnectionFactory connectionFactory;
	private String filePath;
	private RandomAccessFile outputFile; 
	private DownloadListener listener;
	private Context context;
	private int notifyId;
	private NotificationManager notificationManager;
	private Notification notification;
	private RemoteViews remoteViews;
	@Override
	protected final Boolean doInBackground(String... params) {
		 return download(params);
	}
	
	@Override
	protected final void onPostExecute(Boolean result){
		// download() never returns null, so result is always true or false here.
		if(result!=null){
			if(result){
				
				try {
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					// Opens the saved apk with the package-archive type so that the system
					// installer handles it; a failure to start it is only printed.
					intent.setDataAndType(Uri.fromFile(new File(filePath)),
							"application/vnd.android.package-archive");
					context.startActivity(intent);
				
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}else{
				// false covers a missing connection, a non-200 reply and any exception during the
				// download.
				listener.onDownloadError(context.getResources().getString(MResource.getIdByName(context, "string", "ows_net_file_not_find")));
			}
		}
		
		super.onPostExecute(result);
		
	}
	
	@Override
	protected final void onProgressUpdate(Integer... values) {
		updateProgress(values);
	}
	
	
	public DownloadTask(Context context, String filePath, int threadCount, int notifyId, DownloadListener listener) {
		this.filePath = filePath;
		this.context=context;
		this.threadCount=1;
		this.notifyId=notifyId;
		this.listener=listener;
		connectionFactory = new ConnectionFactory();
	}
	
	
	private Boolean download(String... params){
		HttpURLConnection conn = null;
		DownloadThread[] workers=new DownloadThread[threadCount];
		boolean result=false;
		try {
			
            conn = connectionFactory.openConnection(params[0]);
            if(conn == null){
            	return false;
            }
            conn.connect();
            
            // Only HTTP 200 continues; any other status, 206 included, ends with false.
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
            	conn.disconnect();
            	return false;
            }
            
            fileLength = conn.getContentLength();
            conn.disconnect();
            
            // Ceiling division: 10 bytes over 3 workers gives 4, so the ranges are 0-3, 4-7 and
            // 8-11. With one worker the block is the whole file.
            blockSize =(fileLength % threadCount)==0? fileLength / threadCount : fileLength / threadCount + 1;
            File file=new File(filePath);
            this.outputFile = new RandomAccessFile(file, "rwd");
            // The file gets its full length before any worker starts.
            outputFile.setLength(fileLength);
            outputFile.close();
            
            //启动多条线程下载文件
            finished = false;
            for(int i=0; i < threadCount; i++){     	
            	// Worker i gets the inclusive range blockSize*i to blockSize*(i+1)-1, plus a
            	// DownloadController wrapping this task.
            	DownloadThread downloadThread = new DownloadThread(new URL( params[0]),file, this.blockSize * i, ((i + 1) * this.blockSize) - 1, new DownloadController(this));
            	downloadThread.setName("Thread" + i);
            	downloadThread.start();
            	workers[i]=downloadThread;
            } 
            
            notification = new Notification();    
    		   notification.icon = MResource.getIdByName(context, "drawable", "ows_icon");
            notification.tickerText = context.getResources().getString(MResource.getIdByName(context, "string", "ows_notification_tickertext"));    
            notification.when = System.currentTimeMillis();  
            // The ongoing and no-clear flags keep the user from swiping the notification away
            // while the download runs.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.defaults = Notification.DEFAULT_LIGHTS;
            notification.ledARGB = Color.BLUE;
            notification.ledOnMS =5000;
            
            
         
            remoteViews = new RemoteViews(context.getPackageName(), MResource.getIdByName(context, "layout", "ows_notification_downloadview"));
            remoteViews.setImageViewResource(MResource.getIdByName(context, "id", "ows_image_notification"), MResource.getIdByName(context, "drawable", "ows_icon"));
    		   remoteViews.setProgressBar(MResource.getIdByName(context, "id", "ows_pb_notification"), 100, 0, false);
    		   remoteViews.setTextViewText(MResource.getIdByName(context, "id", "ows_tv_notification"), context.getResources().getString(MResource.getIdByName(context, "string", "ows_notification_download_text"))+0+"%");
            Intent nfIntent = new Intent();    
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,nfIntent, 0);
            notification.contentView = remoteViews;
            notification.contentIntent = contentIntent;
            // This first notify shows 0%; each poll below updates it.
            notificationManager.notify(notifyId, notification);
            
            while(!finished){//finished为True，即所有文件下载完毕  
                // The sum restarts at zero because each pass rebuilds it from every worker's
                // getDownloaded().
                downloaded = 0;
                finished = true;
                // Example: 512 of 2048 bytes gives (int)(0.25 * 100) = 25 for the progress update
                // after this loop.
                for(int i=0; i < workers.length; i++){
                    downloaded += workers[i].getDownloaded();
                    if(!workers[i].isFinished()){//如果发现线程未完成下载
                    	finished = false;//设置标志为false
                    }

                }  
              //进度条百分比显示
                this.updateProgress((int) (downloaded * 1.0 /fileLength * 100));
                // Polls once a second. An interrupt throws InterruptedException, which the catch
                // turns into false.
                Thread.sleep(1000);
            }
            result=true;
            
        } catch (Exception e) {
        	e.printStackTrace();
            result= false;
            
        } finally {
        		if(conn!=null){
        			conn.disconnect();
        		}
        		// This runs on every path, so the notification is removed even on success and the
        		// listener always hears that the task ended.
        		this.cancelNotification(this.notifyId);
        		this.listener.onDownloadDone(this);
        }
		return result;
	}
	
	private void updateProgress(Integer... values) {
		notification.contentView = remoteViews;
		remoteViews.setProgressBar(MResource.getIdByName(context, "id", "ows_pb_notification"), 100, values[0], false);
		// At 100 the text switches to the done string; below 100 it shows the progress text plus
		// the percentage, such as 25%.
		remoteViews.setTextViewText(MResource.getIdByName(context, "id", "ows_tv_notification"), values[0]==100?context.getResources().getString(MResource.getIdByName(context, "string", "ows_notification_download_done")):context.getResources().getString(MResource.getIdByName(context, "string", "ows_notification_progress_text"))+values[0]+"%");
		notificationManager.notify(notifyId, notification);
		super.onProgressUpdate(values);
		
	}

	@Override
	protected final void onPreExecute() {
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		super.onPreExecute();
	}
	
	@Override
    protected final void onCancelled() {
		this.cancelNotification(notifyId);
		super.onCancelled();
	}
	
	
	/**
	 * Skips the cancel if onPreExecute never fetched the manager.
	 */
	private void cancelNotification(final int notifyId) {
		if (notificationManager != null) {
			notificationManager.cancel(notifyId);
		}
	}
	
	  @Override
	    public final boolean equals(Object o) {
	        // Two tasks are equal when they write to the same file path.
	        return o instanceof DownloadTask && ((DownloadTask) o).filePath
	                .equals(filePath);
	    }

	    @Override
	    public final int hashCode() {
	        // Every task hashes alike, so hashed collections tell tasks apart only through equals,
	        // that is, by filePath.
	        return 30;
	    }

	
	
	
}
