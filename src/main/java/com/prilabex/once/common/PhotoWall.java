/*
 * Photo wall reply: up to five IconPhoto entries with sort values 1 to 5; the list starts empty.
 */
package com.prilabex.once.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片墙<br>
 * 用户的照片墙（最多5张，sort 1..5）
 */
public class PhotoWall extends DataService.ResponseError {

	private List<IconPhoto> imgList = new ArrayList<>();// 照片列表

	public List<IconPhoto> getImgList() {
		return imgList;
	}
}
