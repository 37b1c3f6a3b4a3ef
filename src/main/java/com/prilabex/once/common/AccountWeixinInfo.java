/*
 * Holds WeChat login credentials. The private field names match the JSON keys, such as unionid, so
 * the fields can be filled by name.
 */
package com.prilabex.once.common;

/**
 * 微信授权信息（sns/oauth2/access_token 的返回）
 */
public class AccountWeixinInfo {

	private String access_token;
	private String openid;
	private String unionid;

	public String getAccess_token() {
		return access_token;
	}

	public String getOpenid() {
		return openid;
	}

	public String getUnionid() {
		return unionid;
	}
}
