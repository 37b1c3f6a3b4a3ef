/*
 * Paged post list reply; totalPage bounds the page index to request, and statusesList starts
 * empty.
 */
package com.prilabex.once.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态列表返回（附近动态、用户动态）
 */
public class TimeLineAll extends DataService.ResponseError {

	private int totalPage;// 总页数
	private List<FriendTimeLine> statusesList = new ArrayList<>();

	public int getTotalPage() {
		return totalPage;
	}

	public List<FriendTimeLine> getStatusesList() {
		return statusesList;
	}
}
