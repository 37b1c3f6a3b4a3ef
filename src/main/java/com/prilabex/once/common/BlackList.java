/*
 * One blocked user, identified only by user id.
 */
package com.prilabex.once.common;

/**
 * 黑名单中的一个用户
 */
public class BlackList {

	private int userId;// 用户id

	public int getUserId() {
		return userId;
	}
}
