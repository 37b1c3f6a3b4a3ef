/*
 * Server answer with one page of a question's answers plus the inherited errCode and errMsg. The
 * list starts empty, so it is not null when absent.
 */
package com.prilabex.once.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题的回答列表
 */
public class AnswerList extends DataService.ResponseError {

	private List<Answer> answerList = new ArrayList<>();// 回答
	private int isLastOne;// 1为最后一页

	public List<Answer> getAnswerList() {
		return answerList;
	}

	public int getIsLastOne() {
		return isLastOne;
	}
}
