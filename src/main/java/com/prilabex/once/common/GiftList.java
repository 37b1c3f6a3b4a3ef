/*
 * Gift catalogue reply; count is the grand total received, separate from each Gift's own count,
 * and giftList starts empty.
 */
package com.prilabex.once.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼物列表<br>
 * 礼物目录，每种礼物带有用户收到的个数；count为收到礼物的总数
 */
public class GiftList extends DataService.ResponseError {

	private int count;// 收到礼物总数
	private List<Gift> giftList = new ArrayList<>();// 礼物列表

	public int getCount() {
		return count;
	}

	public List<Gift> getGiftList() {
		return giftList;
	}
}
