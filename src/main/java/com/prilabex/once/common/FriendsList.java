/*
 * Friend list reply; friendList starts as an empty list rather than null, so callers can loop over
 * it directly.
 */
package com.prilabex.once.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友列表
 */
public class FriendsList extends DataService.ResponseError {

	private List<UserInfo> friendList = new ArrayList<>();// 好友

	public List<UserInfo> getFriendList() {
		return friendList;
	}
}
