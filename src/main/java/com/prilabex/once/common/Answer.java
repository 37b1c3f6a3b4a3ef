/*
 * One answer to a chat question, with its id and text as read from the server.
 */
package com.prilabex.once.common;

/**
 * 回答
 */
public class Answer {

	private int answerId;// 回答id
	private String answerContent;// 回答内容

	public int getAnswerId() {
		return answerId;
	}

	public String getAnswerContent() {
		return answerContent;
	}
}
