/*
 * One key-value row of extra user data: infoType names the entry, infoDetail holds its value, and
 * three spare attributes and a creation time come with it.
 */
package com.prilabex.once.common;

/**
 * 用户附加信息（user_plus_info 表的一行：infoType 为键，infoDetail 为值）
 */
public class UserPlusInfo {

	private int userId;
	private String infoType;
	/**
	 * The value is always text; callers convert it as its infoType requires.
	 */
	private String infoDetail;
	private String att1;
	private String att2;
	private String att3;
	private String createTime;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getInfoType() {
		return infoType;
	}

	public void setInfoType(String infoType) {
		this.infoType = infoType;
	}

	public String getInfoDetail() {
		return infoDetail;
	}

	public void setInfoDetail(String infoDetail) {
		this.infoDetail = infoDetail;
	}

	public String getAtt1() {
		return att1;
	}

	public void setAtt1(String att1) {
		this.att1 = att1;
	}

	public String getAtt2() {
		return att2;
	}

	public void setAtt2(String att2) {
		this.att2 = att2;
	}

	public String getAtt3() {
		return att3;
	}

	public void setAtt3(String att3) {
		this.att3 = att3;
	}

	/**
	 * createTime has only a setter, so it can be stored but not read back through this class.
	 */
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
