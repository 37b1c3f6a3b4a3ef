/*
 * Notice list reply; limitTime is in seconds per notice, so a millisecond timer needs it times
 * 1000, e.g. 5 becomes 5000.
 */
package com.prilabex.once.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 喇叭公告列表返回
 */
public class SpeakerResponse extends DataService.ResponseError {

	private long limitTime;// 每条公告显示的秒数
	private List<SpeakerInfo> noticeList = new ArrayList<>();

	public long getLimitTime() {
		return limitTime;
	}

	public List<SpeakerInfo> getNoticeList() {
		return noticeList;
	}
}
