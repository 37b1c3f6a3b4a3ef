/*
 * Holds one timeline post as the server returns it: ids, text, an image described by its storage
 * key, byte size and pixel size, the post time, and the praise and share counters, each with a
 * plain getter and setter.
 */
package com.prilabex.once.common;

/**
 * 一条动态（服务端返回的字段）
 */
public class FriendTimeLine {

	private int statusesId;// 动态id
	private int userId;// 发布者id
	private String content;// 文字
	private String imgKey;// 图片七牛key
	/**
	 * Size, width and height of the image named by imgKey; all stay 0 when never set.
	 */
	private int imgSize;// 图片字节数
	private int imgWidth;
	private int imgHeight;
	/**
	 * Kept as the server's text, not parsed; because the format is fixed-width with the largest
	 * unit first, comparing two such strings gives time order.
	 */
	private String createTime;// 发布时间 yyyy-MM-dd HH:mm:ss
	private int praiseCount;// 点赞数
	private int shareCount;// 分享数
	/**
	 * Reached through isPraise() and setIsPraise(); it depends on who fetched the post, unlike
	 * praiseCount, which is one total for everyone.
	 */
	private boolean isPraise;// 当前用户是否点过赞

	public int getStatusesId() {
		return statusesId;
	}

	public void setStatusesId(int statusesId) {
		this.statusesId = statusesId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImgKey() {
		return imgKey;
	}

	public void setImgKey(String imgKey) {
		this.imgKey = imgKey;
	}

	public int getImgSize() {
		return imgSize;
	}

	public void setImgSize(int imgSize) {
		this.imgSize = imgSize;
	}

	public int getImgWidth() {
		return imgWidth;
	}

	public void setImgWidth(int imgWidth) {
		this.imgWidth = imgWidth;
	}

	public int getImgHeight() {
		return imgHeight;
	}

	public void setImgHeight(int imgHeight) {
		this.imgHeight = imgHeight;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public int getShareCount() {
		return shareCount;
	}

	public void setShareCount(int shareCount) {
		this.shareCount = shareCount;
	}

	public boolean isPraise() {
		return isPraise;
	}

	public void setIsPraise(boolean isPraise) {
		this.isPraise = isPraise;
	}
}
