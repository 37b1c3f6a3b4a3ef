/*
 * Shows a user's profile page from JSON passed in the intent. onCreate parses the profile and its
 * dynamic list, and init binds the views and picks the controls for one's own profile or someone
 * else's. fillingContent then fills the text fields and starts an asynchronous photo-wall request,
 * whose callback builds the pager pages and the indicator dots; giftInfo loads the gifts the same
 * way. Clicks lead to editing, blocking, chat, gift sending or viewing dynamics, and the edit
 * (111) and gift (222) results refresh the page. The views list is shared by the photo callback,
 * the pager adapter and the refresh path, and a delete broadcast receiver lives from init to
 * onDestroy.
 */
package com.prilabex.once.activity.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prilabex.once.R;
import com.prilabex.once.activity.DynamicViewActivity2;
import com.prilabex.once.activity.GiftSendActivity;
import com.prilabex.once.activity.PersonalDynamicActivity;
import com.prilabex.once.activity.StrangerChatActivity;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.common.ChatDetail;
import com.prilabex.once.common.ChatInfo;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.GiftList;
import com.prilabex.once.common.HorizontalGiftAdapter;
import com.prilabex.once.common.HorizontalListViewAdapter;
import com.prilabex.once.common.IconPhoto;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.PhotoWall;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.common.ViewClickAnimation;
import com.prilabex.once.view.HorizontalListView;
import com.prilabex.once.view.PullBlackPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 资料页面
 */
public class DataActivity extends OnceBaseActivity implements ViewPager.OnPageChangeListener,View.OnClickListener,AdapterView.OnItemClickListener {

	/**
	 * Profile on display, parsed from the "info" extra; replaced when an edit returns data and
	 * nulled in onDestroy.
	 */
	private UserInfo userInfo;
	/**
	 * Set only by a successful photo-wall response, so it is still null if the edit screen is
	 * opened before that response arrives.
	 */
	private PhotoWall photowall;
	private LinearLayout backDataLL;
	private TextView nickNameTV,nickNameTV2,infoEditTV;
	private ImageView pullBlackIV=null;
	private ViewPager photoVP;//图片
	private LinearLayout pointLL;//小圆点
	private ImageView sexIV;//性别
	private TextView ageTV;//年龄
	private TextView addressTV;//地址
	private TextView jobTV;//职业
	private ImageView isVipIV;//是否为VIP
	private TextView signatureTV;//个性签名
	private TextView giftNumTV;//礼物数量
	private HorizontalListView giftHLV;//礼物列表
	private HorizontalGiftAdapter giftAdapter;//礼物适配器
	private ImageView dynamicIV;//动态
	private LinearLayout meDynamicLL;//动态布局
	private TextView meDynamicNumTV;//动态数量
	private PullBlackPopupWindow pullBlackPopupWindow=null;
	
	private HorizontalListView dynamicHLV;
	private TextView lineTV,giftTextTV;
	private HorizontalListViewAdapter adapterHLVA;
	private DataService dataService;
	/**
	 * Null when the "dynamic" extra is absent, since Gson returns null for null input; replaced by
	 * the delete broadcast.
	 */
	private List<NearbyItemInfo> infos;//动态列表集合
	private LinearLayout sendGiftLL;//送礼物
	//打招呼
	private RelativeLayout greetRL;
	private LinearLayout greetLL;
	private TextView greetTV;
	
	/**
	 * One pager page per photo, or a single avatar page; the photo callback also creates one
	 * indicator dot per entry.
	 */
	private List<View> views=new ArrayList<View>();//装资料页图片的集合
	
	private Resources resources;
	/**
	 * VIP flag of the signed-in viewer, read from the local database, not of the viewed user; it
	 * unlocks the full dynamic screen.
	 */
	private boolean isVip;//是否为VIP用户
	private PhotoPagerAdapter adapter;
	private int selectedPage=0;
	
