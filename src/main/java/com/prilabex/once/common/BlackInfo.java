/*
 * Server answer listing blocked users; the list starts empty, so it is not null when the field is
 * missing.
 */
package com.prilabex.once.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 黑名单
 */
public class BlackInfo extends DataService.ResponseError {

	private List<BlackList> blackList = new ArrayList<>();// 被拉黑的用户

	public List<BlackList> getBlackList() {
		return blackList;
	}
}
