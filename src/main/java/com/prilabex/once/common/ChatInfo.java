/*
 * Server answer wrapping the conversation with one user. chatInfo is null when the call failed.
 */
package com.prilabex.once.common;

/**
 * 会话信息<br>
 * 与某个用户的会话（没有则由服务端新建）
 */
public class ChatInfo extends DataService.ResponseError {

	private ChatDetail chatInfo;// 会话

	public ChatDetail getChatInfo() {
		return chatInfo;
	}
}
