/*
 * Reply to a profile query, carrying one UserInfo on top of DataService.ResponseError.
 */
package com.prilabex.once.common;

/**
 * 用户资料返回
 */
public class FriendUserInfo extends DataService.ResponseError {

	private UserInfo userInfo;

	public UserInfo getUserInfo() {
		return userInfo;
	}
}
