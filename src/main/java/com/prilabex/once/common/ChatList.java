/*
 * Server answer listing conversations with new messages; the list starts empty rather than null.
 */
package com.prilabex.once.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 有新消息的会话列表
 */
public class ChatList extends DataService.ResponseError {

	private List<ChatIDs> chatList = new ArrayList<>();// 会话

	public List<ChatIDs> getChatList() {
		return chatList;
	}
}
