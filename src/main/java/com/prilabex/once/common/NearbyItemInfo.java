/*
 * Row model for a post shown in a list, flattened for display: image and avatar are full
 * addresses, counters are text, and dataType tags which feed the row came from. It is passed
 * between screens and stored in a table as-is, so renaming a field changes the stored and passed
 * form.
 */
package com.prilabex.once.common;

/**
 * 列表中显示的一条动态（附近、用户动态），在界面之间以Gson传递并存入nearby_info表
 */
public class NearbyItemInfo {

	private int userId;
	private int statusesId;
	private String imageUrl;// 图片地址
	private String iconUrl;// 头像地址
	private String nickName;
	private String talk;// 文字
	private String createTime;
	/**
	 * Unlike FriendTimeLine's int praiseCount this is decimal text, so adding one needs a parse
	 * and back, e.g. "12" becomes "13".
	 */
	private String favorable;// 点赞数（十进制字符串）
	private String shareCount;// 分享数（十进制字符串）
	/**
	 * Read through isPraise() and written through setIsPraise(), the same naming as in
	 * FriendTimeLine.
	 */
	private boolean isPraise;// 是否点过赞
	/**
	 * Distinguishes rows of different feeds in the same table, e.g. "nearby".
	 */
	private String dataType;// 数据类型，如"nearby"

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getStatusesId() {
		return statusesId;
	}

	public void setStatusesId(int statusesId) {
		this.statusesId = statusesId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getTalk() {
		return talk;
	}

	public void setTalk(String talk) {
		this.talk = talk;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getFavorable() {
		return favorable;
	}

	public void setFavorable(String favorable) {
		this.favorable = favorable;
	}

	public String getShareCount() {
		return shareCount;
	}

	public void setShareCount(String shareCount) {
		this.shareCount = shareCount;
	}

	public boolean isPraise() {
		return isPraise;
	}

	public void setIsPraise(boolean isPraise) {
		this.isPraise = isPraise;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
