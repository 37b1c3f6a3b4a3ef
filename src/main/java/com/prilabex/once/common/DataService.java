/*
 * Wraps each server endpoint as a method that builds form fields with params and hands them to
 * post. post runs the request on a shared cached thread pool and parses the JSON into the given
 * type with Gson. A missing or unparsable answer is replaced by failed(type), and the result goes
 * to the callback through the main-thread Handler. ServiceCallback is an inner class, so callers
 * create it with dataService.new ServiceCallback. Only the application context is kept, so a
 * request may outlive the activity that started it.
 */
package com.prilabex.once.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 服务端接口<br>
 * Every call is a POST of form fields to the server setting (BaseHttpClient.serverUrl) + "/v12/" + path, with the access token as the
 * "access-token" query parameter. The JSON answer is read into the result type; a failed call still
 * hands back a result (errCode -1), never null, and always on the main thread.
 */
public class DataService {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final Context ctx;

	public DataService(Context ctx) {
		this.ctx = ctx.getApplicationContext();
	}

	/** 接口回调 */
	public class ServiceCallback<T> {
		/**
		 * Does nothing by default; callers override it and call super first, as the pay pages do.
		 */
		public void onFinished(T result) {
		}
	}

	/** 通用返回：错误码与错误信息 */
	public static class ResponseError {
		/**
		 * 0 means success. failed() sets -1 with the message "network"; other values come from the
		 * server.
		 */
		private int errCode;
		private String errMsg;

		public int getErrCode() {
			return errCode;
		}

		public void setErrCode(int errCode) {
			this.errCode = errCode;
		}

