/*
 * Payment order reply holding the order number and the prepay fields used to launch payment: app
 * id, partner id, prepay id, nonce, timestamp, package value and signature, all strings with
 * getters only.
 */
package com.prilabex.once.common;

/**
 * 微信支付订单：订单号与调起支付所需的预支付参数
 */
public class PayOrder extends DataService.ResponseError {

	private String orderNo;// 订单号
	private String appId;
	private String partnerId;// 商户号
	private String prepayId;// 预支付交易会话ID
	private String nonceStr;
	private String timeStamp;
	private String packageValue;
	private String sign;

	public String getOrderNo() {
		return orderNo;
	}

	public String getAppId() {
		return appId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public String getPrepayId() {
		return prepayId;
	}

	public String getNonceStr() {
		return nonceStr;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getPackageValue() {
		return packageValue;
	}

	public String getSign() {
		return sign;
	}
}
