/*
 * Holds one download record: its database id, display name, remote URL, local path, total and
 * downloaded byte counts, start time, status code, file suffix, range, start/end time strings and
 * content type. Getters are public but every setter is package-private, so only code in the
 * download package can fill or change a record. DownloadManagerCore reads these records from
 * DownloadModel.query, checks their status against TaskStatus ids and writes the paused status
 * back through DownloadModel.update.
 */
package com.caldanex.open.download;

public class DownloadFileInfo {
    /**
     * Only this id's getter is package-private among the getters, so code outside the download
     * package cannot read it.
     */
    private int id;                         // 数据库中对应的ID
    private String fileName;                // 赋予的文件名
    private String downloadPath;            // 下载地址
    private String localPath;               // 本地存储地址
    private long countSize;                 // 文件总共大小
    private long currentSize;               // 当前下载到的大小
    private long startDate;                 // 开始下载的时间
    /**
     * Holds a TaskStatus id: DownloadManagerCore compares it with the getId() of RUNNING, WAITING
     * and PAUSED when reloading tasks, and stores the PAUSED id when saving.
     */
    private int downloadStatus;				// 当前文件的下载状态
    /**
     * postfix and contentType start as empty strings rather than null, so their getters return ""
     * on a record whose setter was never called.
     */
    private String postfix = "";			// 后缀名

    private int range;
    private String startTime;
    private String endTime;
    private String contentType = "";

	public String getContentType() {
		return contentType;
	}

	/**
	 * The setter name starts with a lowercase "c", unlike its getter, so callers must use this
	 * exact spelling.
	 */
	void setcontentType(String contentType) {
		this.contentType = contentType;
	}

	public String getStartTime() {
		return startTime;
	}

	void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getPostfix() {
		return postfix;
	}

	void setPostfix(String postfix) {
		this.postfix = postfix;
	}


    public int getRange() {
		return range;
	}

	void setRange(int range) {
		this.range = range;
	}

	public String getLocalPath() {
        return localPath;
    }
    
    void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
    int getId() {
        return id;
    }
    
    void setId(int id) {
        this.id = id;
    }
    public String getFileName() {
        return fileName;
    }
    
    void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public String getDownloadPath() {
        return downloadPath;
    }
    
    void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
    public long getCountSize() {
        return countSize;
    }
    
    void setCountSize(long countSize) {
        this.countSize = countSize;
    }
    
    public long getCurrentSize() {
        return currentSize;
    }
    
    void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }
    
    public long getStartDate() {
        return startDate;
    }
    
    void setStartDate(long startDate) {
        this.startDate = startDate;
    }
    
    public int getDownloadStatus() {
        return downloadStatus;
    }
    
    void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
      
    /**
     * Prints only id through downloadStatus; postfix, range, startTime, endTime and contentType do
     * not appear in the text.
     */
    @Override
    public String toString() {
        return "DownloadFileInfo [id="
                + id
                + ", fileName = "
                + fileName
                + ", downloadPath = "
                + downloadPath
                + ", localPath = "
                + localPath
                + ", countSize = "
                + countSize
                + ", currentSize = "
                + currentSize
                + ", startDate = "
                + startDate
                + ", downloadStatus = "
                + downloadStatus + "]";
    }
}
