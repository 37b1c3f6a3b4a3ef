/*
 * Describes one chat message in both directions. The sender fills the target, type, content,
 * client type and attributes; the server's saved copy adds messageId, conversationId, fromUserId
 * and the two time fields. What messageContent and attr1 to attr3 hold depends on messageType, so
 * code that reads a message must switch on the type first.
 */
package com.prilabex.once.common;

/**
 * 聊天消息<br>
 * messageType：0文字 1图片 2语音 3礼物 4问题 5回答 6打招呼 7送礼加好友；attr1~attr3 随类型而定
 */
public class Message {

	/**
	 * Generated on the client before the server assigns messageId, so it is the only id a message
	 * has until the server replies.
	 */
	private String clientMessageId;// 客户端生成的消息id
	private int toUserId;// 接收者
	private int messageType;// 消息类型
	private String messageContent;// 内容（文字，或图片、语音的七牛key）
	private int clientType;// 客户端类型，1为Android
	/**
	 * Nothing here checks the attributes against messageType; sender and receiver must agree on
	 * their meaning for each type.
	 */
	private String attr1;// 附加属性1
	private String attr2;// 附加属性2
	private String attr3;// 附加属性3
	private int messageId;// 服务端消息id
	private int conversationId;// 会话id
	private int fromUserId;// 发送者
	private String createTime;// 发送时间（显示用）
	/**
	 * Seconds as text: parse them as numbers before comparing, since string order fails when
	 * lengths differ, e.g. "999" sorts after "1000".
	 */
	private String createTimeStamp;// 发送时间戳（秒）

	public String getClientMessageId() {
		return clientMessageId;
	}

	public void setClientMessageId(String clientMessageId) {
		this.clientMessageId = clientMessageId;
	}

	public int getToUserId() {
		return toUserId;
	}

	public void setToUserId(int toUserId) {
		this.toUserId = toUserId;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	/**
	 * clientType has no getter here; it is only written and goes out with the message.
	 */
	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public String getAttr1() {
		return attr1;
	}

	public void setAttr1(String attr1) {
		this.attr1 = attr1;
	}

	public String getAttr2() {
		return attr2;
	}

	public void setAttr2(String attr2) {
		this.attr2 = attr2;
	}

	public String getAttr3() {
		return attr3;
	}

	public void setAttr3(String attr3) {
		this.attr3 = attr3;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public int getConversationId() {
		return conversationId;
	}

	public void setConversationId(int conversationId) {
		this.conversationId = conversationId;
	}

	public int getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(int fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCreateTimeStamp() {
		return createTimeStamp;
	}

	public void setCreateTimeStamp(String createTimeStamp) {
		this.createTimeStamp = createTimeStamp;
	}
}
