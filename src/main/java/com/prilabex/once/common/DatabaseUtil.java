/*
 * Stores and reads app data in a local database through DBHelper, across the tables user_info,
 * message_info, chat_info, nearby_info, hot_info and user_plus_info. Each method creates its own
 * DBHelper, opens it, runs its select, insert, update or delete (or a loop of them), and closes it
 * in finally, so calls share no connection state and need no set-up order. Writes report 1 or 0,
 * or a row count, and caught exceptions end in that same 0. Reads return an empty list when
 * nothing matches and null after a caught exception. Several saves first delete the row with the
 * same key and then insert, so saving again replaces the stored row.
 */
package com.prilabex.once.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库操作工具类
 * 
 */
public class DatabaseUtil {
	
	/**
	 * 存储登录用户
	 */
	public static int saveUser(Context ctx,LoginInfo loginInfo){
		// helper stays null until its constructor returns, so finally skips the close when
		// construction itself threw.
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();

			// A LoginInfo without a UserInfo makes the next call throw NullPointerException inside
			// try, which is printed and ends in return 0.
			UserInfo info = loginInfo.getUserInfo();
			
			// Deleting any row with this userId before the insert makes saving act as a replace,
			// so repeated saves for one user leave one row rather than a stack of duplicates.
			helper.delete("user_info",
					"userId=?", new String[] { info.getUserId()+"" });
			
			ContentValues cv = new ContentValues();
			
			// The login-level fields (token, login way, new-registration flag) share the row with
			// the profile fields, so getInfoOfUser and getMutilInfoOfUser return both together in
			// one map.
			cv.put("accessToken", loginInfo.getAccessToken());
			cv.put("loginWay", loginInfo.getLoginWay());
			cv.put("isNewReg", loginInfo.getIsNewReg());
			
			cv.put("userId", info.getUserId());
			cv.put("nickName", info.getNickName());
			cv.put("headImgKey", info.getHeadImgKey());
			cv.put("headImgUrl", info.getHeadImgUrl());
			cv.put("addressCode", info.getAddressCode());
			cv.put("addressString", info.getAddressString());
			cv.put("sex", info.getSex());
			cv.put("birthday", info.getBirthday());
			cv.put("age", info.getAge());
			
			cv.put("workTagId", info.getWorkTagId());
			cv.put("workTag", info.getWorkTag());
			cv.put("signature", info.getSignature());
			cv.put("statusesTotal", info.getStatusesTotal());
			cv.put("giftTotal", info.getGiftTotal());
			// Booleans are written as the strings "true" or "false". getUser turns them back with
			// Boolean.parseBoolean, which gives true only for "true" in any case, so writer and
			// readers must keep this text form.
			cv.put("isVip", String.valueOf(info.isVip()));
			cv.put("vipExpiresTime", info.getVipExpiresTime());
			cv.put("vipLevel", info.getVipLevel());
			cv.put("phone", info.getPhone());
			cv.put("bindWX", info.getBindWX());
			cv.put("bindQQ", info.getBindQQ());
			cv.put("bingWxOpenid", info.getBingWxOpenid());
			cv.put("bingQqOpenid", info.getBingQqOpenid());
			cv.put("coinTotal", info.getCoinTotal());
			cv.put("coinBuyTotal", info.getCoinBuyTotal());
			cv.put("coinUseTotal", info.getCoinUseTotal());
			cv.put("isFriend", String.valueOf(info.isFriend()));
			cv.put("isBlack", String.valueOf(info.isBlack()));
			cv.put("friendStatus", info.getFriendStatus());
			long res = helper.insert("user_info", cv);

			// Only a positive insert result counts as stored; any other result, or an exception,
			// falls through to return 0.
			if (res > 0) {
				return 1;  //存储成功
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	}
	
	/**
	 * 根据用户id获取用户信息(登录方式/登录信息)
	 */
	public static List<Map<String, String>> getInfoOfUser(Context ctx,int userId,String order,String limit){
		
		// Starts empty so that no matching rows, or a null cursor from select, both give an empty
		// list; only a caught exception turns it into null, so callers can tell a failed read from
		// an empty one.
		List<Map<String, String>> res = new ArrayList<Map<String, String>>();
		DBHelper helper = null;
		try {
			ContentValues cv = new ContentValues();
			// The id goes in as text and this pair is handed to select as the match condition,
			// together with the caller's order and limit strings.
			cv.put("userId", userId+"");
			
			helper = new DBHelper(ctx);
			helper.openDatabase();
			Cursor c = helper.select("user_info", cv, order,limit);
			if (c != null) {
				while (c.moveToNext()) {

					// Every column is read with getString, so numbers come back as text (an age of
					// 25 as "25") and booleans as the "true"/"false" text saveUser wrote; map2user
					// converts such a map back into a UserInfo.
					Map<String, String> userMap = new HashMap<String, String>();
					userMap.put("accessToken", c.getString(c.getColumnIndex("accessToken")));
					userMap.put("loginWay", c.getString(c.getColumnIndex("loginWay")));	
					userMap.put("isNewReg", c.getString(c.getColumnIndex("isNewReg")));	
					
					userMap.put("userId", c.getString(c.getColumnIndex("userId")));
					userMap.put("nickName", c.getString(c.getColumnIndex("nickName")));
					userMap.put("headImgKey", c.getString(c.getColumnIndex("headImgKey")));
					userMap.put("headImgUrl", c.getString(c.getColumnIndex("headImgUrl")));
					userMap.put("addressCode", c.getString(c.getColumnIndex("addressCode")));
					userMap.put("addressString", c.getString(c.getColumnIndex("addressString")));
					userMap.put("sex", c.getString(c.getColumnIndex("sex")));
					userMap.put("birthday", c.getString(c.getColumnIndex("birthday")));
					userMap.put("age", c.getString(c.getColumnIndex("age")));
					
					userMap.put("workTagId", c.getString(c.getColumnIndex("workTagId")));
					userMap.put("workTag", c.getString(c.getColumnIndex("workTag")));
					userMap.put("signature", c.getString(c.getColumnIndex("signature")));
					userMap.put("statusesTotal", c.getString(c.getColumnIndex("statusesTotal")));
					userMap.put("giftTotal", c.getString(c.getColumnIndex("giftTotal")));
					userMap.put("isVip", c.getString(c.getColumnIndex("isVip")));
					userMap.put("vipExpiresTime", c.getString(c.getColumnIndex("vipExpiresTime")));
					userMap.put("vipLevel", c.getString(c.getColumnIndex("vipLevel")));
					userMap.put("phone", c.getString(c.getColumnIndex("phone")));
					userMap.put("bindWX", c.getString(c.getColumnIndex("bindWX")));
					userMap.put("bindQQ", c.getString(c.getColumnIndex("bindQQ")));
					userMap.put("bingWxOpenid", c.getString(c.getColumnIndex("bingWxOpenid")));
					userMap.put("bingQqOpenid", c.getString(c.getColumnIndex("bingQqOpenid")));
					userMap.put("coinTotal", c.getString(c.getColumnIndex("coinTotal")));
					userMap.put("coinBuyTotal", c.getString(c.getColumnIndex("coinBuyTotal")));
					userMap.put("coinUseTotal", c.getString(c.getColumnIndex("coinUseTotal")));
					userMap.put("isFriend", c.getString(c.getColumnIndex("isFriend")));
					userMap.put("isBlack", c.getString(c.getColumnIndex("isBlack")));
					userMap.put("friendStatus", c.getString(c.getColumnIndex("friendStatus")));
					
					res.add(userMap);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// null rather than an empty list tells the caller the read failed.
			res = null;
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return res;
	}
	
	/**
	 * 根据用户id获取用户信息
	 */
	public static UserInfo getUser(Context ctx,int userId,String order,String limit){
		
		// Stays null when no row matches, so a null return means either not found or a failed
		// read.
		UserInfo info = null;
		DBHelper helper = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put("userId", userId+"");
			
			helper = new DBHelper(ctx);
			helper.openDatabase();
			Cursor c = helper.select("user_info", cv, order,limit);
			if (c != null) {
				// Each matching row builds a fresh UserInfo that replaces the previous one, so
				// with several rows the last one in the given order is returned; order and limit
				// decide which row wins. The login-level columns accessToken, loginWay and
				// isNewReg are not copied.
				while (c.moveToNext()) {

					info = new UserInfo();
					info.setUserId(c.getInt(c.getColumnIndex("userId")));
					info.setNickName(c.getString(c.getColumnIndex("nickName")));
					info.setHeadImgKey(c.getString(c.getColumnIndex("headImgKey")));
					info.setHeadImgUrl(c.getString(c.getColumnIndex("headImgUrl")));
					info.setAddressCode(c.getString(c.getColumnIndex("addressCode")));
					info.setAddressString(c.getString(c.getColumnIndex("addressString")));
					info.setSex(c.getInt(c.getColumnIndex("sex")));
					info.setBirthday(c.getString(c.getColumnIndex("birthday")));
					info.setAge(c.getInt(c.getColumnIndex("age")));
					
					info.setWorkTagId(c.getInt(c.getColumnIndex("workTagId")));
					info.setWorkTag(c.getString(c.getColumnIndex("workTag")));
					info.setSignature(c.getString(c.getColumnIndex("signature")));
					info.setStatusesTotal(c.getInt(c.getColumnIndex("statusesTotal")));
					info.setGiftTotal(c.getInt(c.getColumnIndex("giftTotal")));
					// isVip, isFriend and isBlack are parsed from saveUser's text; any value other
					// than "true" in any case, including a null column, gives false.
					info.setIsVip(Boolean.parseBoolean(c.getString(c.getColumnIndex("isVip"))));
					info.setVipExpiresTime(c.getString(c.getColumnIndex("vipExpiresTime")));
					info.setVipLevel(c.getInt(c.getColumnIndex("vipLevel")));
					info.setPhone(c.getString(c.getColumnIndex("phone")));
					info.setBindWX(c.getInt(c.getColumnIndex("bindWX")));
					info.setBindQQ(c.getInt(c.getColumnIndex("bindQQ")));
					info.setBingWxOpenid(c.getString(c.getColumnIndex("bingWxOpenid")));
					info.setBingQqOpenid(c.getString(c.getColumnIndex("bingQqOpenid")));
					info.setCoinTotal(c.getInt(c.getColumnIndex("coinTotal")));
					info.setCoinBuyTotal(c.getInt(c.getColumnIndex("coinBuyTotal")));
					info.setCoinUseTotal(c.getInt(c.getColumnIndex("coinUseTotal")));
					info.setIsFriend(Boolean.parseBoolean(c.getString(c.getColumnIndex("isFriend"))));
					info.setIsBlack(Boolean.parseBoolean(c.getString(c.getColumnIndex("isBlack"))));
					info.setFriendStatus(c.getInt(c.getColumnIndex("friendStatus")));	
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return info;
	}
	
	/**
	 * 获取用户
	 */
	public static UserInfo map2user(Map<String, String> map){
		
		// Rebuilds a UserInfo from a row map such as getInfoOfUser returns, passing numeric text
		// through Util.str2int and boolean text through Util.str2boolean.
		UserInfo user = new UserInfo();
		user.setUserId(Util.str2int(map.get("userId")));
		user.setNickName(map.get("nickName"));
		user.setHeadImgKey(map.get("headImgKey"));
		user.setHeadImgUrl(map.get("headImgUrl"));
		user.setAddressCode(map.get("addressCode"));
		user.setAddressString(map.get("addressString"));
		// sex, age, isVip, bindWX, bindQQ, isFriend and isBlack are set only when their key is
		// present, so a map without them leaves the new UserInfo's starting values. The other
		// numeric fields always go through str2int, even when map.get returns null for a missing
		// key.
		if(map.containsKey("sex")){
			user.setSex(Util.str2int(map.get("sex")));
		}	
		user.setBirthday(map.get("birthday"));
		if(map.containsKey("age")){
			user.setAge(Util.str2int(map.get("age")));
		}
		
		user.setWorkTagId(Util.str2int(map.get("workTagId")));
		user.setWorkTag(map.get("workTag"));
		user.setSignature(map.get("signature"));
		user.setStatusesTotal(Util.str2int(map.get("statusesTotal")));
		user.setGiftTotal(Util.str2int(map.get("giftTotal")));
		if(map.containsKey("isVip")){
			user.setIsVip(Util.str2boolean(map.get("isVip")));
		}	
		user.setVipExpiresTime(map.get("vipExpiresTime"));
		user.setVipLevel(Util.str2int(map.get("vipLevel")));
		user.setPhone(map.get("phone"));
		if(map.containsKey("bindWX")){
			user.setBindWX(Util.str2int(map.get("bindWX")));
		}	
		if(map.containsKey("bindQQ")){
			user.setBindQQ(Util.str2int(map.get("bindQQ")));
		}
		user.setBingWxOpenid(map.get("bingWxOpenid"));
		user.setBingQqOpenid(map.get("bingQqOpenid"));
		user.setCoinTotal(Util.str2int(map.get("coinTotal")));
		user.setCoinBuyTotal(Util.str2int(map.get("coinBuyTotal")));
		user.setCoinUseTotal(Util.str2int(map.get("coinUseTotal")));
		if(map.containsKey("isFriend")){
			user.setIsFriend(Util.str2boolean(map.get("isFriend")));
		}		
		if(map.containsKey("isBlack")){
			user.setIsBlack(Util.str2boolean(map.get("isBlack")));
		}		
		user.setFriendStatus(Util.str2int(map.get("friendStatus")));
		return user;
	}
	
	/**
	 * 自定义多条件查询用户信息
	 */
	public static List<Map<String, String>> getMutilInfoOfUser(Context ctx,ContentValues cv,String order,String limit){
		
		// Reads rows into maps exactly as getInfoOfUser does, but all match conditions come from
		// the caller's cv, which may carry several column/value pairs.
		List<Map<String, String>> res = new ArrayList<Map<String, String>>();
		DBHelper helper = null;
		try {
			
			helper = new DBHelper(ctx);
			helper.openDatabase();
			Cursor c = helper.select("user_info", cv, order,limit);
			if (c != null) {
				while (c.moveToNext()) {
					
					Map<String, String> userMap = new HashMap<String, String>();
					userMap.put("accessToken", c.getString(c.getColumnIndex("accessToken")));
					userMap.put("loginWay", c.getString(c.getColumnIndex("loginWay")));	
					userMap.put("isNewReg", c.getString(c.getColumnIndex("isNewReg")));	
					
					userMap.put("userId", c.getString(c.getColumnIndex("userId")));
					userMap.put("nickName", c.getString(c.getColumnIndex("nickName")));
					userMap.put("headImgKey", c.getString(c.getColumnIndex("headImgKey")));
					userMap.put("headImgUrl", c.getString(c.getColumnIndex("headImgUrl")));
					userMap.put("addressCode", c.getString(c.getColumnIndex("addressCode")));
					userMap.put("addressString", c.getString(c.getColumnIndex("addressString")));
					userMap.put("sex", c.getString(c.getColumnIndex("sex")));
					userMap.put("birthday", c.getString(c.getColumnIndex("birthday")));
					userMap.put("age", c.getString(c.getColumnIndex("age")));
					
					userMap.put("workTagId", c.getString(c.getColumnIndex("workTagId")));
					userMap.put("workTag", c.getString(c.getColumnIndex("workTag")));
					userMap.put("signature", c.getString(c.getColumnIndex("signature")));
					userMap.put("statusesTotal", c.getString(c.getColumnIndex("statusesTotal")));
					userMap.put("giftTotal", c.getString(c.getColumnIndex("giftTotal")));
					userMap.put("isVip", c.getString(c.getColumnIndex("isVip")));
					userMap.put("vipExpiresTime", c.getString(c.getColumnIndex("vipExpiresTime")));
					userMap.put("vipLevel", c.getString(c.getColumnIndex("vipLevel")));
					userMap.put("phone", c.getString(c.getColumnIndex("phone")));
					userMap.put("bindWX", c.getString(c.getColumnIndex("bindWX")));
					userMap.put("bindQQ", c.getString(c.getColumnIndex("bindQQ")));
					userMap.put("bingWxOpenid", c.getString(c.getColumnIndex("bingWxOpenid")));
					userMap.put("bingQqOpenid", c.getString(c.getColumnIndex("bingQqOpenid")));
					userMap.put("coinTotal", c.getString(c.getColumnIndex("coinTotal")));
					userMap.put("coinBuyTotal", c.getString(c.getColumnIndex("coinBuyTotal")));
					userMap.put("coinUseTotal", c.getString(c.getColumnIndex("coinUseTotal")));
					userMap.put("isFriend", c.getString(c.getColumnIndex("isFriend")));
					userMap.put("isBlack", c.getString(c.getColumnIndex("isBlack")));
					userMap.put("friendStatus", c.getString(c.getColumnIndex("friendStatus")));
					
					res.add(userMap);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = null;
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return res;
	}
	
	/**
	 * 更新用户信息
	 */
	public static long updateMutilUser(Context ctx,ContentValues values,String where,String[] whereArgs){
		// Starts at 0, so a caught exception returns the same value as an update that changed
		// nothing.
		long count = 0;
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			// where and whereArgs reach update unchanged, and its count is returned as is rather
			// than collapsed to 1 or 0.
			count = helper.update("user_info", values, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return count;
	}
	
	/**
	 * 更新指定id的个人信息
	 */
	public static int updateInfoOfUser(Context ctx,ContentValues cv,int userId){
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			// Rows are matched on userId, the same key saveUser replaces by; only the columns
			// placed in cv are written.
			long res = helper.update("user_info", cv,
					"userId=?", new String[] { userId+"" });

			// Any positive count gives 1, whatever the actual number of rows changed.
			if (res > 0) {
				return 1;
			}
		} catch (Exception e) {
			// 更新失败时返回0
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	}
	
	/**
	 * 存储聊天内容
	 */
	public static int saveMessage(Context ctx,int userId,Message message){
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			
			// clientMessageId is the key for replacing: any earlier row with it is deleted before
			// the insert, so saving the same message again updates the stored copy instead of
			// adding a second one.
			helper.delete("message_info",
					"clientMessageId=?",new String[] { message.getClientMessageId() });
			
			ContentValues cv = new ContentValues();
			// userId comes from the caller, not from the message, and it is the column that
			// getMessageList, getMessage and getSpecificMessage filter on.
			cv.put("userId", userId);
			cv.put("clientMessageId", message.getClientMessageId());
			cv.put("toUserId", message.getToUserId());
			cv.put("messageType", message.getMessageType());
			cv.put("messageContent", message.getMessageContent());
			cv.put("attr1", message.getAttr1());
			cv.put("attr2", message.getAttr2());
			cv.put("attr3", message.getAttr3());
			cv.put("messageId", message.getMessageId());
			cv.put("conversationId", message.getConversationId());
			cv.put("fromUserId", message.getFromUserId());
			cv.put("createTime", message.getCreateTime());
			cv.put("createTimeStamp", message.getCreateTimeStamp());
			long res = helper.insert("message_info", cv);

			if (res > 0) {
				return 1;  //存储成功
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	}
	
	/**
	 * 删除指定id的聊天列表
	 */
	public static int deleteMessageList(Context ctx,int userId,int conversationid){
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			// The column array and the value array are paired by position: "userId" goes with the
			// first value and "conversationId" with the second.
			long res = helper.delete("message_info", 
					new String[]{"userId","conversationId"}, 
					new String[]{ userId+"",conversationid+"" });

			// 1 when at least one row was removed; 0 when none matched or an exception was caught.
			if (res > 0) {
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	}
	
	/**
	 * 存储聊天内容(列表)
	 */
	public static void saveMessageList(Context ctx,int userId,List<Message> messageList){
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			
			// Each message gets the same delete-then-insert as saveMessage, but insert results are
			// not checked and nothing is reported back. An exception ends the loop, so messages
			// before it stay saved and later ones are skipped.
			for(Message message:messageList){
				helper.delete("message_info",
						"clientMessageId=?",new String[] { message.getClientMessageId() });
				
				ContentValues cv = new ContentValues();
				cv.put("userId", userId);
				cv.put("clientMessageId", message.getClientMessageId());
				cv.put("toUserId", message.getToUserId());
				cv.put("messageType", message.getMessageType());
				cv.put("messageContent", message.getMessageContent());
				cv.put("attr1", message.getAttr1());
				cv.put("attr2", message.getAttr2());
				cv.put("attr3", message.getAttr3());
				cv.put("messageId", message.getMessageId());
				cv.put("conversationId", message.getConversationId());
				cv.put("fromUserId", message.getFromUserId());
				cv.put("createTime", message.getCreateTime());
				cv.put("createTimeStamp", message.getCreateTimeStamp());
				helper.insert("message_info", cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
	}
	
	/**
	 * 根据用户id和会话id获取聊天内容
	 */
	public static List<Message> getMessageList(Context ctx,int userId,int conversationid,String limit){
		List<Message> messages = new ArrayList<Message>();

		ContentValues cv = new ContentValues();
		// The filter holds the caller's userId and conversation id as text.
		cv.put("userId", userId+"");
		cv.put("conversationId", conversationid+"");
		
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			// Rows come in descending createTimeStamp, so a limit of "20" keeps the 20 rows with
			// the highest stamps; a caller that shows them in ascending order has to reverse the
			// list.
			Cursor c = helper.select("message_info", cv, "createTimeStamp desc",limit);
			if (c != null) {
				while (c.moveToNext()) {

					String clientMessageId = c.getString(c.getColumnIndex("clientMessageId"));
					int toUserId = c.getInt(c.getColumnIndex("toUserId"));
					int messageType = c.getInt(c.getColumnIndex("messageType"));
					String messageContent = c.getString(c.getColumnIndex("messageContent"));
					String attr1 = c.getString(c.getColumnIndex("attr1"));
					String attr2 = c.getString(c.getColumnIndex("attr2"));
					String attr3 = c.getString(c.getColumnIndex("attr3"));
					int messageId = c.getInt(c.getColumnIndex("messageId"));
					// The parameter is reused to hold each row's conversation id; the filter was
					// built from its original value above, so the query is not affected.
					conversationid = c.getInt(c.getColumnIndex("conversationId"));
					int fromUserId = c.getInt(c.getColumnIndex("fromUserId"));
					String createTime = c.getString(c.getColumnIndex("createTime"));
					String createTimeStamp = c.getString(c.getColumnIndex("createTimeStamp"));
					
					Message message = new Message();
					message.setClientMessageId(clientMessageId);
					message.setToUserId(toUserId);
					message.setMessageType(messageType);
					message.setMessageContent(messageContent);
					message.setAttr1(attr1);
					message.setAttr2(attr2);
					message.setAttr3(attr3);
					message.setMessageId(messageId);
					message.setConversationId(conversationid);
					message.setFromUserId(fromUserId);
					message.setCreateTime(createTime);
					message.setCreateTimeStamp(createTimeStamp);
					
					messages.add(message);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			messages = null;
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return messages;
	}
	
	/**
	 * 根据用户id和会话id获取聊天内容
	 */
	public static List<Message> getMessage(Context ctx,int userId,int conversationid,String limit){
		// Same filter, order and row mapping as getMessageList, so identical arguments give
		// identical results.
		List<Message> messages = new ArrayList<Message>();

		ContentValues cv = new ContentValues();
		cv.put("userId", userId+"");
		cv.put("conversationId", conversationid+"");
		
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			Cursor c = helper.select("message_info", cv, "createTimeStamp desc",limit);
			if (c != null) {
				while (c.moveToNext()) {

					String clientMessageId = c.getString(c.getColumnIndex("clientMessageId"));
					int toUserId = c.getInt(c.getColumnIndex("toUserId"));
					int messageType = c.getInt(c.getColumnIndex("messageType"));
					String messageContent = c.getString(c.getColumnIndex("messageContent"));
					String attr1 = c.getString(c.getColumnIndex("attr1"));
					String attr2 = c.getString(c.getColumnIndex("attr2"));
					String attr3 = c.getString(c.getColumnIndex("attr3"));
					int messageId = c.getInt(c.getColumnIndex("messageId"));
					conversationid = c.getInt(c.getColumnIndex("conversationId"));
					int fromUserId = c.getInt(c.getColumnIndex("fromUserId"));
					String createTime = c.getString(c.getColumnIndex("createTime"));
					String createTimeStamp = c.getString(c.getColumnIndex("createTimeStamp"));
					
					Message message = new Message();
					message.setClientMessageId(clientMessageId);
					message.setToUserId(toUserId);
					message.setMessageType(messageType);
					message.setMessageContent(messageContent);
					message.setAttr1(attr1);
					message.setAttr2(attr2);
					message.setAttr3(attr3);
					message.setMessageId(messageId);
					message.setConversationId(conversationid);
					message.setFromUserId(fromUserId);
					message.setCreateTime(createTime);
					message.setCreateTimeStamp(createTimeStamp);
					
					messages.add(message);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			messages = null;
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return messages;
	}
	
	/**
	 * 获取用户的聊天内容
	 */
	public static List<Message> getSpecificMessage(Context ctx,int userId,ContentValues cv,String limit){
		List<Message> messages = new ArrayList<Message>();

		DBHelper helper = null;
		try {
			// Writes userId into the caller's own cv, replacing any userId the caller had put
			// there, so the object is changed after the call; the other pairs in cv act as further
			// match conditions.
			cv.put("userId", userId+"");
			
			helper = new DBHelper(ctx);
			helper.openDatabase();
			Cursor c = helper.select("message_info", cv, "createTimeStamp desc",limit);
			if (c != null) {
				while (c.moveToNext()) {

					String clientMessageId = c.getString(c.getColumnIndex("clientMessageId"));
					int toUserId = c.getInt(c.getColumnIndex("toUserId"));
					int messageType = c.getInt(c.getColumnIndex("messageType"));
					String messageContent = c.getString(c.getColumnIndex("messageContent"));
					String attr1 = c.getString(c.getColumnIndex("attr1"));
					String attr2 = c.getString(c.getColumnIndex("attr2"));
					String attr3 = c.getString(c.getColumnIndex("attr3"));
					int messageId = c.getInt(c.getColumnIndex("messageId"));
					// A fresh local holds the row's conversation id here, since no parameter has
					// that name.
					int conversationid = c.getInt(c.getColumnIndex("conversationId"));
					int fromUserId = c.getInt(c.getColumnIndex("fromUserId"));
					String createTime = c.getString(c.getColumnIndex("createTime"));
					String createTimeStamp = c.getString(c.getColumnIndex("createTimeStamp"));
					
					Message message = new Message();
					message.setClientMessageId(clientMessageId);
					message.setToUserId(toUserId);
					message.setMessageType(messageType);
					message.setMessageContent(messageContent);
					message.setAttr1(attr1);
					message.setAttr2(attr2);
					message.setAttr3(attr3);
					message.setMessageId(messageId);
					message.setConversationId(conversationid);
					message.setFromUserId(fromUserId);
					message.setCreateTime(createTime);
					message.setCreateTimeStamp(createTimeStamp);
					
					messages.add(message);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			messages = null;
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return messages;
	}
	
	/**
	 * 更新消息
	 */
	public static int updateMessage(Context ctx,ContentValues cv,String clientMessageId){
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			// Keyed by clientMessageId, the same key saveMessage replaces by; only the columns in
			// cv are written.
			long res = helper.update("message_info", cv,
					"clientMessageId=?", new String[] { clientMessageId });

			if (res > 0) {
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	}
	
	/**
	 * 存储聊天记录
	 */
	public static int saveChat(Context ctx,int userId, ChatDetail chatDetail){
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			
			// userId, chatObjId and conversationId together identify a chat entry; deleting by all
			// three first makes saveChat replace that entry rather than add a duplicate.
			helper.delete("chat_info",
					new String[] { "userId", "chatObjId","conversationId" },
					new String[] { userId + "",chatDetail.getChatObjId()+"",chatDetail.getConversationId()+"" });
			
			ContentValues cv = new ContentValues();
			cv.put("userId", userId);
			cv.put("chatObjId", chatDetail.getChatObjId());
			cv.put("conversationId", chatDetail.getConversationId());
			// isLaunch is stored from a boolean, but getChatList and getChat read it as true only
			// when the column's text is "1", so the stored form of true must read back as "1".
			cv.put("isLaunch", chatDetail.isLaunch());
			cv.put("friendStatus", chatDetail.getFriendStatus());
			cv.put("badge", chatDetail.getBadge());
			cv.put("status", chatDetail.getStatus());
			// time is the save moment in epoch milliseconds, not a value from chatDetail;
			// getChatList sorts on it, so the most recently saved chat comes first.
			cv.put("time", System.currentTimeMillis());
			long res = helper.insert("chat_info", cv);

			if (res > 0) {
				return 1;  //存储成功
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	}
	
	/**
	 * 删除聊天记录
	 */
	public static int deleteChat(Context ctx,int userId,ChatDetail chatDetail){
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			// Uses the same three-column key as saveChat's delete, with names and values paired by
			// position.
			long res = helper.delete("chat_info", 
					new String[]{"userId","chatObjId","conversationId"}, 
					new String[]{ userId+"",chatDetail.getChatObjId()+"",chatDetail.getConversationId()+"" });

			if (res > 0) {
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	}
	
	/**
	 * 获取聊天记录列表
	 */
	public static List<ChatDetail> getChatList(Context ctx,int userId,String limit){
		// Empty when nothing matches; null after a caught exception.
		List<ChatDetail> chatDetails = new ArrayList<ChatDetail>();

		DBHelper helper = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put("userId", userId+"");
			helper = new DBHelper(ctx);
			helper.openDatabase();
			// time desc lists chats by their last save, newest first; limit caps how many come
			// back.
			Cursor c = helper.select("chat_info", cv, "time desc",limit);
			if (c != null) {
				while (c.moveToNext()) {

					int chatObjId = c.getInt(c.getColumnIndex("chatObjId"));
					int conversationid = c.getInt(c.getColumnIndex("conversationId"));
					// Only the exact text "1" gives true; null or any other text gives false.
					boolean isLaunch = "1".equals(c.getString(c.getColumnIndex("isLaunch")));
					int friendStatus = c.getInt(c.getColumnIndex("friendStatus"));
					int badge = c.getInt(c.getColumnIndex("badge"));
					int status = c.getInt(c.getColumnIndex("status"));

					ChatDetail chatDetail = new ChatDetail();
					chatDetail.setChatObjId(chatObjId);
					chatDetail.setConversationId(conversationid);
					chatDetail.setIsLaunch(isLaunch);
					chatDetail.setFriendStatus(friendStatus);
					chatDetail.setBadge(badge);
					chatDetail.setStatus(status);
					
					chatDetails.add(chatDetail);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			chatDetails = null;
			
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return chatDetails;
	}
	
	/**
	 * 获取对象聊天记录
	 */
	public static ChatDetail getChat(Context ctx,int userId,int chatObjectId){
		
		ChatDetail chatDetail = null;
		
		DBHelper helper = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put("userId", userId+"");
			cv.put("chatObjId", chatObjectId+"");

			helper = new DBHelper(ctx);
			helper.openDatabase();
			// No order or limit is given and matching uses only userId and chatObjId. If one
			// partner has entries under several conversationIds, which one is read depends on the
			// order the rows come back in.
			Cursor c = helper.select("chat_info", cv, null,null);
			if (c != null) {
				// if rather than while: at most one entry is built, and null is returned when
				// nothing matches.
				if (c.moveToNext()) {

					int chatObjId = c.getInt(c.getColumnIndex("chatObjId"));
					int conversationid = c.getInt(c.getColumnIndex("conversationId"));
					boolean isLaunch = "1".equals(c.getString(c.getColumnIndex("isLaunch")));
					int friendStatus = c.getInt(c.getColumnIndex("friendStatus"));
					int badge = c.getInt(c.getColumnIndex("badge"));
					int status = c.getInt(c.getColumnIndex("status"));

					chatDetail = new ChatDetail();
					chatDetail.setChatObjId(chatObjId);
					chatDetail.setConversationId(conversationid);
					chatDetail.setIsLaunch(isLaunch);
					chatDetail.setFriendStatus(friendStatus);
					chatDetail.setBadge(badge);
					chatDetail.setStatus(status);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			chatDetail = null;
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return chatDetail;
	}
	
	/**
	 * 根据好友id更新聊天记录
	 */
	public static int updateChat(Context ctx,ContentValues values,int chatObjId){
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			// Matched on chatObjId alone, so every stored chat row with that partner changes,
			// whatever its userId or conversationId.
			long res = helper.update("chat_info", values,
					"chatObjId=?", new String[] { chatObjId+"" });

			if (res > 0) {
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	}
	
	/**
	 * 存储附近数据
	 */
	public static int saveNearbyInfo(Context ctx, NearbyItemInfo info) {
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();

			ContentValues cv = new ContentValues();
			// No delete comes before this insert, so saving the same item twice stores two rows;
			// deleteNearby removes rows by column values.
			cv.put("userId", info.getUserId());
			cv.put("statusesId", info.getStatusesId());
			cv.put("imageUrl", info.getImageUrl());
			cv.put("iconUrl", info.getIconUrl());
			cv.put("nickName", info.getNickName());
			cv.put("talk", info.getTalk());
			// createTime records when the row was saved, in epoch milliseconds, not a time taken
			// from the item.
			cv.put("createTime", System.currentTimeMillis());
			cv.put("favorable", info.getFavorable());
			cv.put("shareCount", info.getShareCount());
			cv.put("isPraise", info.isPraise());
			cv.put("dataType", info.getDataType());


			long res = helper.insert("nearby_info", cv);
			if (res > 0) {
				return 1;
			}

		} catch (Exception e) {
			// 存储失败时返回0
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	 }
	
	/**
	 * 存储附近数据(列表)
	 */
	public static int saveNearbyInfo(Context ctx, List<NearbyItemInfo> infoList) {
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();

			// The loop runs between beginTransaction and setTransactionSuccessful, with
			// endTransaction in finally. Success is marked only after every insert has returned
			// without throwing.
			helper.beginTransaction();

			for (NearbyItemInfo info : infoList) {

				ContentValues cv = new ContentValues();
				cv.put("userId", info.getUserId());
				cv.put("statusesId", info.getStatusesId());
				cv.put("imageUrl", info.getImageUrl());
				cv.put("iconUrl", info.getIconUrl());
				cv.put("nickName", info.getNickName());
				cv.put("talk", info.getTalk());
				cv.put("createTime", System.currentTimeMillis());
				cv.put("favorable", info.getFavorable());
				cv.put("shareCount", info.getShareCount());
				cv.put("isPraise", info.isPraise());
				cv.put("dataType", info.getDataType());
				// The insert result is not checked, so a row that fails without throwing still
				// leads to a return of 1.
				helper.insert("nearby_info", cv);
			}

			helper.setTransactionSuccessful();

			// Returned from inside try, and finally still ends the transaction and closes the
			// database before the caller gets the value. An empty infoList also returns 1.
			return 1;

		} catch (Exception e) {
			// Log.e throws on a null message, so the check keeps the catch block from failing; an
			// exception without a message is simply not logged.
			if(e.getMessage()!=null){
				Log.e("saveNearbyInfo",e.getMessage());
			}

		} finally {
			if (helper != null) {
				// The transaction has to end before the database is closed, hence this order.
				helper.endTransaction();
				helper.closeDatebase();
			}
		}
		return 0;
	 }
	 
	/**
	 * 检索附近数据列表
	 * @param dataType(检索如：图片信息,文本信息...)
	 */
	public static List<NearbyItemInfo> getNearbyList(Context ctx,String dataType,int userId,String limit){
		
		List<NearbyItemInfo> nearbylist = new ArrayList<NearbyItemInfo>();

		DBHelper helper = null;
		try {
			ContentValues cv = new ContentValues();		
			// A userId of 0 or below drops the user filter, returning items of this dataType from
			// every user; dataType is always a condition.
			if(userId>0){
				cv.put("userId", userId);
			}			
			cv.put("dataType", dataType);
			helper = new DBHelper(ctx);
			helper.openDatabase();	
			
			// Higher statusesId values come first, and limit caps the count.
			Cursor c = helper.select("nearby_info", cv, "statusesId desc",limit);

			if (c != null) {
				while (c.moveToNext()) {

					// Named moduserId so it does not clash with the userId parameter.
					int moduserId = c.getInt(c.getColumnIndex("userId"));
					int statusesId = c.getInt(c.getColumnIndex("statusesId"));
					String imageUrl = c.getString(c.getColumnIndex("imageUrl"));
					String iconUrl = c.getString(c.getColumnIndex("iconUrl"));
					String nickName = c.getString(c.getColumnIndex("nickName"));
					String talk = c.getString(c.getColumnIndex("talk"));
					// createTime comes back as the text of the milliseconds written at save.
					String createTime = c.getString(c.getColumnIndex("createTime"));
					String favorable = c.getString(c.getColumnIndex("favorable"));
					String shareCount = c.getString(c.getColumnIndex("shareCount"));
					// isPraise was stored from a boolean; only the text "1" reads back as true.
					boolean isPraise = "1".equals(c.getString(c.getColumnIndex("isPraise")));
					String utype = c.getString(c.getColumnIndex("dataType"));
					
					NearbyItemInfo nearby = new NearbyItemInfo();
					nearby.setUserId(moduserId);
					nearby.setStatusesId(statusesId);
					nearby.setImageUrl(imageUrl);
					nearby.setIconUrl(iconUrl);
					nearby.setNickName(nickName);
					nearby.setTalk(talk);
					nearby.setCreateTime(createTime);
					nearby.setFavorable(favorable);
					nearby.setShareCount(shareCount);
					nearby.setIsPraise(isPraise);
					nearby.setDataType(utype);
					
					nearbylist.add(nearby);
				}
				c.close();
			}
		} catch (Exception e) {
			if(e.getMessage()!=null){
				Log.e("getNearbyList",e.getMessage());
			}
			// null marks a failed read, unlike the empty list returned when nothing matches.
			nearbylist = null;
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return nearbylist;
	 }
	
	/**
	 * 删除附近列表中的数据
	 * @param columns(搜索条件属性)
	 * @param values(搜索条件值)
	 */
	public static int deleteNearby(Context ctx, String[] columns,String[] values) {
		
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			
			// columns and values are paired by position; when nothing matches, the method returns
			// 0, the same as after an exception.
			long count = helper.delete("nearby_info", columns, values);
			if (count > 0) {
				return 1;
			}
		} catch (Exception e) {
			if(e.getMessage()!=null){
				Log.e("deleteNearby",e.getMessage());
			}
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	 }
	
	/**
	 * 存储热门数据
	 */
	public static int saveHotInfo(Context ctx, FriendTimeLine info) {
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			
			ContentValues cv = new ContentValues();
			// Each FriendTimeLine is inserted with no delete beforehand, so saving an item again
			// adds a second row; deleteHot removes rows by column values.
			cv.put("statusesId", info.getStatusesId());
			cv.put("userId", info.getUserId());
			cv.put("content", info.getContent());
			cv.put("imgKey", info.getImgKey());
			cv.put("imgSize", info.getImgSize());
			cv.put("imgWidth", info.getImgWidth());
			cv.put("imgHeight", info.getImgHeight());
			// Save time in epoch milliseconds; any time carried by the item is not stored in this
			// column.
			cv.put("createTime", System.currentTimeMillis());
			cv.put("praiseCount", info.getPraiseCount());
			cv.put("shareCount", info.getShareCount());
			cv.put("isPraise", info.isPraise());
			
			long res = helper.insert("hot_info", cv);
			if (res > 0) {
				return 1;
			}

		} catch (Exception e) {
			if(e.getMessage()!=null){
				Log.e("saveHotInfo",e.getMessage());
			}
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	 }
	
	/**
	 * 存储热门数据(列表)
	 */
	public static int saveHotInfo(Context ctx, List<FriendTimeLine> infoList) {
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();

			// Same transaction pattern as the nearby list save: success is marked only once the
			// whole loop runs without an exception, and 1 is returned even for an empty list or
			// for inserts that failed without throwing.
			helper.beginTransaction();

			for (FriendTimeLine  info : infoList) {

			   ContentValues cv = new ContentValues();
				cv.put("statusesId", info.getStatusesId());
				cv.put("userId", info.getUserId());
				cv.put("content", info.getContent());
				cv.put("imgKey", info.getImgKey());
				cv.put("imgSize", info.getImgSize());
				cv.put("imgWidth", info.getImgWidth());
				cv.put("imgHeight", info.getImgHeight());
				cv.put("createTime", System.currentTimeMillis());
				cv.put("praiseCount", info.getPraiseCount());
				cv.put("shareCount", info.getShareCount());
				cv.put("isPraise", info.isPraise());
				helper.insert("hot_info", cv);
			}

			helper.setTransactionSuccessful();

			return 1;// 插入成功

		} catch (Exception e) {
			if(e.getMessage()!=null){
				Log.e("saveHotInfo",e.getMessage());
			}
		} finally {
			if (helper != null) {
				// endTransaction runs before closeDatebase, as in the nearby list save.
				helper.endTransaction();
				helper.closeDatebase();
			}
		}
		return 0;
	 }
	
	/**
	 * 检索热门数据列表
	 */
	public static List<FriendTimeLine> getHotList(Context ctx,int userId,String limit){
		
		List<FriendTimeLine> hotlist = new ArrayList<FriendTimeLine>();

		DBHelper helper = null;
		try {
			
			ContentValues cv = new ContentValues();		
			// The id is stored here as text, where getNearbyList puts it as an int; 0 or below
			// removes the user filter.
			if(userId>0){
				cv.put("userId", String.valueOf(userId));
			}		
			
			helper = new DBHelper(ctx);
			helper.openDatabase();		
			// Rows come back in descending _id.
			Cursor c = helper.select("hot_info", cv, "_id desc",limit);

			if (c != null) {
				while (c.moveToNext()) {

					int statusesId = c.getInt(c.getColumnIndex("statusesId"));
					int moduserId = c.getInt(c.getColumnIndex("userId"));
					String content = c.getString(c.getColumnIndex("content"));
					String imgKey = c.getString(c.getColumnIndex("imgKey"));
					int imgSize = c.getInt(c.getColumnIndex("imgSize"));
					int imgWidth = c.getInt(c.getColumnIndex("imgWidth"));
					int imgHeight = c.getInt(c.getColumnIndex("imgHeight"));
					String createTime = c.getString(c.getColumnIndex("createTime"));
					int praiseCount = c.getInt(c.getColumnIndex("praiseCount"));
					int shareCount = c.getInt(c.getColumnIndex("shareCount"));
					// Only the text "1" counts as praised.
					boolean isPraise = "1".equals(c.getString(c.getColumnIndex("isPraise")));
					
					FriendTimeLine hot = new FriendTimeLine();
					hot.setStatusesId(statusesId);
					hot.setUserId(moduserId);
					hot.setContent(content);
					hot.setImgKey(imgKey);
					hot.setImgSize(imgSize);
					hot.setImgWidth(imgWidth);
					hot.setImgHeight(imgHeight);
					hot.setCreateTime(createTime);
					hot.setPraiseCount(praiseCount);
					hot.setShareCount(shareCount);
					hot.setIsPraise(isPraise);
					
					hotlist.add(hot);
				}
				c.close();
			}
		} catch (Exception e) {
			if(e.getMessage()!=null){
				Log.e("getHotList",e.getMessage());
			}
			hotlist = null;
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return hotlist;
	 }
	
	/**
	 * 删除热门列表中的数据
	 * @param columns(搜索条件属性)
	 * @param values(搜索条件值)
	 */
	public static int deleteHot(Context ctx, String[] columns,String[] values) {
		
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			// Columns and values are paired by position; 1 only when at least one row was removed.
			long count = helper.delete("hot_info", columns, values);
			if (count > 0) {
				return 1;
			}
		} catch (Exception e) {
			if(e.getMessage()!=null){
				Log.e("deleteHot",e.getMessage());
			}
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	 }
	
	/**
	 * 存储用户Plus数据
	 */
	public static int saveUserPlus(Context ctx, UserPlusInfo pinfo) {
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			
			ContentValues cv = new ContentValues();
			cv.put("userId", pinfo.getUserId());
			cv.put("infoType", pinfo.getInfoType());
			cv.put("infoDetail", pinfo.getInfoDetail());
			cv.put("att1", pinfo.getAtt1());
			cv.put("att2", pinfo.getAtt2());
			cv.put("att3", pinfo.getAtt3());
			// Save time in epoch milliseconds; getUserPlus returns it as text.
			cv.put("createTime", System.currentTimeMillis());
				
			// No delete beforehand, so each call adds a row.
			long res = helper.insert("user_plus_info", cv);
			if (res > 0) {
				return 1;
			}

		} catch (Exception e) {
			if(e.getMessage()!=null){
				Log.e("saveUserPlus",e.getMessage());
			}
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	 }
	
	/**
	 * 获取用户plus数据
	 */
	public static List<UserPlusInfo> getUserPlus(Context ctx,String type,String limit){
		
		List<UserPlusInfo> pluslist = new ArrayList<UserPlusInfo>();
		DBHelper helper = null;
		try {
			ContentValues cv = new ContentValues();
			// Filtered on infoType only, so rows for every userId come back, in descending _id and
			// capped by limit.
			cv.put("infoType", type);
			helper = new DBHelper(ctx);
			helper.openDatabase();
			Cursor c = helper.select("user_plus_info", cv, "_id desc",limit);

			if (c != null) {
				while (c.moveToNext()) {

					int moduserId = c.getInt(c.getColumnIndex("userId"));
					String infoType = c.getString(c.getColumnIndex("infoType"));
					String infoDetail = c.getString(c.getColumnIndex("infoDetail"));
					String att1 = c.getString(c.getColumnIndex("att1"));
					String att2 = c.getString(c.getColumnIndex("att2"));
					String att3 = c.getString(c.getColumnIndex("att3"));
					String ctime = c.getString(c.getColumnIndex("createTime"));
										
					UserPlusInfo pinfo = new UserPlusInfo();
					pinfo.setUserId(moduserId);
					pinfo.setInfoType(infoType);
					pinfo.setInfoDetail(infoDetail);
					pinfo.setAtt1(att1);
					pinfo.setAtt2(att2);
					pinfo.setAtt3(att3);
					pinfo.setCreateTime(ctime);
					
					pluslist.add(pinfo);
				}
				c.close();
			}
		} catch (Exception e) {
			if(e.getMessage()!=null){
				Log.e("getUserPlus",e.getMessage());
			}
			// null marks a failed read, while no matches gives an empty list.
			pluslist = null;
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		
		return pluslist;
	 }
	
	/**
	 * 删除UserPlusData中的数据
	 * @param columns(搜索条件属性)
	 * @param values(搜索条件值)
	 */
	public static int deleteUserPlus(Context ctx, String[] columns,String[] values) {
		
		DBHelper helper = null;
		try {
			helper = new DBHelper(ctx);
			helper.openDatabase();
			// Columns and values are paired by position; 1 when any row was removed, else 0.
			long count = helper.delete("user_plus_info", columns, values);
			if (count > 0) {
				return 1;
			}
		} catch (Exception e) {
			if(e.getMessage()!=null){
				Log.e("deleteUserPlus",e.getMessage());
			}
		} finally {
			if (helper != null) {
				helper.closeDatebase();
			}
		}
		return 0;
	 }
}
