/*
 * Mutable bean holding one user's profile, VIP state, account bindings, coin counts and friend
 * relation. Each field has its own getter and setter with no validation and no derived values.
 * Related fields, such as age and birthday or the three coin totals, agree only if the caller sets
 * them that way.
 */
package com.prilabex.once.common;

/**
 * 用户信息<br>
 * 
 */
public class UserInfo {
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadImgKey() {
		return headImgKey;
	}

	public void setHeadImgKey(String headImgKey) {
		this.headImgKey = headImgKey;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}

	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}

	public String getAddressCode() {
		return addressCode;
	}

	public void setAddressCode(String addressCode) {
		this.addressCode = addressCode;
	}

	public String getAddressString() {
		return addressString;
	}

	public void setAddressString(String addressString) {
		this.addressString = addressString;
	}

	/**
	 * sex is a bare int, and this class defines no mapping for its values.
	 */
	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	/**
	 * birthday is kept as text in whatever format the caller gives; it is not parsed here, and age
	 * is never computed from it.
	 */
	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getWorkTagId() {
		return workTagId;
	}

	public void setWorkTagId(int workTagId) {
		this.workTagId = workTagId;
	}

	public String getWorkTag() {
		return workTag;
	}

	public void setWorkTag(String workTag) {
		this.workTag = workTag;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getStatusesTotal() {
		return statusesTotal;
	}

	public void setStatusesTotal(int statusesTotal) {
		this.statusesTotal = statusesTotal;
	}

	public int getGiftTotal() {
		return giftTotal;
	}

	public void setGiftTotal(int giftTotal) {
		this.giftTotal = giftTotal;
	}

	/**
	 * For the boolean fields, the getter drops the field's own is-prefix (isVip() returns isVip)
	 * while the setter keeps it (setIsVip). hotStatus instead pairs isHotStatus with setHotStatus.
	 */
	public boolean isVip() {
		return isVip;
	}

	public void setIsVip(boolean isVip) {
		this.isVip = isVip;
	}

	public String getVipExpiresTime() {
		return vipExpiresTime;
	}

	/**
	 * vipExpiresTime is stored as a string and set apart from isVip, so nothing here compares the
	 * expiry with the flag.
	 */
	public void setVipExpiresTime(String vipExpiresTime) {
		this.vipExpiresTime = vipExpiresTime;
	}

	public int getVipLevel() {
		return vipLevel;
	}

	public void setVipLevel(int vipLevel) {
		this.vipLevel = vipLevel;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * bindWX and bindQQ are int flags rather than booleans; no range of values is enforced.
	 */
	public int getBindWX() {
		return bindWX;
	}

	public void setBindWX(int bindWX) {
		this.bindWX = bindWX;
	}

	public int getBindQQ() {
		return bindQQ;
	}

	public void setBindQQ(int bindQQ) {
		this.bindQQ = bindQQ;
	}

	public String getBingWxOpenid() {
		return bingWxOpenid;
	}

	public void setBingWxOpenid(String bingWxOpenid) {
		this.bingWxOpenid = bingWxOpenid;
	}

	public String getBingQqOpenid() {
		return bingQqOpenid;
	}

	public void setBingQqOpenid(String bingQqOpenid) {
		this.bingQqOpenid = bingQqOpenid;
	}

	/**
	 * coinTotal is stored on its own; nothing here recomputes it from, or checks it against,
	 * coinBuyTotal and coinUseTotal.
	 */
	public int getCoinTotal() {
		return coinTotal;
	}

	public void setCoinTotal(int coinTotal) {
		this.coinTotal = coinTotal;
	}

	public int getCoinBuyTotal() {
		return coinBuyTotal;
	}

	public void setCoinBuyTotal(int coinBuyTotal) {
		this.coinBuyTotal = coinBuyTotal;
	}

	public int getCoinUseTotal() {
		return coinUseTotal;
	}

	public void setCoinUseTotal(int coinUseTotal) {
		this.coinUseTotal = coinUseTotal;
	}

	public boolean isFriend() {
		return isFriend;
	}

	public void setIsFriend(boolean isFriend) {
		this.isFriend = isFriend;
	}

	public int getFriendStatus() {
		return friendStatus;
	}

	public void setFriendStatus(int friendStatus) {
		this.friendStatus = friendStatus;
	}

	public boolean isBlack() {
		return isBlack;
	}

	public void setIsBlack(boolean isBlack) {
		this.isBlack = isBlack;
	}

	public boolean isHotStatus() {
		return hotStatus;
	}

	public void setHotStatus(boolean hotStatus) {
		this.hotStatus = hotStatus;
	}

	/**
	 * A fresh instance holds 0 in int fields, false in boolean fields and null in string fields
	 * until a setter runs.
	 */
	private int userId;// 用户id
	private String nickName;// 昵称
	private String headImgKey;// 用户头像
	/**
	 * headImgUrl is independent of headImgKey; setting one leaves the other unchanged.
	 */
	private String headImgUrl;// 用户头像Url
	private String addressCode;// 地址编码
	private String addressString;// 地址描述
	private int sex;// 性别
	private String birthday;// 生日
	private int age;// 年龄
	private int workTagId;// 行业标签ID
	private String workTag;// 行业标签
	private String signature;// 个性签名
	private int statusesTotal;// 动态发表总数
	private int giftTotal;// 礼物总个数
	private boolean isVip;// vip是否有效
	private String vipExpiresTime;// vip到期日期
	private int vipLevel;// vip会员级别
	private String phone;// 手机号
	private int bindWX;// 是否绑定微信
	private int bindQQ;// 是否绑定qq
	private String bingWxOpenid;// 微信openid
	private String bingQqOpenid;// qq openid
	private int coinTotal;// 金币总数
	private int coinBuyTotal;// 通过购买获得的总金币
	private int coinUseTotal;// 所用出去的总金币
	private boolean hotStatus;// 热点状态
	private boolean isFriend;// 是否是好友
	private int friendStatus;// 好友状态

	/**
	 * Read by isBlack() and written by setIsBlack(); it stays false unless set.
	 */
	private boolean isBlack;

}
