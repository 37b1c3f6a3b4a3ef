/*
 * ListView subclass for chat content; the two-argument constructor lets it be inflated from XML
 * layouts.
 */
package com.prilabex.once.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 聊天内容列表
 */
public class ChatListView extends ListView {

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