		public String getErrMsg() {
			return errMsg;
		}

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}
	}

	/** name/value pairs: params("a", 1, "b", "x") */
	static Map<String, String> params(Object... kv) {
		// Each value pairs with the key before it. A null value drops the pair, and an odd
		// trailing key is ignored: params("a", 1, "b", null, "c") gives {a=1}. LinkedHashMap keeps
		// call order in the request body, and String.valueOf turns a double 116.4 into "116.4" and
		// an int 0 into "0".
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				map.put(String.valueOf(kv[i]), String.valueOf(kv[i + 1]));
			}
		}
		return map;
	}

	<T> void post(final String path, final Map<String, String> params, final Class<T> type,
			final ServiceCallback<T> callback) {
		// The token is read on every call, so a token saved after login is used by the next
		// request. The form fields go in the body, not in this URL.
		final String url = BaseHttpClient.serverUrl + "/v12/" + path + "?access-token="
				+ encode(Util.null2str(Util.getAccessToken(ctx)));
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				T result = null;
				try {
					// Gson returns null for an empty body, and that case joins the exception path
					// below.
					result = new Gson().fromJson(send(url, params), type);
				} catch (Exception e) {
					Log.e("once", path + ": " + e);
				}
				// From here on, result is never null. Callbacks need not check for null, but they
				// must check errCode.
				if (result == null) {
					result = failed(type);
				}
				final T delivered = result;
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						// A null callback is allowed; the request still runs and its result is
						// dropped.
						if (callback != null) {
							callback.onFinished(delivered);
						}
					}
				});
			}
		});
	}

	/**
	 * The result type needs a no-argument constructor. Without one, the IllegalStateException is
	 * thrown on the worker thread and the callback is never called. Types that do not extend
	 * ResponseError come back as empty objects with no error mark.
	 */
	private static <T> T failed(Class<T> type) {
		try {
			T result = type.newInstance();
			if (result instanceof ResponseError) {
				((ResponseError) result).setErrCode(-1);
				((ResponseError) result).setErrMsg("network");
			}
			return result;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String send(String url, Map<String, String> params) throws Exception {
		// Builds the urlencoded body: {a=1, b=x y} becomes a=1&b=x+y, since URLEncoder turns a
		// space into '+'.
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		// The body is written and the stream closed before the answer is read.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// HttpURLConnection throws here for an error status, which post turns into the -1 result.
		return read(conn.getInputStream());
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Reads in 8 KB chunks until read returns no more bytes, then decodes the whole answer as
		// UTF-8. Decoding at the end keeps a multi-byte character that is split across chunks
		// intact.
		while ((n = in.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			// Falls back to the raw text if the encoder fails.
			return s;
		}
	}

	// ---- 登录与资料 ----

	/**
	 * 第三方登录（首次登录即注册）
	 *
	 * @param type        1:qq 2:微信
	 * @param accessToken 第三方授权token
	 */
	public void login(int type, String openid, String unionid, double lon, double lat, String accessToken,
			ServiceCallback<LoginInfo> callback) {
		// A null unionid, as QQ login info has none, is left out of the form by params.
		post("user/login", params("type", type, "openid", openid, "unionid", unionid, "lon", lon, "lat", lat,
				"accessToken", accessToken), LoginInfo.class, callback);
	}

	/**
	 * 修改多项资料，json 中只含要修改的项
	 */
	public void updateMutilInfo(String json, ServiceCallback<UpdateInfoResult> callback) {
		// The whole json string travels as one form field named info.
		post("user/updateMutilInfo", params("info", json), UpdateInfoResult.class, callback);
	}

	/**
	 * 用户资料，userId 为 "" 时是自己
	 */
	public void getFriendInfo(String userId, ServiceCallback<FriendUserInfo> callback) {
		// An empty userId is still sent, since params drops only null values.
		post("user/getFriendInfo", params("userId", userId), FriendUserInfo.class, callback);
	}

	// ---- 附近与动态 ----

	/** 附近的动态，按离(lon, lat)的远近分页；page从0开始 */
	public void getTimeLineAll(double lon, double lat, String page, String count, ServiceCallback<TimeLineAll> callback) {
		// page and count are strings here, so a null one is left out of the form.
		post("statuses/nearby", params("lon", lon, "lat", lat, "page", page, "count", count), TimeLineAll.class, callback);
	}

	/** 一个用户的动态（userId 0 = 自己）；count 0 时按服务端默认每页条数 */
	public void getFriendTimeLine(int userId, int page, int count, ServiceCallback<TimeLineAll> callback) {
		// All three ints are always sent, zeros included.
		post("statuses/user_timeline", params("userId", userId, "page", page, "count", count), TimeLineAll.class, callback);
	}

	/** 点赞；已赞过时取消 */
	public void praise(int statusesId, ServiceCallback<ResponseError> callback) {
		post("statuses/praise", params("statusesId", statusesId), ResponseError.class, callback);
	}

	/** 发表动态 */
	public void issue(String imgKey, String content, double latitude, double longitude, ServiceCallback<IssueInfoResult> callback) {
		post("statuses/create", params("imgKey", imgKey, "content", content, "lat", latitude, "lon", longitude), IssueInfoResult.class, callback);
	}

	/** 举报动态；reason 为 dynamic_report_reasons 中的序号 */
	public void report(int statusesId, int reason, ServiceCallback<ResponseError> callback) {
		post("statuses/report", params("statusesId", statusesId, "reason", reason), ResponseError.class, callback);
	}

	/** 记一次分享 */
	public void share(int statusesId, ServiceCallback<ResponseError> callback) {
		post("statuses/share", params("statusesId", statusesId), ResponseError.class, callback);
	}

	/** 删除自己的动态 */
	public void delete(int statusesId, ServiceCallback<ResponseError> callback) {
		post("statuses/delete", params("statusesId", statusesId), ResponseError.class, callback);
	}

	/** 喇叭公告：itemId 大于 lastId 的 */
	public void notice(int lastId, ServiceCallback<SpeakerResponse> callback) {
		post("notice/list", params("lastId", lastId), SpeakerResponse.class, callback);
	}

	/** 发送喇叭公告（服务端扣600金币） */
	public void sendNotice(String content, ServiceCallback<ResponseError> callback) {
		post("notice/send", params("content", content), ResponseError.class, callback);
	}

	// ---- 热门 ----

	/** 热门：(lon, lat) 附近的动态，赞多的在前 */
	public void hot(double lon, double lat, ServiceCallback<TimeLineAll> callback) {
		post("statuses/hot", params("lon", lon, "lat", lat), TimeLineAll.class, callback);
	}

	// ---- 用户资料 ----

	/** 照片墙，userId为0时是自己 */
	public void photoWall(int userId, ServiceCallback<PhotoWall> callback) {
		post("user/photoWall", params("userId", userId), PhotoWall.class, callback);
	}

	/** 添加（或替换）照片墙第sort张照片，key为七牛上传后的key */
	public void addPhotoWall(String imgKey, int sort, ServiceCallback<ResponseError> callback) {
		post("user/addPhotoWall", params("imgKey", imgKey, "sort", sort), ResponseError.class, callback);
	}

	/** 礼物列表及用户收到的个数，userId为0时是自己 */
	public void gift(int userId, ServiceCallback<GiftList> callback) {
		post("user/gift", params("userId", userId), GiftList.class, callback);
	}

	/** 与某用户的会话（没有则新建） */
	public void getChatInfo(int userId, ServiceCallback<ChatInfo> callback) {
		post("chat/getChatInfo", params("userId", userId), ChatInfo.class, callback);
	}

	/** 拉黑 */
	public void pullBlack(int userId, ServiceCallback<ResponseError> callback) {
		post("user/pullBlack", params("userId", userId), ResponseError.class, callback);
	}

	/** 行业标签列表 */
	public void workTag(ServiceCallback<WorkTag> callback) {
		post("user/workTag", params(), WorkTag.class, callback);
	}

	// ---- 消息与聊天 ----

	/** 有未读消息的会话列表 */
	public void getChatList(ServiceCallback<ChatList> callback) {
		post("chat/chat_list", params(), ChatList.class, callback);
	}

	/** 会话详情及其未读消息 */
	public void getUnreadMessageList(int conversationId, ServiceCallback<MessageList> callback) {
		post("chat/unread_message_list", params("conversationId", conversationId), MessageList.class, callback);
	}

	/** 发送消息，json 为 Message */
	public void messageSend(String json, ServiceCallback<MessageGet> callback) {
		// The message json travels as the single field message.
		post("chat/message_send", params("message", json), MessageGet.class, callback);
	}

	/** 会话中时间戳 createTimeStamp 及以前的消息设为已读 */
	public void setMessageReaded(int conversationId, String createTimeStamp, ServiceCallback<ResponseError> callback) {
		post("chat/message_readed", params("conversationId", conversationId, "createTimeStamp", createTimeStamp),
				ResponseError.class, callback);
	}

	/** 正在与热门用户 userId 聊天的用户 */
	public void hotList(int userId, int conversationId, ServiceCallback<ChatWithHotUsers> callback) {
		post("chat/hot_list", params("userId", userId, "conversationId", conversationId), ChatWithHotUsers.class,
				callback);
	}

	/** 黑名单 */
	public void blackList(ServiceCallback<BlackInfo> callback) {
		post("black/list", params(), BlackInfo.class, callback);
	}

	/** 会话的问题列表 */
	public void quesationList(int conversationId, ServiceCallback<QuesationList> callback) {
		post("chat/question_list", params("conversationId", conversationId), QuesationList.class, callback);
	}

	/** 问题的回答列表 */
	public void answerList(String questionId, ServiceCallback<AnswerList> callback) {
		post("chat/answer_list", params("questionId", questionId), AnswerList.class, callback);
	}

	// ---- 好友与礼物 ----

	/** 好友列表（不含已拉黑的） */
	public void friendsList(ServiceCallback<FriendsList> callback) {
		post("friend/friendsList", params(), FriendsList.class, callback);
	}

	/** 单个礼物的信息 */
	public void singleGift(String giftId, ServiceCallback<SingleGift> callback) {
		post("gift/singleGift", params("giftId", giftId), SingleGift.class, callback);
	}

	// ---- 我 ----

	/** 绑定第三方账号：type 1 QQ，2 微信 */
	public void thirdBind(int type, String openid, String unionid, double longitude, double latitude,
			String accessToken, ServiceCallback<ResponseError> callback) {
		// This endpoint names its fields longitude, latitude and access_token, while login uses
		// lon, lat and accessToken. Keep each call's keys as they are.
		post("user/thirdBind", params("type", type, "openid", openid, "unionid", unionid, "longitude", longitude,
				"latitude", latitude, "access_token", accessToken), ResponseError.class, callback);
	}

	/** 获取短信验证码 */
	public void getSecurityCode(String phone, ServiceCallback<ResponseError> callback) {
		post("user/securityCode", params("phone", phone), ResponseError.class, callback);
	}

	/** 绑定手机 */
	public void phoneBind(String phone, String code, double longitude, double latitude,
			ServiceCallback<ResponseError> callback) {
		post("user/phoneBind", params("phone", phone, "code", code, "longitude", longitude, "latitude", latitude),
				ResponseError.class, callback);
	}

	/** 移出黑名单 */
	public void delBlack(int userId, ServiceCallback<ResponseError> callback) {
		post("user/delBlack", params("userId", userId), ResponseError.class, callback);
	}

	/** 下单：payType weixin_pay_vip / weixin_pay_coin，goodsId 套餐序号 */
	public void payOrder(String payType, int goodsId, int friendId, ServiceCallback<PayOrder> callback) {
		// friendId 0 is still sent when there is no chat partner, because params drops only nulls.
		post("pay/order", params("payType", payType, "goodsId", goodsId, "friendId", friendId), PayOrder.class,
				callback);
	}

	/** 查询订单支付状态，已支付的订单由服务端入账 */
	public void checkPayStatus(int friendId, String orderNo, ServiceCallback<PayStatus> callback) {
		// A null orderNo would be dropped from the form; WeixinPayActivity calls this only once
		// orderNo is set.
		post("pay/checkPayStatus", params("friendId", friendId, "orderNo", orderNo), PayStatus.class, callback);
	}
}
