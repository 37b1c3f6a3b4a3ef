/*
 * Reply to publishing a post; it carries the new post as a FriendTimeLine.
 */
package com.prilabex.once.common;

/**
 * 发表动态返回：新动态的信息
 */
public class IssueInfoResult extends DataService.ResponseError {

	private FriendTimeLine statusedInfo;

	public FriendTimeLine getStatusedInfo() {
		return statusedInfo;
	}
}
