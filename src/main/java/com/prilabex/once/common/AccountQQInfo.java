/*
 * Holds QQ login credentials; field names match the JSON keys, e.g. access_token.
 */
package com.prilabex.once.common;

/**
 * QQ授权信息（Tencent.login 的返回）
 */
public class AccountQQInfo {

	private String openid;
	private String access_token;

	public String getOpenid() {
		return openid;
	}

	public String getAccess_token() {
		return access_token;
	}
}
