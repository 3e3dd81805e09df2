/*
 * Holds one offer's text fields and reward flag. The full constructor fills them once, and getters
 * read them; there are no setters.
 */
package com.eltatro.integralwall.d;

/**
 * One offer of the wall, as ResponseParser reads it; an empty one is a separator row.
 */
public final class AdItem {
	/**
	 * Each text field starts empty, so the no-argument constructor gives an item whose getters
	 * return "" rather than null. The full constructor stores its arguments as given.
	 */
	private String cid = "";
	private String title = "";
	private String iconUrl = "";
	private String summary = "";
	private String request = "";
	private String point = "";
	private String pointDescription = "";
	private String multiplier = "";
	private String other = "";
	private boolean reward;

	public AdItem() {
	}

	public AdItem(String cid, String title, String iconUrl, String summary, String request,
			String point, String pointDescription, String multiplier, String other, boolean reward) {
		this.cid = cid;
		this.title = title;
		this.iconUrl = iconUrl;
		this.summary = summary;
		this.request = request;
		this.point = point;
		this.pointDescription = pointDescription;
		this.multiplier = multiplier;
		this.other = other;
		this.reward = reward;
	}

	public String getCid() {
		return cid;
	}

	public String getTitle() {
		return title;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getSummary() {
		return summary;
	}

	public String getRequest() {
		return request;
	}

	public String getPoint() {
		return point;
	}

	public String getPointDescription() {
		return pointDescription;
	}

	public String getMultiplier() {
		return multiplier;
	}
}
