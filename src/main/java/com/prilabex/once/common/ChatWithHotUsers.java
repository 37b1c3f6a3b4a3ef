/*
 * Server answer with the users chatting with a hot user and their count. chatCount is sent
 * separately from hotList, and UserId wraps each id object in the JSON.
 */
package com.prilabex.once.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 与热门用户聊天的用户<br>
 * 会员才能与热门用户聊天：正在与其聊天的用户及人数
 */
public class ChatWithHotUsers extends DataService.ResponseError {

	private int chatCount;// 正在聊天的人数
	private List<ChatWithHotUsers.UserId> hotList = new ArrayList<>();// 正在聊天的用户

	public int getChatCount() {
		return chatCount;
	}

	public List<ChatWithHotUsers.UserId> getHotList() {
		return hotList;
	}

	/** 用户id */
	public static class UserId {

		private int userId;

		public int getUserId() {
			return userId;
		}
	}
}
