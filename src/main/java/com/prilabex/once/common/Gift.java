/*
 * One gift item with read-only fields: its id, name, icon key, unit price in coins, unit label and
 * how many of it the user has received.
 */
package com.prilabex.once.common;

/**
 * 礼物
 */
public class Gift {

	private int itemId;// 礼物id
	private String name;// 名称
	private String icon;// 图标key
	private int price;// 单价（金币）
	private String unit;// 单位
	private int count;// 收到的个数

	public int getItemId() {
		return itemId;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public int getPrice() {
		return price;
	}

	public String getUnit() {
		return unit;
	}

	public int getCount() {
		return count;
	}
}
