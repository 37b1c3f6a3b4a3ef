/*
 * Shows one nearby post in a header above a two-column grid of the same user's other posts, and
 * handles praising, sharing, reporting and blocking for it. onCreate decodes the post from the
 * intent, and init wires the views, the broadcast receiver, the Weibo API and the adapter, then
 * starts the first page load through getData. Later pages come from the scroll listener or the
 * load-more strip, and are allowed only when isVip or isFriend is true; otherwise a charge dialog
 * is shown. itemInfo, imageUrl and the header views are shared state that onItemClick replaces
 * when another grid post is tapped. The receiver registered in init is unregistered in onDestroy.
 */
package com.prilabex.once.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.activity.data.DataActivity;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.activity.me.vip.ChargeActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.DynamicImageAdapter;
import com.prilabex.once.common.FriendTimeLine;
import com.prilabex.once.common.FriendUserInfo;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.TimeLineAll;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.common.ViewClickAnimation;
import com.prilabex.once.view.PullBlackPopupWindow;
import com.prilabex.once.view.SharePopupWindow;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click, refresh, grid item and Weibo response listener, so onClick switches on
 * view ids from both the activity layout and the inflated header.
 */
public class NearbyDynamicActivity extends OnceBaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, DynamicImageAdapter.OnItemClickListener, IWeiboHandler.Response{
    private Context context;
    private LinearLayout backLL;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout loadRemindRL;
    private TextView loadRemindTV;
    private BroadcastReceiver shareReceiver;
    /**
     * Read from the local user table in onCreate and set to true by the vip charge broadcast;
     * together with isFriend it decides whether paging is allowed.
     */
    private boolean isVip;
    /**
     * Set from cached or fetched user info; lets a viewer who is not VIP load past the first page.
     */
    private boolean isFriend;
    /**
     * Charge prompt, created lazily once and then reused; its own button listeners dismiss it
     * through this field.
     */
    private Dialog dialog;
    private RecyclerView recyclerView;
    private DynamicImageAdapter dynamicImageAdapter;
    private String imageUrl = "";
    private SimpleDraweeView dynamicSDV;
    private TextView signatureTV;
    private LinearLayout dynamicOperatingLL;
    private NearbyItemInfo itemInfo;
    private List<NearbyItemInfo> infos = new ArrayList<>();
    private GridLayoutManager manager;
    /**
     * Page most recently requested, zero-based; onRefresh resets it to 0 and paging increments it
     * before calling loadData.
     */
    private int currentPage = 0;
    /**
     * Starts at 5 only so the first loadData passes its totalPage > currentPage check; every
     * server answer then replaces it with the real page count.
     */
    private int totalPage = 5;
    /**
     * Owner of the post opened from the intent; grid posts are fetched for this same user id, and
     * onItemClick does not change it.
     */
    private int userId;
    /**
     * Praise state of the post in the header, flipped locally by praise() without waiting for the
     * server.
     */
    private boolean isPraise;
    private LinearLayout praiseLL;
    private TextView praiseTV;
    private SharePopupWindow popupWindow;
    private IWeiboShareAPI iWeiboShareAPI;
    private ShareIUiListener shareIUiListener;
    private SimpleDraweeView iconSDV;
    private TextView nickNameTV;
    private TextView dynamicTimeTV;
    private DataService dataService;
    /**
     * Computed in fillingHeader; when true, the report and block controls stay hidden.
     */
    private boolean isMyself;
    private UserInfo userInfo;
    /**
     * Holds the head image key, then the nickname; both are null when the user is not in the local
     * database.
     */
    private String[] baseInfo;
    private ImageView pullBlackIV;
    private PullBlackPopupWindow pullBlackPopupWindow;
    /**
     * Number of statuses on the first page only; a value below 5 makes the scroll listener treat
     * the list as complete.
     */
    private int timeLineSize;
    private int nearbyPosition;// 在附近列表中的位置，换成其他动态后为 -1


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Intent intent = getIntent();
        Gson gson = new Gson();
        // itemInfo must be decoded before init, which reads its user id, praise flag and text.
        itemInfo = gson.fromJson(intent.getStringExtra("item"), NearbyItemInfo.class);
        imageUrl = intent.getStringExtra("imageUrl");
        nearbyPosition = intent.getIntExtra("position", -1);
        // The content view is set before init because init and fillingHeader look up views by id.
        setContentView(R.layout.activity_nearby_dynamic);
        init();
        // Runs after init has already started the asynchronous first page load; if several rows
        // come back, the last row's isVip value wins.
        List<Map<String, String>> userInfo = DatabaseUtil.getInfoOfUser(context, Util.getUserId(context), null, null);
        if (userInfo != null) {
            for (Map<String, String> map : userInfo) {
                isVip = Boolean.parseBoolean(map.get("isVip"));
            }
        }
    }

    /**
     * Builds everything in a fixed order: the receiver, the share APIs, dataService (which getInfo
     * needs), the header data, the grid, and finally the block button, which depends on isMyself
     * being set in fillingHeader.
     */
    private void init() {
        logTd("init", "init");
        shareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A refresh action re-fetches the owner's profile, a vip charge action unlocks
                // paging without a reload, and a timeline delete action closes this page.
                if ("action.info.refresh".equals(intent.getAction())) {
                    refreshUserInfo();
                } else if ("action.nearby.vip.charge".equals(intent.getAction())) {
                    isVip = true;
                } else if ("action.timeline.delete".equals(intent.getAction())) {
                    finish();
                } else if ("action.weixin.share".equals(intent.getAction())
                        && popupWindow != null && popupWindow.isShowing()) {
                    // 本页分享面板的微博按钮与微信分享结果
                    if ("weibo_share".equals(intent.getStringExtra("share"))) {
                        weiboShare();
                    } else if (intent.getBooleanExtra("shared", false)) {
                        shared();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.info.refresh");
        filter.addAction("action.nearby.vip.charge");
        filter.addAction("action.timeline.delete");
        filter.addAction("action.weixin.share");
        registerReceiver(shareReceiver, filter);
        shareIUiListener = new ShareIUiListener();
        iWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        // Registered here so that weiboShare and onNewIntent can use the same API instance.
        iWeiboShareAPI.registerApp();
        dataService = new DataService(this);
        userId = itemInfo.getUserId();
        // dataService must exist before this call, because getInfo falls back to a network request
        // when the user is not cached.
        baseInfo = getInfo(userId);
        isPraise = itemInfo.isPraise();
        backLL = (LinearLayout) findViewById(R.id.back_nearby_ll);
        backLL.setOnClickListener(this);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        loadRemindRL = (RelativeLayout) findViewById(R.id.load_remind_rl);
        loadRemindRL.setOnClickListener(this);
        loadRemindTV = (TextView) findViewById(R.id.load_remind_tv);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Puts the grid on a software layer on API 11 and later; the catch only logs, so a
                // failure here leaves the default layer and init continues.
                recyclerView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            if (e.getMessage() != null){
                logTd("init", "exception:" + e.getMessage());
            }
        }
        // Uses 10 px spacing; SpacesItemDecoration turns this into the actual per-item offsets.
        recyclerView.addItemDecoration(new SpacesItemDecoration(10));
        recyclerView.setHasFixedSize(true);
        manager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(manager);
        View header = LayoutInflater.from(this).inflate(R.layout.view_nearbu_dynamic_header, recyclerView, false);
        // The header is filled before the adapter is built, since the adapter receives the
        // finished header view.
        fillingHeader(header);
        dynamicImageAdapter = new DynamicImageAdapter(this, getData(), header);
        recyclerView.setAdapter(dynamicImageAdapter);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Lets the header fill both columns: position 0 gets span 2, and each post gets
                // span 1.
                return dynamicImageAdapter.isHeader(position) ? manager.getSpanCount() : 1;
            }
        });
        dynamicImageAdapter.setOnItemClickListener(this);
        recyclerView.setOnScrollListener(new DynamicRecyclerScrollListener());
        dynamicImageAdapter.notifyDataSetChanged();
        pullBlackIV = (ImageView) findViewById(R.id.pull_black_iv);
        // Relies on isMyself, which fillingHeader has just set.
        if (!isMyself) {
            pullBlackIV.setVisibility(View.VISIBLE);
            pullBlackIV.setOnClickListener(this);
        }
    }

    /**
     * Binds the header views and shows the opened post's image, text, praise count and time, plus
     * the owner's icon and nickname from baseInfo.
     */
    private void fillingHeader(View view) {
        logTd("fillingHeader", "fillingHeader");
        dynamicSDV = (SimpleDraweeView) view.findViewById(R.id.image_sdv);
        dynamicSDV.setOnClickListener(this);
        signatureTV = (TextView) view.findViewById(R.id.signature_tv);
        // Needs userId, which init assigns before building the header.
        isMyself = Util.getUserId(context) == userId;
        dynamicOperatingLL = (LinearLayout) view.findViewById(R.id.dynamic_operating_ll);
        if (!isMyself) {
            dynamicOperatingLL.setVisibility(View.VISIBLE);
            dynamicOperatingLL.setOnClickListener(this);
        }
        praiseLL = (LinearLayout) view.findViewById(R.id.praise_ll);
        praiseTV = (TextView) view.findViewById(R.id.praise_num_tv);
        praiseLL.setOnClickListener(this);
        view.findViewById(R.id.share_ll).setOnClickListener(this);
        iconSDV = (SimpleDraweeView) view.findViewById(R.id.icon_sdv);
        nickNameTV = (TextView) view.findViewById(R.id.nick_name_tv);
        dynamicTimeTV = (TextView) view.findViewById(R.id.dynamic_time_tv);
        Uri originBitmapUri = Uri.parse(imageUrl);
        dynamicSDV.setImageURI(originBitmapUri);
        signatureTV.setText(itemInfo.getTalk());
        // praise() later parses this text as an integer, so getFavorable is expected to hold a
        // number.
        praiseTV.setText(itemInfo.getFavorable());
        int img_w = 0;
        try {
            img_w = (int) context.getResources().getDimension(R.dimen.x31);
        } catch (Exception ignored) { }
        String imgpath = "http://cdn.images.example/" + baseInfo[0];
        // The width query is appended only when the dimension resolved to a positive value; for
        // example, a 120 px dimension gives a URL ending in ?imageView2/2/w/120.
        if (img_w > 0) imgpath += "?imageView2/2/w/" + img_w;
        Uri iconUri = Uri.parse(imgpath);
        iconSDV.setImageURI(iconUri);
        iconSDV.setOnClickListener(this);
        // When the user was not cached, both baseInfo entries are null here, and getInfo's
        // callback fills in the icon and nickname later.
        nickNameTV.setText(baseInfo[1]);
        dynamicTimeTV.setText(itemInfo.getCreateTime());
    }

    /**
     * Re-fetches the owner's profile, updates isFriend and saves it locally, but leaves the header
     * views unchanged.
     */
    private void refreshUserInfo() {
        logTd("refreshUserInfo", "refreshUserInfo");
        dataService.getFriendInfo("" + userId, dataService
                .new ServiceCallback<FriendUserInfo>() {
            @Override
            public void onFinished(FriendUserInfo friendUserInfo) {
                super.onFinished(friendUserInfo);
                if (friendUserInfo.getUserInfo() == null) return; // 请求失败
                userInfo = friendUserInfo.getUserInfo();
                isFriend = userInfo.isFriend();
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.setUserInfo(userInfo);
                DatabaseUtil.saveUser(context, loginInfo);
            }
        });
    }

    /**
     * Returns the cached head image key and nickname synchronously. On a cache miss it returns two
     * nulls and fills the header when the network answer arrives, which relies on iconSDV and
     * nickNameTV being bound by then.
     */
    private String[] getInfo(int userId) {
        logTd("getInfo", "getInfo");
        String[] info = new String[2];
        boolean isNative = false;
        userInfo = DatabaseUtil.getUser(context, userId, null, null);
        if (userInfo != null) {
            isNative = true;
            isFriend = userInfo.isFriend();
            info[0] = userInfo.getHeadImgKey();
            info[1] = userInfo.getNickName();
        }
        if (!isNative) {
            dataService.getFriendInfo("" + userId, dataService
                    .new ServiceCallback<FriendUserInfo>() {
                @Override
                public void onFinished(FriendUserInfo friendUserInfo) {
                    super.onFinished(friendUserInfo);
                    if (friendUserInfo.getUserInfo() == null) return; // 请求失败
                    userInfo = friendUserInfo.getUserInfo();
                    isFriend = userInfo.isFriend();
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setUserInfo(userInfo);
                    // Saving the profile lets the next visit to this user take the cached path.
                    DatabaseUtil.saveUser(context, loginInfo);
                    // 头部已按空资料填好，资料到了再补上头像和昵称
                    iconSDV.setImageURI(Uri.parse("http://cdn.images.example/" + userInfo.getHeadImgKey()
                            + "?imageView2/2/w/" + (int) getResources().getDimension(R.dimen.x31)));
                    nickNameTV.setText(userInfo.getNickName());
                }
            });
        }
        return info;
    }

    /**
     * Starts the first page load and returns infos at once; rows are appended later by loadData's
     * callback, which also refreshes the adapter.
     */
    public List<NearbyItemInfo> getData() {
        loadData();
        return infos;
    }

    /**
     * Sends the app icon drawable as the image of a Weibo multi-message; if the Weibo app is not
     * installed, only a toast is shown.
     */
    private void weiboShare() {
        logTd("weiboShare", "weiboShare");
        if (iWeiboShareAPI.isWeiboAppInstalled()) {
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            ImageObject mImageObject = new ImageObject();
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.q_icon);
            mImageObject.setImageObject(bitmap);
            weiboMessage.imageObject = mImageObject;
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // The current time in milliseconds serves as the request's transaction id.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            iWeiboShareAPI.sendRequest(this, request);
        } else {
            Toast.makeText(context, getResources().getString(R.string.once_share_weibo_not_install_text), Toast.LENGTH_SHORT).show();
            logTd("weiboShare", "weibo no install");
        }
    }

    /**
     * Weibo returns its share result through a new intent, and that response is only logged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        iWeiboShareAPI.handleWeiboResponse(intent, new IWeiboHandler.Response() {
            @Override
            public void onResponse(BaseResponse baseResponse) {
                Log.i("once", "setting success");
                logTd("onNewIntent", "setting success");
            }
        });
    }

    /**
     * Requests page currentPage of the owner's timeline and appends each status to infos as a
     * NearbyItemInfo; callers set currentPage first. No request is sent once currentPage has
     * reached totalPage, for example with totalPage 3 and currentPage 3.
     */
    private void loadData() {
        logTd("loadData", "loadData");
        if (totalPage > currentPage) {
            dataService.getFriendTimeLine(itemInfo.getUserId(), currentPage, 0,
                    dataService.new ServiceCallback<TimeLineAll>() {
                @Override
                public void onFinished(TimeLineAll timeLineAll) {
                    super.onFinished(timeLineAll);
                    totalPage = timeLineAll.getTotalPage();
                    // Only the first page sets timeLineSize, so later pages never change the
                    // completeness test in the scroll listener.
                    if (currentPage == 0) timeLineSize = timeLineAll.getStatusesList().size();
                    for (int i = 0; i < timeLineAll.getStatusesList().size(); i++) {
                        FriendTimeLine friendTimeLine = timeLineAll.getStatusesList().get(i);
                        NearbyItemInfo info = new NearbyItemInfo();
                        info.setUserId(friendTimeLine.getUserId());
                        info.setImageUrl("http://cdn.images.example/" + friendTimeLine.getImgKey());
                        // Grid items get no icon URL; only the header shows the owner's icon.
                        info.setIconUrl("");
                        info.setStatusesId(friendTimeLine.getStatusesId());
                        info.setTalk(friendTimeLine.getContent());
                        info.setFavorable("" + friendTimeLine.getPraiseCount());
                        info.setCreateTime(friendTimeLine.getCreateTime());
                        info.setShareCount("" + friendTimeLine.getShareCount());
                        info.setIsPraise(friendTimeLine.isPraise());
                        infos.add(info);
                    }
                    // Ends a pull-to-refresh spinner and hides the load-more strip, resetting its
                    // text for the next time it appears.
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    if (loadRemindRL.getVisibility() == View.VISIBLE) {
                        loadRemindRL.setVisibility(View.GONE);
                        loadRemindTV.setText(context.getResources().getString(R.string.once_nearby_persional_click_load_more));
                    }
                    dynamicImageAdapter.setInfos(infos);
                    dynamicImageAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in init.
        unregisterReceiver(shareReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_nearby_ll:
                finish();
                break;
            case R.id.pull_black_iv:
                // The block menu receives the owner id and the status id of the post currently in
                // the header.
                pullBlackPopupWindow = new PullBlackPopupWindow(this, userId, itemInfo.getStatusesId());
                pullBlackPopupWindow.showAtLocation((View) findViewById(R.id.dynamic_ll), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.icon_sdv:
                friendInfo();
                break;
            case R.id.load_remind_rl:
                wantLoadMore();
                break;
            case R.id.praise_ll:
                ViewClickAnimation.playClickAnimation(praiseLL);
                praise();
                break;
            case R.id.dynamic_operating_ll:
                dynamicOperating();
                break;
            case R.id.image_sdv:
                dynamicView();
                break;
            case R.id.share_ll:
                share();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the header image full screen, passing a one-element JSON array of URLs.
     */
    private void dynamicView(){
        List<String> list = new ArrayList<>();
        list.add(imageUrl);
        Intent intent = new Intent(this, DynamicViewActivity2.class);
        intent.putExtra("imageUrls", new Gson().toJson(list));
        startActivity(intent);
    }
    /**
     * Opens the report screen for the status id of the header post.
     */
    private void dynamicOperating() {
        Intent intent = new Intent(this, DynamicReportActivity.class);
        intent.putExtra("statusesId", itemInfo.getStatusesId());
        startActivity(intent);
    }

    /**
     * Handles taps on the load-more strip. A viewer who is neither VIP nor friend gets the charge
     * dialog; otherwise currentPage advances and the next page loads while it is below totalPage.
     */
    private void wantLoadMore() {
        if (!isVip && !isFriend){
            if (dialog == null) dialog = createDialog(context);
            dialog.show();
        } else {
            if(currentPage < totalPage) {
                currentPage++;
                loadData();
            }
        }
    }

    /**
     * Does nothing until userInfo has come from the cache or the network; passes the profile and
     * all loaded posts as JSON.
     */
    private void friendInfo() {
        if (userInfo != null) {
            Intent intent = new Intent(this, DataActivity.class);
            Gson gson = new Gson();
            intent.putExtra("info", gson.toJson(userInfo));
            intent.putExtra("dynamic", gson.toJson(dynamicImageAdapter.getInfos()));
            startActivity(intent);
        }
    }

    /**
     * Sends the praise request and, without waiting for its answer, toggles isPraise and adjusts
     * the shown count. For example, text 7 with isPraise false becomes 8 with isPraise true. The
     * server answer is only logged.
     */
    private void praise() {
        dataService.praise(itemInfo.getStatusesId(), dataService
                .new ServiceCallback<DataService.ResponseError>() {
            @Override
            public void onFinished(DataService.ResponseError responseError) {
                super.onFinished(responseError);
                if (responseError.getErrCode() == 0) {
                    Log.i("once", "setting success");
                }
            }
        });
        int count;
        if (isPraise) {
            isPraise = false;
            count = Integer.parseInt(praiseTV.getText().toString()) - 1;
        } else {
            isPraise = true;
            count = Integer.parseInt(praiseTV.getText().toString()) + 1;
        }
        // The new count is also broadcast with nearbyPosition, which is -1 once another grid post
        // has been opened.
        praiseTV.setText("" + count);
        // 附近列表中同一动态的点赞数随之更新
        sendBroadcast(new Intent("action.praise").putExtra("position", nearbyPosition)
                .putExtra("count", count).putExtra("isPraise", isPraise));
    }

    /**
     * Builds a new SharePopupWindow each time; while it is showing, the receiver routes Weibo
     * button presses and WeChat results back to this activity.
     */
    private void share() {
        popupWindow = new SharePopupWindow(this, shareIUiListener, itemInfo.getStatusesId(), imageUrl);
        popupWindow.showAtLocation((View) findViewById(R.id.dynamic_ll), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    // 分享成功后记一次分享
    private void shared() {
        // Called from the WeChat broadcast and from the Tencent onComplete callback; the result
        // code is only logged.
        dataService.share(itemInfo.getStatusesId(), dataService.new ServiceCallback<DataService.ResponseError>() {
            @Override
            public void onFinished(DataService.ResponseError responseError) {
                super.onFinished(responseError);
                logTd("shared", "errCode:" + responseError.getErrCode());
            }
        });
    }

    /**
     * Pull-to-refresh restarts at page 0 with an empty list. totalPage keeps its last value, and
     * loadData sends a request only while it is above 0.
     */
    @Override
    public void onRefresh() {
        infos.clear();
        currentPage = 0;
        loadData();
    }

    /**
     * Moves the tapped grid post into the header. position indexes the adapter's list, and
     * imageUrl and itemInfo are replaced so that praise, share, report and view act on that post;
     * the grid then scrolls back to the header.
     */
    @Override
    public void onItemClick(View v, int position) {
        imageUrl = dynamicImageAdapter.getInfos().get(position).getImageUrl();
        itemInfo = dynamicImageAdapter.getInfos().get(position);
        // The tapped post does not come from the nearby list, so praise broadcasts stop pointing
        // at a row there.
        nearbyPosition = -1;
        Uri originBitmapUri = Uri.parse(imageUrl);
        dynamicSDV.setImageURI(originBitmapUri);
        signatureTV.setText(itemInfo.getTalk());
        praiseTV.setText(itemInfo.getFavorable());
        isPraise = itemInfo.isPraise();
        dynamicTimeTV.setText(itemInfo.getCreateTime());
        dynamicImageAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    /**
     * Back closes an open share panel; the key still goes to super, so the default back handling
     * runs as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps the three Weibo result codes to log messages; any other code is ignored.
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {
        switch (baseResponse.errCode) {
            case 0:
                Log.i("once", "WBConstants.ErrorCode.ERR_OK");
                break;
            case 1:
                Log.i("once", "WBConstants.ErrorCode.ERR_CANCEL");
                break;
            case 2:
                Log.i("once", "WBConstants.ErrorCode.ERR_FAIL");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of a Tencent share request
        if (requestCode == 10104) {
            // Tencent delivers the share result to shareIUiListener from here.
            Tencent.onActivityResultData(requestCode, resultCode, data, shareIUiListener);
        }
    }

    /**
     * A completed Tencent share is recorded as a share through shared(); errors and cancels are
     * only logged.
     */
    public class ShareIUiListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
            shared();
        }

        @Override
        public void onError(UiError uiError) {
            Log.e("once", "Qzone share failed");
        }

        @Override
        public void onCancel() {
            Log.d("once", "Qzone share cancle");
        }
    }

    /**
     * Triggers paging or a short hint when the grid stops scrolling with its last item fully in
     * view.
     */
    public class DynamicRecyclerScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            //当RecyclerView停下并且它的滚动状态是空闲的时候，我们就进行适配器的数据更新工作。
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int lastItemPosition = gridLayoutManager.findLastCompletelyVisibleItemPosition();
                int countItem = gridLayoutManager.getItemCount();
                // For example, with the header and 6 posts getItemCount is 7, so position 6 must
                // be completely visible.
                if (lastItemPosition == countItem - 1) {
                    // When Util.getNetWorkState returns 700, the no-network hint is shown and no
                    // request is made.
                    if (Util.getNetWorkState(context) == 700) {
                        if (loadRemindRL.getVisibility() == View.GONE) {
                            loadRemindRL.setVisibility(View.VISIBLE);
                            loadRemindTV.setText(context.getResources().getString(R.string.once_no_network));
                        }
                        // Each hint is reset to the load-more text and hidden 2000 ms later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadRemindTV.setText(context.getResources().getString(R.string.once_nearby_persional_click_load_more));
                                loadRemindRL.setVisibility(View.GONE);
                            }
                        }, 2000);
                    } else if (Util.getNetWorkState(context) != 700) {
                        // A first page with fewer than 5 statuses means there are no further
                        // pages; for example, 3 statuses produce the no-more hint.
                        if (timeLineSize < 5) {
                            if (loadRemindRL.getVisibility() == View.GONE) {
                                loadRemindRL.setVisibility(View.VISIBLE);
                                loadRemindTV.setText(context.getResources().getString(R.string.once_nearby_no_more_text));
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadRemindTV.setText(context.getResources().getString(R.string.once_nearby_persional_click_load_more));
                                    loadRemindRL.setVisibility(View.GONE);
                                }
                            }, 2000);
                        } else {
                            // Paging past the first page is for friends and VIP viewers only;
                            // everyone else gets the strip plus the charge dialog.
                            if (isFriend || isVip) {
                                if (currentPage < totalPage) {
                                    currentPage++;
                                    loadData();
                                } else {
                                    if (loadRemindRL.getVisibility() == View.GONE) {
                                        loadRemindRL.setVisibility(View.VISIBLE);
                                        loadRemindTV.setText(context.getResources().getString(R.string.once_nearby_no_more_text));
                                    }
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadRemindTV.setText(context.getResources().getString(R.string.once_nearby_persional_click_load_more));
                                            loadRemindRL.setVisibility(View.GONE);
                                        }
                                    }, 2000);
                                }
                            } else {
                                if (loadRemindRL.getVisibility() == View.GONE)
                                    loadRemindRL.setVisibility(View.VISIBLE);
                                if (dialog == null) dialog = createDialog(context);
                                dialog.show();
                            }
                        }
                    }
                }
            }
        }
    }

    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Position 0 is the header and gets only a bottom offset. With space 10, each post
            // gets 10 px left and right and 15 px bottom, while the header gets 15 px bottom only.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.bottom = space + 5;
            } else {
                outRect.left = space;
                outRect.right = space;
                outRect.bottom = space + 5;
            }
        }
    }

    /**
     * Builds the charge prompt. Its button listeners use the dialog field rather than a local
     * variable, so callers assign the result to dialog before showing it, as wantLoadMore and the
     * scroll listener do.
     */
    private Dialog createDialog(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_to_be_vip, null);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.to_be_vip_rl);
        ImageView notToBeIV = (ImageView) v.findViewById(R.id.not_to_be_iv);
        TextView beVipTV = (TextView) v.findViewById(R.id.be_vip_tv);
        notToBeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        beVipTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(NearbyDynamicActivity.this, ChargeActivity.class);
                startActivity(intent);
            }
        });
        Dialog loadingDialog = new Dialog(context, R.style.loadingDialog);
        loadingDialog.setCancelable(true);
        // The dialog size comes from the x204 and y90 dimension resources.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.x204),
                (int) context.getResources().getDimension(R.dimen.y90)));
        return loadingDialog;
    }
    /**
     * Page tracking calls are wrapped so that any exception, including one thrown by super, is
     * swallowed.
     */
    @Override
    protected void onStart() {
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
     * Overloads the base class's tracking call, passing this page's name.
     */
    private void startTDPage() {
        try {
            super.startTDPage(this, "NearbyDynamicActivity");
        } catch (Exception e) {
        }
    }

    private void stopTDPage() {
        try {
            super.stopTDPage(this, "NearbyDynamicActivity");
        } catch (Exception e) {
        }
    }

    /**
     * Forwards an event to the base class's logging; if that throws, only the exception message is
     * logged.
     */
    private void logTd(String eventid, String label) {
        try {
            super.logTd(this, eventid, label);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog",e.getMessage());
            }
        }
    }
}
