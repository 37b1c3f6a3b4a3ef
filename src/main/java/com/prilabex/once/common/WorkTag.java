/*
 * Holds one work-tag reply: an error code and message beside the WorkTagInfo group, each set and
 * read through a plain accessor with no checks.
 */
package com.prilabex.once.common;

/**
 * 行业标签对象<br>
 * 
 */
public class WorkTag {
	
	private int errCode;// 错误码
	private WorkTagInfo tagInfo;// 标签类组对象
	private String errMsg;// 错误信息
	
	public int getErrCode() {
		return errCode;
	}
	
	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}
	
	public WorkTagInfo getTagInfo() {
		return tagInfo;
	}
	
	public void setTagInfo(WorkTagInfo tagInfo) {
		this.tagInfo = tagInfo;
	}
	
	public String getErrMsg() {
		return errMsg;
	}
	
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
}
