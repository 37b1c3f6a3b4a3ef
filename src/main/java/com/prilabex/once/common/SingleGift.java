/*
 * Reply carrying the details of a single gift as a Gift.
 */
package com.prilabex.once.common;

/**
 * 单个礼物信息
 */
public class SingleGift extends DataService.ResponseError {

	private Gift giftInfo;// 礼物

	public Gift getGiftInfo() {
		return giftInfo;
	}
}
