/*
 * Payment status reply; userInfo carries the profile after the payment is credited.
 */
package com.prilabex.once.common;

/**
 * 订单支付状态：已支付时带回入账后的用户信息
 */
public class PayStatus extends DataService.ResponseError {

	private UserInfo userInfo;

	public UserInfo getUserInfo() {
		return userInfo;
	}
}