	/**
	 * Screen width in pixels, or 0 when the metrics lookup fails; it is appended to image URLs to
	 * request a resized image.
	 */
	private int width = 0;
	private int imageSize;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both extras are parsed before setContentView because init reads userInfo and infos
		// straight away.
		String string=getIntent().getStringExtra("info");//个人资料
		userInfo=new Gson().fromJson(string, UserInfo.class);
		// 动态
		String dataJsonStr = this.getIntent().getStringExtra("dynamic");
		infos = new Gson().fromJson(dataJsonStr, new TypeToken<List<NearbyItemInfo>>() {}.getType());
		setContentView(R.layout.activity_data);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		logTd("init", "init");
		try {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int screenWidth = displaymetrics.widthPixels;
			this.width = screenWidth;
		} catch (Exception e) {
			this.width = 0;
		}
		// The receiver is registered once here and unregistered in onDestroy; a second init call
		// would register it twice.
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.timeline.delete");
		registerReceiver(deleteReceiver, filter);
		dataService = new DataService(this);
		resources=getResources();
		backDataLL=(LinearLayout)findViewById(R.id.back_ll);//返回
		backDataLL.setOnClickListener(this);
		nickNameTV=(TextView)findViewById(R.id.nick_name_tv);//昵称
		nickNameTV2=(TextView) findViewById(R.id.nick_name_tv2);
		infoEditTV=(TextView) findViewById(R.id.info_edit_tv);//资料编辑
		pullBlackIV=(ImageView) findViewById(R.id.pull_black_iv);
		infoEditTV.setOnClickListener(this);
		photoVP=(ViewPager)findViewById(R.id.photo_vp);
		pointLL=(LinearLayout) findViewById(R.id.point_ll);
		sexIV=(ImageView) findViewById(R.id.sex_iv);
		ageTV=(TextView) findViewById(R.id.age_tv);
		addressTV=(TextView) findViewById(R.id.address_tv);
		jobTV=(TextView) findViewById(R.id.job_tv);
		isVipIV=(ImageView) findViewById(R.id.is_vip_iv);
		signatureTV=(TextView) findViewById(R.id.signature_tv);
		giftNumTV=(TextView) findViewById(R.id.gift_num_tv);
		giftHLV=(HorizontalListView) findViewById(R.id.gift_hlv);
		dynamicIV= (ImageView) findViewById(R.id.dynamic_next_iv);
		dynamicIV.setOnClickListener(this);
		meDynamicLL = (LinearLayout) findViewById(R.id.me_dynamic_ll);
		lineTV = (TextView) findViewById(R.id.line_tv);
		giftTextTV = (TextView) findViewById(R.id.gift_text_tv);
		// 送礼物
		sendGiftLL=(LinearLayout) findViewById(R.id.send_gift_ll);
		greetRL = (RelativeLayout) findViewById(R.id.greet_rl);
		greetLL = (LinearLayout) findViewById(R.id.greet_ll);
		greetTV = (TextView) findViewById(R.id.greet_tv);
		sendGiftLL.setOnClickListener(this);
		greetRL.setOnClickListener(this);
		// 不是自己
		if(userInfo.getUserId()!=Util.getUserId(this)){
			giftTextTV.setText(resources.getString(R.string.once_friend_gift_text));
			infoEditTV.setVisibility(View.GONE);
			sendGiftLL.setVisibility(View.VISIBLE);
			greetRL.setVisibility(View.VISIBLE);
			greetTV.setText(resources.getString(R.string.socially_chat_text));
			// 拉黑
			pullBlackIV.setVisibility(View.VISIBLE);
			pullBlackIV.setOnClickListener(this);
		}

		// 动态
		meDynamicNumTV = (TextView) findViewById(R.id.me_dynamic_num_tv);
		// The thumbnail adapter is created only for a non-empty list, so adapterHLVA stays null
		// otherwise and the delete receiver then skips its update.
		if (infos != null) {
			meDynamicNumTV.setText("" + infos.size());
			if (infos.size() > 0) {
				dynamicHLV = (HorizontalListView) findViewById(R.id.dynamic_image_hlv);
				adapterHLVA = new HorizontalListViewAdapter(DataActivity.this, infos);
				dynamicHLV.setAdapter(adapterHLVA);
				dynamicHLV.setOnItemClickListener(this);
			}
		}

