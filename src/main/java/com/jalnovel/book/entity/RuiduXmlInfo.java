/*
 * A plain holder for one font entry.
 */
package com.jalnovel.book.entity;

/**
 * 字体列表(typeface.xml)中的一项
 */
public class RuiduXmlInfo {
	/**
	 * Every field is public, so the setters and direct assignment change the same state.
	 */
	public int id;
	public int serverId;
	public String name;
	public String downloadPath;
	public String image;
	public String fontsize;

	public void setId(int id) {
		this.id = id;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getFontsize() {
		return fontsize;
	}

	public void setFontsize(String fontsize) {
		this.fontsize = fontsize;
	}
}
