/*
 * One broadcast notice: its id, post time text, sender nickname and content.
 */
package com.prilabex.once.common;

/**
 * 一条喇叭公告
 */
public class SpeakerInfo {

	/**
	 * Ids increase, so the largest one seen marks the newest notice.
	 */
	private int itemId;// 公告id，递增
	private String createTime;// yyyy-MM-dd HH:mm:ss
	private String usernick;// 发送者昵称
	private String content;

	public int getItemId() {
		return itemId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getUsernick() {
		return usernick;
	}

	public String getContent() {
		return content;
	}
}
