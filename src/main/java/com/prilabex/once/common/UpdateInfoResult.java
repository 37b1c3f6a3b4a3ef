/*
 * Profile-update reply; givingCoin is the coin bonus granted, 0 when absent.
 */
package com.prilabex.once.common;

/**
 * 修改资料返回
 */
public class UpdateInfoResult extends DataService.ResponseError {

	private int givingCoin;// 完善资料赠送的金币

	public int getGivingCoin() {
		return givingCoin;
	}
}
