/*
 * Keeps download tasks in three static concurrent maps, each keyed by download URL: running,
 * paused and waiting. Tasks move between the maps, and no more than five may run at once.
 * getInstance creates the singleton and, whenever all three maps are empty, reloads them from the
 * DownloadModel given to setDownloadMode, so setDownloadMode has to be called before getInstance.
 * The start, pause, add and remove methods hold a ReentrantLock while they move a task and call
 * start, pause or waiting on it. They report progress as broadcast intents, and a finished or
 * removed task frees a slot that one waiting task then takes.
 */
package com.caldanex.open.download;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadManagerCore {
    
    /**
     * Created on the first getInstance call; the context passed on that call is kept in mContext
     * and contexts from later calls are ignored.
     */
    private static DownloadManagerCore mDownloadManager;             // 下载管理器单一对象
    private static Context mContext;                                 // 管理器持有的上下文
    /**
     * initAllTaskStatus calls query on this object, so it must be set before the first getInstance
     * that finds the maps empty.
     */
    private static DownloadModel mDbService;                         // 管理器所持有的数据库服务对象

    /**
     * The cap is checked against mRunningTaskMap's size by startWaitingTask, startDownloadTask,
     * addDownloadTask and initAllTaskStatus.
     */
    private static final int MAX_RUNNING_SIZE = 5 ;                 // 同时请允许同时下载的数量

    /**
     * addDownloadTask refuses a URL already present in any of the three maps, and every move takes
     * the task out of one map when putting it into another.
     */
    private static Map<String, DownloadTask> mRunningTaskMap = new ConcurrentHashMap<String, DownloadTask>() ;  // 所有正在运行的下载任务目录

    private static Map<String, DownloadTask> mPauseTaskMap = new ConcurrentHashMap<String, DownloadTask>() ;    // 所有暂停的下载任务目录

    private static Map<String, DownloadTask> mWaitingTaskMap = new ConcurrentHashMap<String, DownloadTask>() ;  // 所有等待的下载任务目录

	public static String ACTION_DOWNLOAD = "android.intent.action.DOWNLOAD_BROADCAST";

    public static String DOWNLOAD_FILE_PATH_TEMP = "caldanex/books/temp/";

    public static String DOWNLOAD_FILE_PATH_FORMAT = "caldanex/books/";

    /**
     * The maps are concurrent, but each move is several calls (check, remove, put), so the lock
     * keeps a move whole. Because the lock is reentrant, removeOneUnCompleted, removeCompleted and
     * startDownloadTask can call startWaitingTask or addDownloadTask while still holding it.
     */
    private ReentrantLock lock = new ReentrantLock();

    private DownloadManagerCore(Context context) {
        
        mContext = context;
    }


    public static void setDownloadMode(DownloadModel downloadModel){
        mDbService = downloadModel;
    }

    /**
     * 得到所有的等待下载的任务
     */
    public static Map<String,DownloadTask> getWaitingTask()
    {
        // Copies into a new map, so callers can iterate or change the result without affecting the
        // manager's own map.
        Map<String,DownloadTask> cacheMap = new ConcurrentHashMap<String,DownloadTask>();
        cacheMap.putAll(mWaitingTaskMap);
        return cacheMap;
    }

    /**
     * 得到暂停下载的任务
     */
    public static Map<String,DownloadTask> getPauseTask()
    {
        Map<String,DownloadTask> cacheMap = new ConcurrentHashMap<String,DownloadTask>();
        cacheMap.putAll(mPauseTaskMap);
        return cacheMap;
    }

    /**
     * 得到正在运行下载的任务
     */
    public static Map<String,DownloadTask> getRuningTask()
    {
        Map<String,DownloadTask> cacheMap = new ConcurrentHashMap<String,DownloadTask>();
        cacheMap.putAll(mRunningTaskMap);
        return cacheMap;
    }


    /**
     * 描述：获取存在下载任务的总数
     *
     * @param need_runing 是否计入正在运行的任务
     * @param need_pause 是否计入暂停的任务
     * @param need_waiting 是否计入等待的任务
     * @return 任务总数
     */
    public static int getCountForTask(boolean need_runing, boolean need_pause, boolean need_waiting){

        // Adds the sizes of the chosen maps, e.g. 2 running, 1 paused and 3 waiting with (true,
        // false, true) gives 5.
        int count = 0;

        if(need_runing)
            count +=  mRunningTaskMap.size();
        if(need_pause)
            count += mPauseTaskMap.size();
        if(need_waiting)
            count += mWaitingTaskMap.size();

        return count;
    }
    
    public static DownloadManagerCore getInstance(Context context) {

        if(mDownloadManager == null)
            mDownloadManager = new DownloadManagerCore(context);              // 创建一个




        // Reloading only when all maps are empty stops tasks already in memory from being added
        // twice; after clearTaskMap or saveAllTaskStatus the next call reloads from the database.
        if(mRunningTaskMap.size() == 0 && mPauseTaskMap.size() == 0 && mWaitingTaskMap.size() == 0){
            initAllTaskStatus();                                 // 初始化所有下载任务中初始状态
        }

        return mDownloadManager;
    }


    public void removeAllUncompleted(){

        try {
            lock.lock();

            // Running and waiting tasks are paused before the maps are cleared; tasks in the
            // paused map get no pause call. Any exception is printed and swallowed.
            for (DownloadTask dt : mRunningTaskMap.values()) {
                dt.pause();
            }

            for (DownloadTask dt : mWaitingTaskMap.values()) {
                dt.pause();
            }

            mRunningTaskMap.clear();
            mWaitingTaskMap.clear();
            mPauseTaskMap.clear();

            mDbService.deleteAllUncompleted();

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            lock.unlock();
        }
    }
    
    /**
     * Returns the map's live key-set view, not a copy, so later moves show up in it.
     */
    public Set<String> getPauseDownloadTaskUris() {
        return mPauseTaskMap.keySet();
    }
    

    public Set<String> getRunningDownloadTaskUris() {
        return mRunningTaskMap.keySet();
    }


    private static void initAllTaskStatus(){

        /** 1. 取出所有的下载信息
         *  2. 初始化所有的map中
         */

        List<DownloadFileInfo> list = mDbService.query();

        // Records whose status is not RUNNING, WAITING or PAUSED are not loaded into any map.
        for (DownloadFileInfo df : list) {

            DownloadTask dt = new DownloadTask(df.getFileName(), df.getDownloadPath(), mContext);

            // 初始赋予都为悬挂状态
            if(mRunningTaskMap.size() < MAX_RUNNING_SIZE && TaskStatus.RUNNING.getId() == df.getDownloadStatus()){

                // A record saved as RUNNING is placed in the paused map, so nothing resumes by
                // itself after a reload. mRunningTaskMap stays empty during this loop, which means
                // the size check above always passes.
                mPauseTaskMap.put(df.getDownloadPath(), dt);
            }else if(TaskStatus.WAITING.getId() == df.getDownloadStatus()){

                mWaitingTaskMap.put(df.getDownloadPath(), dt);
            }else if(TaskStatus.PAUSED.getId() == df.getDownloadStatus()){

                mPauseTaskMap.put(df.getDownloadPath(), dt);
            }
        }
    }


    /**
     * The url extra is added only when a task is passed in; the other four extras are always set.
     */
    public void sendNotification(String title, String content, String status, boolean isComplete, DownloadTask downloadTask){
        Intent intent = new Intent(ACTION_DOWNLOAD);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("status", status);
        intent.putExtra("isComplete", isComplete);
        if(downloadTask != null){
            intent.putExtra("url",downloadTask.getmUrl());
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * 描述：等待任务启动
     *
     * @return 是否处理了等待队列
     */
    public boolean startWaitingTask(){

        try {
            lock.lock();

            // Returns true whenever there is a free slot and the waiting map is not empty, even if
            // its only key is an empty string and so no task was started.
            if(mRunningTaskMap.size() < MAX_RUNNING_SIZE){        // 当未达到最大下载的时候，就开启等待中某一个任务

                if(mWaitingTaskMap.size() > 0){               // 等待队列中的数量大于零

                    String uri = null;

                    // ConcurrentHashMap iteration order does not follow insertion order, so the
                    // promoted task is not necessarily the one that waited longest.
                    for (String u : mWaitingTaskMap.keySet()) {   // 得到一个非空字符串uri

                        if(u != null && !"".equals(u)){
                            uri = u;
                            break;
                        }
                    }

                    if(uri != null){
                        DownloadTask dt = mWaitingTaskMap.get(uri);
                        mRunningTaskMap.put(uri, dt);
                        mWaitingTaskMap.remove(uri);
                        dt.start();
                        // Here the content extra carries the URL, while the other notifications
                        // put display text in that slot.
                        sendNotification(dt.getmTaskName(),uri,"下载开始",false,dt);
                    }
                    return true;

                }
            }
            return false;
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            lock.unlock();
        }

        return false;

    }


    public boolean removeOneUnCompleted(String url){

        try {
            lock.lock();

            // Whichever map holds the URL, its task is paused, then the URL is removed from all
            // three maps and its record deleted. startWaitingTask then fills the freed slot.
            if(mRunningTaskMap.containsKey(url))
                mRunningTaskMap.get(url).pause();
            if(mPauseTaskMap.containsKey(url))
                mPauseTaskMap.get(url).pause();
            if(mWaitingTaskMap.containsKey(url))
                mWaitingTaskMap.get(url).pause();

            mRunningTaskMap.remove(url);
            mPauseTaskMap.remove(url);
            mWaitingTaskMap.remove(url);

            // 修改数据库
            mDbService.deleteByUrl(url);

            startWaitingTask();                                   // 开始一个等待任务

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {

            lock.unlock();
        }
        return true;
    }


    public boolean removeCompleted(String url){

        try {
            lock.lock();

            // Paused and waiting entries are removed before the running check, so a URL that is
            // not running is still dropped from those maps while false is returned and no waiting
            // task is promoted.
            if(mPauseTaskMap.containsKey(url)){
                mPauseTaskMap.remove(url);
            }
            if(mWaitingTaskMap.containsKey(url)){
                mWaitingTaskMap.remove(url);
            }
            if(mRunningTaskMap.containsKey(url)){
                DownloadTask dt =  mRunningTaskMap.remove(url);
                sendNotification(dt.getmTaskName(),"下载完成",dt.getmTaskName()+"下载完成",true,dt);
            }else{
                return false;
            }

            startWaitingTask();   // 启动等待队列中某一个运行

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * 描述：暂停指定的任务
     *
     * @param url 任务的下载地址
     * @return 是否暂停成功
     */
    public boolean pauseDownloadTask(String url){
        try {
            lock.lock();
            // Only running tasks can be paused; a paused, waiting or unknown URL gives false. The
            // freed running slot is not given to a waiting task here.
            if(mRunningTaskMap.containsKey(url)){
                DownloadTask dt = mRunningTaskMap.get(url);
                mRunningTaskMap.remove(url);
                dt.pause();
                mPauseTaskMap.put(url, dt);
            }else{
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            lock.unlock();
        }
        return true;
    }


    /**
     * 描述：开启任务
     *
     * @param filename 任务名
     * @param url 任务的下载地址
     * @return 是否开启成功
     */
    public boolean startDownloadTask(String filename, String url){

        try {
            lock.lock();

            // 正在下载中，不做操作
            if(mRunningTaskMap.containsKey(url)){
                return false;
            }

            // 暂停状态中
            if(mPauseTaskMap.containsKey(url)){
                DownloadTask dt = mPauseTaskMap.get(url);
                // With five tasks already running, the paused task is moved to waiting and false
                // is returned, even though the task is now queued.
                if(mRunningTaskMap.size() >= MAX_RUNNING_SIZE){
                    dt.waiting();
                    mPauseTaskMap.remove(url);
                    mWaitingTaskMap.put(url,dt);
                    return false;
                }
                dt.start();
                sendNotification(dt.getmTaskName(),"正在下载",dt.getmTaskName()+"下载开始",false,dt);

                mPauseTaskMap.remove(url);
                mRunningTaskMap.put(url,dt);

            }else if(mWaitingTaskMap.containsKey(url)){    // 等待状态中的
                DownloadTask dt = mWaitingTaskMap.get(url);
                // With five tasks already running, a waiting task stays where it is and false is
                // returned.
                if(mRunningTaskMap.size() >= MAX_RUNNING_SIZE){
                    return false;
                }
                dt.start();

                sendNotification(dt.getmTaskName(),url,dt.getmTaskName()+"下载开始",false,dt);

                mWaitingTaskMap.remove(url);
                mRunningTaskMap.put(url,dt);
            }else{               // 新的任务
                // A URL in no map is passed to addDownloadTask, which may start or queue it. Its
                // result is ignored, so this path returns true.
                addDownloadTask(filename, url);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            lock.unlock();
        }
        return true;
    }


    /**
     * 描述：添加一个新的下载任务
     *
     * @param taskName 任务名
     * @param url 任务的下载地址
     * @return 是否添加成功
     */
    public boolean addDownloadTask(String taskName, String url){ // url即是这个任务的key

        try {
            lock.lock();

            // 先判断是否已经存在

            if(mRunningTaskMap.containsKey(url) || mPauseTaskMap.containsKey(url) || mWaitingTaskMap.containsKey(url))
                return false;

            // Starts at once while fewer than five are running. With five running, a sixth URL is
            // put in the waiting map and marked waiting.
            if(mRunningTaskMap.size() < MAX_RUNNING_SIZE){

                DownloadTask dt = new DownloadTask(taskName, url, mContext);

                mRunningTaskMap.put(url, dt);
                dt.start();

                sendNotification(dt.getmTaskName(),"下载中",dt.getmTaskName()+"开始下载",false,dt);

            }else{

                DownloadTask dt = new DownloadTask(taskName, url, mContext);

                mWaitingTaskMap.put(url, dt);
                dt.waiting();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            lock.unlock();
        }
        return true;
    }


    /**
     * Runs without the lock. Every task, whichever map it is in, is saved with the PAUSED status;
     * running and waiting tasks are paused first. The maps end up empty, so the next getInstance
     * reloads from the database.
     */
    public void saveAllTaskStatus(){

        for(DownloadTask dt :mPauseTaskMap.values()){

            DownloadFileInfo fInfo = mDbService.query(dt.getmUrl());
            fInfo.setDownloadStatus(TaskStatus.PAUSED.getId());
            mDbService.update(fInfo);
        }

        mPauseTaskMap.clear();

        for(DownloadTask dt :mRunningTaskMap.values()){   // 只要调用了save，则 静态变量中的所有的任务都清空掉

            DownloadFileInfo fInfo = mDbService.query(dt.getmUrl());
            dt.pause();
            fInfo.setDownloadStatus(TaskStatus.PAUSED.getId());
            mDbService.update(fInfo);
        }

        mRunningTaskMap.clear();


        for(DownloadTask dt :mWaitingTaskMap.values()){

            DownloadFileInfo fInfo = mDbService.query(dt.getmUrl());
            dt.pause();
            fInfo.setDownloadStatus(TaskStatus.PAUSED.getId());
            mDbService.update(fInfo);
        }

        mWaitingTaskMap.clear();
    }

    /**
     * Empties memory only: tasks are not paused and the database is not touched.
     */
    public static void clearTaskMap(){
        mRunningTaskMap.clear();
        mPauseTaskMap.clear();
        mWaitingTaskMap.clear();
    }
}
