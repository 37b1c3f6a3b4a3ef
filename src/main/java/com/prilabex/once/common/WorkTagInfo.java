/*
 * Group of industry tags: a list of Tag entries, each a read-only id and name; the list starts
 * empty.
 */
package com.prilabex.once.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签类组对象<br>
 * 行业标签列表
 */
public class WorkTagInfo {

	private List<Tag> tagList = new ArrayList<>();// 标签列表

	public List<Tag> getTagList() {
		return tagList;
	}

	/**
	 * 行业标签
	 */
	public static class Tag {
		private int tagId;// 标签id
		private String tagName;// 标签名称

		public int getTagId() {
			return tagId;
		}

		public String getTagName() {
			return tagName;
		}
	}
}
