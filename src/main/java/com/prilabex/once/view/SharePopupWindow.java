/*
 * Bottom popup that shares a post to QQ Zone, a WeChat chat, WeChat Moments or Weibo. Clicks go
 * through onClick. The WeChat rows first register an API object with the WeChat SDK, then build a
 * web-page message linking to the post's share page. The QQ Zone row fills a parameter Bundle for
 * the QQ SDK, which reports back through shareIUiListener. Weibo is not sent here; it is only
 * broadcast as action.weixin.share with the extra share=weibo_share, for whatever receiver handles
 * that action.
 */
package com.prilabex.once.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.prilabex.once.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class SharePopupWindow extends PopupWindow implements View.OnClickListener {

	private Context context;
	private IWXAPI iwxapi;
	/**
	 * Callback handed to the QQ SDK to receive the result of a Zone share.
	 */
	IUiListener shareIUiListener;
	private int statusesId;// 分享的动态
	private String imageUrl;// 动态图片

	public SharePopupWindow(Context context, IUiListener shareIUiListener) {
		// Shares made through this constructor carry post id 0 and no image URL.
		this(context, shareIUiListener, 0, null);
	}

	/**
	 * statusesId 与 imageUrl 为要分享的动态
	 */
	public SharePopupWindow(Context context, IUiListener shareIUiListener, int statusesId, String imageUrl) {
		this.context = context;
		this.shareIUiListener = shareIUiListener;
		this.statusesId = statusesId;
		this.imageUrl = imageUrl;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popup_share, null);
		this.setContentView(view);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setAnimationStyle(R.style.popwindow_anim_style);
		init(view);
	}

	private void init(View view) {
		Button cancleBtn = (Button) view.findViewById(R.id.cancle_btn);
		cancleBtn.setOnClickListener(this);
		LinearLayout qqShareLL = (LinearLayout) view
				.findViewById(R.id.qq_space_rl);
		qqShareLL.setOnClickListener(this);
		LinearLayout weixinShareLL = (LinearLayout) view
				.findViewById(R.id.weixin_rl);
		weixinShareLL.setOnClickListener(this);
		LinearLayout friendShareLL = (LinearLayout) view
				.findViewById(R.id.friend_circle_rl);
		friendShareLL.setOnClickListener(this);
		LinearLayout xinlangShareLL = (LinearLayout) view
				.findViewById(R.id.xinlang_rl);
		xinlangShareLL.setOnClickListener(this);
	}

	/**
	 * onClick calls this before each WeChat share because share() sends through iwxapi, which is
	 * assigned only here.
	 */
	private void regToWx() {
		iwxapi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
		iwxapi.registerApp("YOUR_WX_APP_ID");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle_btn:
			this.dismiss();
			break;
		case R.id.qq_space_rl:
			qqShare();
			break;
		case R.id.weixin_rl:
			regToWx();
			weixinShare();
			break;
		case R.id.friend_circle_rl:
			regToWx();
			friendShare();
			break;
		case R.id.xinlang_rl:
			xinlangShare();
			break;
		default:
			break;
		}

	}

	private void xinlangShare() {
		Intent intent = new Intent();
		intent.setAction("action.weixin.share");
		intent.putExtra("share", "weibo_share");
		context.sendBroadcast(intent);
	}

	private void friendShare() {
		share(1);
	}

	private void weixinShare() {
		share(0);
	}

	private void qqShare() {
		shareToQzone();
	}

	@SuppressWarnings("deprecation")
	private void shareToQzone() {
		final Bundle params = new Bundle();
		// 分享类型标志
		params.putInt("cflag", 1);
		// 分享的标题。注：PARAM_TITLE、PARAM_IMAGE_URL、PARAM_SUMMARY不能全为空，最少必须有一个是有值的。
		params.putString("title", "ONCE");
		// 分享的摘要。注：PARAM_TITLE、PARAM_IMAGE_URL、PARAM_SUMMARY不能全为空，最少必须有一个是有值的。
		params.putString("summary", context.getResources().getString(R.string.once_share_wx_title));
		// 这条分享消息被好友点击后的跳转URL。
		params.putString("targetUrl",
				"http://sample-app.example/share.html?sid=" + statusesId);
		// 分享的图片, 以ArrayList<String>的类型传入，以便支持多张图片
		ArrayList<String> imageUrls = new ArrayList<String>();
		// Only the post's single imageUrl is passed, although the key takes a list.
		imageUrls.add(imageUrl);
		params.putStringArrayList("imageUrl",
				imageUrls);
		// A new Tencent instance is created for each share. The cast needs context to be an
		// Activity.
		Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context); 
		mTencent.shareToQzone((Activity) context, params, shareIUiListener);
	}

	/**
	 * flag 0 sends to a WeChat chat (WXSceneSession), and any other value sends to Moments
	 * (WXSceneTimeline). weixinShare passes 0 and friendShare passes 1.
	 */
	private void share(int flag) {
		WXWebpageObject webpage = new WXWebpageObject();
		// The sid query parameter carries the post id, so id 42 gives sid=42. The QQ Zone path
		// builds the same link.
		webpage.webpageUrl = "http://sample-app.example/share.html?sid=" + statusesId;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "ONCE";
		msg.description = context.getResources().getString(R.string.once_share_wx_title);
		// 这里替换一张自己工程里的图片资源
		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.q_icon);
		msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "weixin_share";
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		// The boolean from sendReq is only printed to standard output and is not acted on.
		boolean fla = iwxapi.sendReq(req);
		System.out.println("fla=" + fla);
	}
}
