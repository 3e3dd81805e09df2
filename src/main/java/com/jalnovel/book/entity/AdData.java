/*
 * Holds the reading-page ad settings as plain fields with getters and setters, and nests one OwnAd
 * holder and one GoogleAd holder.
 */
package com.jalnovel.book.entity;

/**
 * 阅读页广告的配置:是否显示,每隔几章/几页显示,自有广告和google广告
 */
public class AdData {
	/**
	 * Fields keep the Java defaults false, 0 and null until they are set, so isDisplay returns
	 * false on a fresh instance.
	 */
	private boolean display;
	private int chapterNum;
	private int pageNum;
	/**
	 * OwnAd and GoogleAd are inner classes, not static ones, so each must be created through an
	 * AdData instance, as in adData.new OwnAd().
	 */
	private OwnAd ownAd;
	private GoogleAd googleAd;

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public int getChapterNum() {
		return chapterNum;
	}

	public void setChapterNum(int chapterNum) {
		this.chapterNum = chapterNum;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public OwnAd getOwnAd() {
		return ownAd;
	}

	public void setOwnAd(OwnAd ownAd) {
		this.ownAd = ownAd;
	}

	public GoogleAd getGoogleAd() {
		return googleAd;
	}

	public void setGoogleAd(GoogleAd googleAd) {
		this.googleAd = googleAd;
	}

	/** 自有广告:图片地址,点击后的地址,显示比例 */
	public class OwnAd {
		private String url;
		private String destUrl;
		/**
		 * The ratio is stored as given, with no range check.
		 */
		private float ratio;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setDestUrl(String destUrl) {
			this.destUrl = destUrl;
		}

		public void setRatio(float ratio) {
			this.ratio = ratio;
		}
	}

	/** google广告:发布者id,显示比例 */
	public class GoogleAd {
		private String publisherId;
		private float ratio;

		public void setPublisherId(String publisherId) {
			this.publisherId = publisherId;
		}

		public float getRatio() {
			return ratio;
		}

		public void setRatio(float ratio) {
			this.ratio = ratio;
		}
	}
}