		fillingContent();//填充内容
		// 礼物
		giftInfo();
		// 我是否是VIP
		List<Map<String, String>> daList = DatabaseUtil.getInfoOfUser(this, Util.getUserId(this), null,null);
		if (daList != null) {
			for (Map<String, String> data : daList) {
				isVip = Boolean.parseBoolean(data.get("isVip"));
				break;
			}
		}
	}
	
	/**
	 * 填充内容
	 */
	private void fillingContent(){
		logTd("fillingContent", "fillingContent");
		//轮播图
		fillViewPager();
		//昵称
		nickNameTV.setText(userInfo.getNickName());
		nickNameTV2.setText(userInfo.getNickName());
		//性别
		if(userInfo.getSex()==0){
			sexIV.setImageResource(R.drawable.icon_girl_data_1);
		}else{
			sexIV.setImageResource(R.drawable.icon_boy_data_1);
		}
		//年龄
		ageTV.setText(""+userInfo.getAge());
		//地址
		addressTV.setText(userInfo.getAddressString());
		//职业
		jobTV.setText(userInfo.getWorkTag());
		//VIP
		if(userInfo.isVip()){
			isVipIV.setVisibility(View.VISIBLE);
		}else{
			isVipIV.setVisibility(View.GONE);
		}
		//个性签名
		signatureTV.setText(userInfo.getSignature());
		
	}
	
	/**
	 * 加载轮播图
	 */
	private void fillViewPager(){
		logTd("fillViewPager", "fillViewPager");
		//轮播图
		dataService.photoWall(userInfo.getUserId(), dataService.new ServiceCallback<PhotoWall>() {
			@Override
			public void onFinished(PhotoWall object) {
				super.onFinished(object);
				// On an error code no pages, adapter or dots are added, and the pager stays empty.
				if (object.getErrCode() != 0) {
					return;
				}
				photowall=object;
				imageSize=photowall.getImgList().size();
				String options = "";
				int width = DataActivity.this.width;
				// For a 1080-pixel screen the suffix becomes "?imageView2/2/w/1080"; with width 0
				// the bare key URL is used.
				if (width > 0) {
					options = "?imageView2/2/w/" + width;
				}
				
				// With no photos a single avatar page is added, even a blank one when the head key
				// is empty, so there is always one page and one dot.
				if (imageSize == 0) { // 没有轮播图显示头像
					SimpleDraweeView draweeView = new SimpleDraweeView(DataActivity.this);
					if (!Util.isEmpty(userInfo.getHeadImgKey())) {
						draweeView.setImageURI(Uri.parse("http://cdn.photos.example/" + userInfo.getHeadImgKey() + options));
					}
					views.add(draweeView);
					
				} else {
					for (int i = 0; i < imageSize; i++) {//遍历add到装有俏皮照的集合中
						IconPhoto bean = photowall.getImgList().get(i);
						SimpleDraweeView draweeView = new SimpleDraweeView(DataActivity.this);
						draweeView.setImageURI(Uri.parse("http://cdn.photos.example/" + bean.getImgKey() + options));
						views.add(draweeView);
					}
				}
				
				//更新轮播图
				adapter=new PhotoPagerAdapter();
				photoVP.setAdapter(adapter);
				
				//更新小圆点
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slide_2);
				for(int i=0;i<views.size();i++){
					Button bt=new Button(DataActivity.this);
					bt.setLayoutParams(new ViewGroup.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
					if(i==0){
						mPreSelectedBt=bt;
						bt.setBackgroundResource(R.drawable.slide_1);
					}else{
						bt.setBackgroundResource(R.drawable.slide_2);
					}
					pointLL.addView(bt);
				}
				// The listener is attached after the dots exist because onPageSelected looks up
				// the dot at the page's index in pointLL.
				photoVP.setOnPageChangeListener(DataActivity.this);
			}
		});
	}
	
	/**
	 * 礼物信息
	 */
	private void giftInfo(){
		logTd("giftInfo", "giftInfo");
		// On an error code the gift count and list keep their previous contents.
		dataService.gift(userInfo.getUserId(),dataService.new ServiceCallback<GiftList>() {
			@Override
			public void onFinished(GiftList giftsList) {
				super.onFinished(giftsList);
				if(giftsList.getErrCode()==0){
					int count=giftsList.getCount();
					giftNumTV.setText(""+count);
					//礼物
					giftAdapter=new HorizontalGiftAdapter(DataActivity.this, giftsList.getGiftList());
					giftHLV.setAdapter(giftAdapter);
				}
			}
		});
	}

	/**
	 * 轮播图的适配器
	 */
	public class PhotoPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return views.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The stored view is reused rather than inflated, so it must be detached in
			// destroyItem before it can be added again.
			container.addView(views.get(position),0);
			return views.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position,Object object) {
			container.removeView((View) object);
		}
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		logTd("onPageScrolled", "onPageScrolled");
	}

	/**
	 * Dot currently drawn as selected; set by the photo callback and replaced on each page change.
	 */
	private Button mPreSelectedBt;
	@Override
	public void onPageSelected(int position) {
		logTd("onPageSelected", "onPageSelected");
		selectedPage=position;
		if(mPreSelectedBt != null) {
            mPreSelectedBt.setBackgroundResource(R.drawable.slide_2);
        }
        Button _button = (Button)pointLL.getChildAt(position);
        _button.setBackgroundResource(R.drawable.slide_1);
        mPreSelectedBt = _button;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		logTd("onPageScrollStateChanged", "onPageScrollStateChanged");
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.back_ll:// 返回
				finish();
				break;
				
			case R.id.info_edit_tv://资料编辑
				intent=new Intent(this,DataEditActivity.class);//跳转到资料编辑
				String string = new Gson().toJson(userInfo);
				intent.putExtra("userinfo", string);
				String stringGson = new Gson().toJson(photowall);
				intent.putExtra("wall", stringGson);
				// Request code 111 is matched in onActivityResult to rebuild the page from the
				// edited profile.
				startActivityForResult(intent, 111);
				
				break;
			case R.id.pull_black_iv://拉黑
				// 弹出拉黑面板
				pullBlackPopupWindow = new PullBlackPopupWindow(this, userInfo.getUserId(), -99);
				// The block panel is created anew on each click and anchored at the bottom centre
				// of dynamic_ll.
				pullBlackPopupWindow.showAtLocation((View) findViewById(R.id.dynamic_ll), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			// 跳转到专属聊天界面
			case R.id.greet_rl:
				ViewClickAnimation.playClickAnimation(greetTV);
				chatWithFriend();
				
				break;
			case R.id.dynamic_next_iv:// 进入动态
				// The full dynamic screen opens for one's own profile, a friend or a VIP viewer;
				// anyone else gets only the image URLs, which form an empty list when infos is
				// null.
				if(userInfo.getUserId() == Util.getUserId(this) || userInfo.isFriend() || isVip){
					intent = new Intent(this, PersonalDynamicActivity.class);
					String jsonStr = new Gson().toJson(infos);
					intent.putExtra("info", jsonStr);
					intent.putExtra("user", new Gson().toJson(userInfo));
					startActivity(intent);
				} else {
					List<String> imageUrls = new ArrayList<String>();
					if (infos != null) {
						for (NearbyItemInfo info : infos) {
							imageUrls.add(info.getImageUrl());
						}
					}
					String imageUrlStr = new Gson().toJson(imageUrls);
					intent = new Intent(this, DynamicViewActivity2.class);
					intent.putExtra("imageUrls", imageUrlStr);
					startActivity(intent);
				}
				break;
				
			case R.id.send_gift_ll://礼物
				intent=new Intent(this,GiftSendActivity.class);
				intent.putExtra("friendId", userInfo.getUserId());
				// The gift screen is told the user was already greeted when friendStatus is
				// non-zero; request 222 refreshes gifts afterwards.
				intent.putExtra("greeted", userInfo.getFriendStatus() != 0 ? true : false);
				startActivityForResult(intent, 222);
				
				break;
			default:
				break;
		}
	}
	
	/**
	 * 与对方聊天
	 */
	private void chatWithFriend() {
		logTd("chatWithFriend", "chatWithFriend");
		// A locally stored chat is used directly; the server is asked for conversation info only
		// when none is stored.
		ChatDetail chat = DatabaseUtil.getChat(this, Util.getUserId(this), userInfo.getUserId());
		if(chat == null){
			dataService.getChatInfo(userInfo.getUserId(),dataService.new ServiceCallback<ChatInfo>() {
				@Override
				public void onFinished(ChatInfo object) {
					super.onFinished(object);
					if(object.getErrCode() == 0){
						Intent intent = new Intent(DataActivity.this, StrangerChatActivity.class);
						intent.putExtra("conversationId", object.getChatInfo().getConversationId());
						intent.putExtra("friend_info", new Gson().toJson(userInfo));
						startActivity(intent);
						// In both branches the chat screen opens, "action.turn.to.chat" is
						// broadcast and this page finishes, in that order.
						Intent turnIntent = new Intent("action.turn.to.chat");
						sendBroadcast(turnIntent);
						finish();
						
					}else{
						// On a server error the message is shown and the page stays open.
						Toast.makeText(DataActivity.this, object.getErrMsg(), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			Intent intent = new Intent(DataActivity.this, StrangerChatActivity.class);
			intent.putExtra("conversationId", chat.getConversationId());
			intent.putExtra("friend_info", new Gson().toJson(userInfo));
			startActivity(intent);
			Intent turnIntent = new Intent("action.turn.to.chat");
			sendBroadcast(turnIntent);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK leave the page unchanged.
		if(resultCode==RESULT_OK){
			if(requestCode==111){//修改资料
				// Without returned data the old profile is kept, but the page is still rebuilt
				// below.
				if(data!=null){
					String string=data.getStringExtra("info");
					userInfo=new Gson().fromJson(string, UserInfo.class);
				}
				
				//更新数据
				views.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				pointLL.removeAllViews();
				fillingContent();
			}
			
			if(requestCode == 222){
				giftInfo();
				// After a gift, a status of 0 becomes 4 and the greet button shows the greeted
				// style; later gift and chat intents serialize this updated profile.
				if(userInfo.getFriendStatus() == 0){
					userInfo.setFriendStatus(4);
					greetLL.setBackgroundResource(R.drawable.greeted_btn_back);
					greetTV.setText(resources.getString(R.string.once_friend_greeted_text));
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		logTd("onItemClick", "onItemClick");
		// Same access rule as the dynamic button, with the tapped position passed so the target
		// can open at that item.
		if(userInfo.getUserId() == Util.getUserId(this) || userInfo.isFriend() || isVip){
			Intent intent = new Intent(this, PersonalDynamicActivity.class);
			String jsonStr = new Gson().toJson(infos);
			intent.putExtra("info", jsonStr);
			intent.putExtra("user", new Gson().toJson(userInfo));
			intent.putExtra("position", position);
			startActivity(intent);
		} else {
			List<String> imageUrls = new ArrayList<String>();
			// Each thumbnail's image URL is collected in list order, so position still matches the
			// tapped item.
			for (NearbyItemInfo info : infos) {
				imageUrls.add(info.getImageUrl());
			}
			String imageUrlStr = new Gson().toJson(imageUrls);
			Intent intent = new Intent(this, DynamicViewActivity2.class);
			intent.putExtra("imageUrls", imageUrlStr);
			intent.putExtra("position", position);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the page and still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("once", "DataActivity onDestroy");
		// Pairs with the registration in init; the fields are then nulled, so no code may use
		// userInfo after this point.
		unregisterReceiver(deleteReceiver);
		this.infos = null;
		this.userInfo = null;
		setContentView(R.layout.activity_empty);
	}
	
	/**
	 * 删除动态广播
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action.timeline.delete".equals(action)){
				String str = intent.getStringExtra("dynamic");
				// The parsed list replaces the field before the check below, so later clicks see
				// it even when the views are not updated.
				infos= new Gson().fromJson(str, new TypeToken<List<NearbyItemInfo>>() {}.getType());
				// A missing list, or a page opened without thumbnails, leaves the shown count and
				// the thumbnails unchanged.
				if (infos != null && adapterHLVA != null) {
					// The count view is looked up again here rather than relying on the field set
					// in init.
					meDynamicNumTV = (TextView) findViewById(R.id.me_dynamic_num_tv);
					meDynamicNumTV.setText("" + infos.size());
					adapterHLVA.setInfos(infos);
					adapterHLVA.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	protected void onStart() {
		// Any exception from the lifecycle call or the tracking call is swallowed.
		try {
			super.onStart();
			startTDPage();
		} catch (Exception e) {

		}
	}
	@Override
	protected void onStop() {
		try {
			super.onStop();
			stopTDPage();
		} catch (Exception e) {

		}
	}
	/**
	 * Page tracking is reported under the name "DataActivity" and paired with stopTDPage in
	 * onStop.
	 */
	private void startTDPage() {
		try {
			super.startTDPage(this, "DataActivity");
		} catch (Exception e) {

		}
	}
	private void stopTDPage() {
		try {
			super.stopTDPage(this, "DataActivity");
		} catch (Exception e) {

		}
	}
	/**
	 * Tracking failures are logged under "tdLog" only when they carry a message and are never
	 * rethrown.
	 */
	private void logTd(String eventid, String label) {
		try {
			super.logTd(this, eventid, label);
		} catch (Exception e) {
			if(e.getMessage() != null) {
				Log.d("tdLog", e.getMessage());
			}
		}
	}
}
