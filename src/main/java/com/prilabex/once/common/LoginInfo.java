/*
 * Login reply holding the access token, a login-method code, a new-registration flag and the
 * user's profile; only the token and the profile have setters.
 */
package com.prilabex.once.common;

/**
 * 登录返回：授权信息与用户信息
 */
public class LoginInfo extends DataService.ResponseError {

	private String accessToken;// 授权token
	private int loginWay;// 登录方式 1:qq 2:微信
	/**
	 * Compare it with 1: 1 means a new user, 0 an existing one.
	 */
	private int isNewReg;// 是否新注册用户 1:是 0:否
	private UserInfo userInfo;// 用户信息

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public int getLoginWay() {
		return loginWay;
	}

	public int getIsNewReg() {
		return isNewReg;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
