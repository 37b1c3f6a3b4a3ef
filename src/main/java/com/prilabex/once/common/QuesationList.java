/*
 * One page of questions for a conversation; isLastOne equals 1 on the final page, so paging stops
 * there.
 */
package com.prilabex.once.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话的问题列表
 */
public class QuesationList extends DataService.ResponseError {

	private List<Quesation> questionList = new ArrayList<>();// 问题
	private int isLastOne;// 1为最后一页

	public List<Quesation> getQuestionList() {
		return questionList;
	}

	public int getIsLastOne() {
		return isLastOne;
	}
}
