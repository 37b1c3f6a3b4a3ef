/*
 * Reply to sending a message: the conversation details together with the message as the server
 * stored it.
 */
package com.prilabex.once.common;

/**
 * 发送消息的返回<br>
 * 会话详情及服务端保存后的消息
 */
public class MessageGet extends DataService.ResponseError {

	private ChatDetail chatDetail;// 会话详情
	private Message messageDetail;// 消息

	public ChatDetail getChatDetail() {
		return chatDetail;
	}

	public Message getMessageDetail() {
		return messageDetail;
	}
}
