/*
 * One question entry with its id and text, both read-only.
 */
package com.prilabex.once.common;

/**
 * 问题
 */
public class Quesation {

	private int questionId;// 问题id
	private String questionContent;// 问题内容

	public int getQuestionId() {
		return questionId;
	}

	public String getQuestionContent() {
		return questionContent;
	}
}
