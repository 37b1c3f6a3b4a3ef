/*
 * Reply listing a conversation's unread messages along with its details; messageList starts as an
 * empty list, not null.
 */
package com.prilabex.once.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话的未读消息<br>
 * 会话详情及未读消息列表
 */
public class MessageList extends DataService.ResponseError {

	private ChatDetail chatDetail;// 会话详情
	private List<Message> messageList = new ArrayList<>();// 未读消息

	public ChatDetail getChatDetail() {
		return chatDetail;
	}

	public List<Message> getMessageList() {
		return messageList;
	}
}
