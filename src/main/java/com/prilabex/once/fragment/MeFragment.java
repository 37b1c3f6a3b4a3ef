/*
 * Shows a user's own profile page: avatar, nickname, sex icon, membership badge, received gifts
 * and a horizontal strip of their posted images, with buttons that open other screens. Loading
 * starts once, the first time the page is both created and visible. The profile stored in the
 * local database is drawn first. If the network check passes, service callbacks then run in a
 * chain: the profile is fetched, saved and redrawn, then gifts are fetched, and last the timeline,
 * which closes the loading dialog. The fields userInfo and infos are shared by that chain, by the
 * click handlers that send them as JSON extras, and by a receiver that reloads after edit or
 * delete broadcasts.
 */
package com.prilabex.once.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.activity.PersonalDynamicActivity;
import com.prilabex.once.activity.data.DataActivity;
import com.prilabex.once.activity.me.CoinActivity;
import com.prilabex.once.activity.me.HelpActivity;
import com.prilabex.once.activity.me.MemberCentreActivity;
import com.prilabex.once.activity.me.SettingActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.DiskLruCacheUtil;
import com.prilabex.once.common.FriendTimeLine;
import com.prilabex.once.common.FriendUserInfo;
import com.prilabex.once.common.GiftList;
import com.prilabex.once.common.HorizontalGiftAdapter;
import com.prilabex.once.common.HorizontalListViewAdapter;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.TimeLineAll;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.view.HorizontalListView;
import com.prilabex.once.view.OnceViewPager;
import com.prilabex.once.view.ViewLoadingDialog;
import com.tendcloud.tenddata.TCAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import libcore.io.DiskLruCache;

/**
 * 我中心
 */
@SuppressLint("ValidFragment")
public class MeFragment extends Fragment implements View.OnClickListener
        , AdapterView.OnItemClickListener {
    //当前页面View
    private View view;
    //上下文环境
    private Activity mActivity;
    //载入数据时显示
    private Dialog dialog;
    //资源对象
    private Resources resources;
    //个人信息
    private RelativeLayout infoLL;
    //个人信息 头像
    private SimpleDraweeView iconSDV;
    //个人信息 昵称
    private TextView nickNameTV;
    //性别
    private ImageView sexIV;
    //礼物数量
    private TextView giftNumTV;
    //礼物列表
    private HorizontalListView giftHLV;
    //礼物适配器
    private HorizontalGiftAdapter giftAdapter;
    //我的动态
    private LinearLayout meDynamicLL;
    //我的动态数量
    private TextView meDynamicNumTV;
    //我的动态 图片列表
    private HorizontalListView dynamicHLV;
    //数据适配器
    private HorizontalListViewAdapter adapter;
    //下一页
    private ImageView dynamicNextIV;
    //会员中心
    private RelativeLayout vipRL;
    //钱包
    private RelativeLayout coinRL;
    //设置
    private ImageView settingIV;
    //帮助
    private RelativeLayout helpRL;
    //父控件
    private OnceViewPager onceViewPager;
    //是否已经获取过数据
    private boolean mHasLoadedOnce;
    //是否可见
    private boolean isVisibleToUser;
    //数据
    private DataService dataService;
    //个人信息实体类
    private UserInfo userInfo;
    //存储用户个人动态
    private List<NearbyItemInfo> infos = new ArrayList<>();
    //滑动变量
    private boolean canScroll;
    //磁盘缓存
    private DiskLruCacheUtil cacheUtil;
    //获取缓存数据
    private DiskLruCache mDiskLruCache;
    //会员标识
    private TextView memberTV;

    /**
     * A public no-argument constructor is required for re-instantiation; onceViewPager is then
     * taken from the container in onCreateView.
     */
    public MeFragment() {
    }

    /**
     * Keeps the pager passed in so the list touch handlers can switch its swiping off; with the
     * no-argument constructor, onCreateView fills it from the container instead.
     */
    public MeFragment(OnceViewPager onceViewPager) {
        this.onceViewPager = onceViewPager;
    }

    /**
     * Inflates and initializes the layout only the first time; later calls return the same view
     * object, which onDestroyView has already taken out of its old parent. The disk cache is
     * opened before init because init may start loading straight away. mActivity must already be
     * set by onAttach, since both the cache and init use it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A pager from the constructor wins; the container is used only when the field is still
        // null and the container really is an OnceViewPager.
        if (onceViewPager == null && container instanceof OnceViewPager) {
            onceViewPager = (OnceViewPager) container;
        }
        if (view == null) {
            //初始化参数
            canScroll = true;
            view = inflater.inflate(R.layout.content_me, container, false);
            //取得磁盘缓存对象
            cacheUtil = new DiskLruCacheUtil();
            // Opens the cache under the name "strings"; entries are later looked up by the key
            // hashed from "me_userinfo".
            mDiskLruCache = cacheUtil.getDiskLruCache(mActivity, "strings");
            //初始化布局
            init(view);
        }
        return view;
    }

    /**
     * The pager can report visibility before the view exists. In that case only isVisibleToUser is
     * recorded, and init starts the load once the view is built. mHasLoadedOnce is set before
     * fillingPage so later visibility changes on the same view don't start a second load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //用户可见
        this.isVisibleToUser = isVisibleToUser;
        //执行载入数据
        if (isVisibleToUser && view != null && !mHasLoadedOnce) {
            mHasLoadedOnce = true;
            fillingPage();
        }
    }


    /**
     * 初始化布局
     */
    private void init(View view) {
        // Wires up the views, the listeners and the edit/delete receiver, then starts loading if
        // the page is already visible. The receiver registered here is released in onDetach, which
        // also clears view so that the next onCreateView runs init again.
        logTd("init", "init");
        //定义过滤器
        IntentFilter intentFilter = new IntentFilter();
        //信息修改广播
        intentFilter.addAction("action.info.edit");
        //动态删除广播
        intentFilter.addAction("action.timeline.delete");
        //注册广播
        mActivity.registerReceiver(editReceiver, intentFilter);
        //初始化数据服务
        dataService = new DataService(mActivity);
        //初始化资源对象
        resources = mActivity.getResources();
        //头像，昵称  显示
        infoLL = (RelativeLayout) view.findViewById(R.id.info_rl);
        iconSDV = (SimpleDraweeView) view.findViewById(R.id.icon_sdv);
        nickNameTV = (TextView) view.findViewById(R.id.nick_name_tv);
        sexIV = (ImageView) view.findViewById(R.id.sex_iv);
        // Taps on the profile row go to onClick, which opens DataActivity only once userInfo has
        // been filled.
        infoLL.setOnClickListener(this);
        //礼物列表
        giftNumTV = (TextView) view.findViewById(R.id.gift_num_tv);
        giftHLV = (HorizontalListView) view.findViewById(R.id.gift_hlv);
        //定义滑动监听事件
        giftHLV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //触摸列表时禁止父控件滑动
                if (canScroll) {
                    // While canScroll is true, any touch on the gift strip stops the parent pager
                    // from swiping, so horizontal drags scroll the list instead. The pager is
                    // released when the finger lifts or the gesture is cancelled. canScroll is set
                    // to true in onCreateView and is not changed anywhere in this class.
                    onceViewPager.setNoScroll(true);
                    //松开或意外事件
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP
                            || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        onceViewPager.setNoScroll(false);
                    }
                }
                // Returning false leaves the event unconsumed, so the list itself still receives
                // it and can scroll or report item clicks.
                return false;
            }
        });
        //我的动态
        meDynamicLL = (LinearLayout) view.findViewById(R.id.me_dynamic_ll);
        meDynamicNumTV = (TextView) view.findViewById(R.id.me_dynamic_num_tv);
        dynamicHLV = (HorizontalListView) view.findViewById(R.id.dynamic_image_hlv);
        // The adapter is built on the same infos list that loadData appends to and the receiver
        // clears; changes reach the screen through notifyDataSetChanged.
        adapter = new HorizontalListViewAdapter(mActivity, infos);
        dynamicHLV.setAdapter(adapter);
        //定义滑动监听事件
        dynamicHLV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //触摸列表时禁止父控件滑动
                if (canScroll) {
                    // Same pager lock as on the gift strip, here for the strip of post images.
                    onceViewPager.setNoScroll(true);
                    //松开或意外事件
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP
                            || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        onceViewPager.setNoScroll(false);
                    }
                }
                return false;
            }
        });
        // Item taps go to onItemClick, which opens the posts screen at the tapped position.
        dynamicHLV.setOnItemClickListener(this);
        dynamicNextIV = (ImageView) view.findViewById(R.id.dynamic_next_iv);
        // The arrow opens the same posts screen, starting at position 0.
        dynamicNextIV.setOnClickListener(this);
        //会员中心
        vipRL = (RelativeLayout) view.findViewById(R.id.vip_rl);
        vipRL.setOnClickListener(this);
        //钱包
        coinRL = (RelativeLayout) view.findViewById(R.id.coin_rl);
        coinRL.setOnClickListener(this);
        //设置
        settingIV = (ImageView) view.findViewById(R.id.setting_iv);
        settingIV.setOnClickListener(this);
        //帮助
        helpRL = (RelativeLayout) view.findViewById(R.id.help_rl);
        helpRL.setOnClickListener(this);
        //会员标识
        memberTV = (TextView) view.findViewById(R.id.member_type_tv);
        //可见时载入数据
        if (isVisibleToUser) {
            // Covers the case where visibility was reported before the view existed, so
            // setUserVisibleHint could not load at that time.
            mHasLoadedOnce = true;
            fillingPage();
        }
    }

    /**
     * 载入数据
     */
    private void fillingPage() {
        //载入数据对话框
        if (dialog == null) {
            // The loading dialog is created once and reused across reloads. It is closed either in
            // the offline branch below or at the end of loadData, after the whole network chain
            // has run.
            dialog = new ViewLoadingDialog(mActivity);
        }
        dialog.show();
        //先加载本地数据
        loadLocalInfo();
        //判断网络
        if (Util.getNetWorkState(mActivity) != 700) {
            //加载我信息
            getUserInfo();
        } else {
            // When Util.getNetWorkState returns 700, no network call is made and only the database
            // values drawn by loadLocalInfo stay on screen, so the dialog is closed here.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * 读取本地数据库
     */
    private void loadLocalInfo() {
        // Draws the stored profile for the id from Util.getUserId before any network reply, so the
        // page has content even without a connection. Only the first row of the result is used; a
        // null or empty list leaves the views unchanged.
        logTd("loadLocalInfo", "loadLocalInfo");
        //获取本地数据库
        List<Map<String, String>> userlist = DatabaseUtil.getInfoOfUser(mActivity, Util.getUserId(mActivity), null, null);
        if (userlist != null) {
            //获取显示图像的大小，便于算出下载图像的大小
            int img_w = 0;
            try {
                if (resources != null) {
                    // This dimension sets the width appended to the avatar URL. For example, if
                    // x15 resolves to 30 px, the URI becomes headImgUrl + "?imageView2/2/w/30". If
                    // the lookup throws or yields 0, the plain URL is used.
                    img_w = (int) resources.getDimension(R.dimen.x15);
                }
            } catch (Exception e) {
            }
            Iterator<Map<String, String>> iterator = userlist.iterator();
            //只取第一条记录
            if (iterator.hasNext()) {
                Map<String, String> map = iterator.next();
                try {
                    // An exception from converting the row or filling the views is caught below
                    // and only logged; views already set before it keep their new values.
                    userInfo = DatabaseUtil.map2user(map);
                    //头像
                    if (img_w > 0) {
                        iconSDV.setImageURI(Uri.parse(userInfo.getHeadImgUrl() + "?imageView2/2/w/" + img_w));
                    } else {
                        iconSDV.setImageURI(Uri.parse(userInfo.getHeadImgUrl()));
                    }
                    //昵称
                    nickNameTV.setText(userInfo.getNickName());
                    //性别
                    if (userInfo.getSex() == 0) {
                        sexIV.setImageResource(R.drawable.icon_girl_3);
                    } else {
                        sexIV.setImageResource(R.drawable.icon_boy_3);
                    }
                    //会员信息
                    if (userInfo.isVip()) {
                        memberTV.setText(resources.getString(R.string.once_me_member_vip_text));
                        memberTV.setTextColor(resources.getColor(R.color.color_wright));
                        memberTV.setBackgroundResource(R.drawable.vip_text_back);
                    } else {
                        memberTV.setText(resources.getString(R.string.once_me_member_normal_text));
                        memberTV.setTextColor(resources.getColor(R.color.color_me_vip_text));
                        memberTV.setBackgroundResource(R.drawable.normal_user_text_back);
                    }
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        logTd("loadLocalInfo", "exception:" + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 获取本地磁盘缓存信息
     */
    private void getCacheInfo() {
        // Reads a UserInfo saved as JSON under the hashed key "me_userinfo" on a background
        // thread, then draws it on the main thread in onPostExecute. The avatar width here comes
        // from x44 rather than x15.
        logTd("getCacheInfo", "getCacheInfo");
        new AsyncTask<Void, Void, UserInfo>() {

            @Override
            protected UserInfo doInBackground(Void... voids) {
                //声明实体类
                UserInfo cacheUserInfo = null;
                //读取磁盘缓存
                String key;
                DiskLruCache.Snapshot snapShot;
                try {
                    key = cacheUtil.hashKeyForDisk("me_userinfo");
                    // A missing entry gives a null snapshot, and the task then returns null.
                    snapShot = mDiskLruCache.get(key);
                    if (snapShot != null) {
                        //读取缓存数据
                        cacheUserInfo = new Gson().fromJson(snapShot.getString(0), UserInfo.class);

                    }
                } catch (IOException e) {
                    if (e.getMessage() != null) {
                        logTd("getCacheInfo", "exception:" + e.getMessage());
                    }
                }
                return cacheUserInfo;
            }

            @Override
            protected void onPostExecute(UserInfo cacheUserInfo) {
                // Runs on the main thread, so the views can be set directly; any exception while
                // filling them is only logged.
                try {
                    logTd("getCacheInfo", "onPostExecute");
                    super.onPostExecute(cacheUserInfo);
                    userInfo = cacheUserInfo;
                    //显示缓存
                    int img_w = 0;
                    try {
                        if (resources != null) {
                            img_w = (int) resources.getDimension(R.dimen.x44);
                        }
                    } catch (Exception e) {
                    }
                    //头像
                    if (img_w > 0) {
                        iconSDV.setImageURI(Uri.parse(userInfo.getHeadImgUrl() + "?imageView2/2/w/" + img_w));
                    } else {
                        iconSDV.setImageURI(Uri.parse(userInfo.getHeadImgUrl()));
                    }
                    //昵称
                    nickNameTV.setText(userInfo.getNickName());
                    //性别
                    if (userInfo.getSex() == 0) {
                        sexIV.setImageResource(R.drawable.icon_girl_3);
                    } else {
                        sexIV.setImageResource(R.drawable.icon_boy_3);
                    }
                    //会员信息
                    if (userInfo.isVip()) {
                        if (resources != null) {
                            memberTV.setText(resources.getString(R.string.once_me_member_vip_text));
                        }
                        memberTV.setTextColor(resources.getColor(R.color.color_wright));
                        memberTV.setBackgroundResource(R.drawable.vip_text_back);
                    } else {
                        memberTV.setText(resources.getString(R.string.once_me_member_normal_text));
                        memberTV.setTextColor(resources.getColor(R.color.color_me_vip_text));
                        memberTV.setBackgroundResource(R.drawable.normal_user_text_back);
                    }
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        logTd("getCacheInfo", "exception:" + ex.getMessage());
                    }
                }
            }
        }.execute();
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        logTd("getUserInfo", "getUserInfo");
        // Passes an empty id to getFriendInfo. The returned profile replaces userInfo and is saved
        // to the database inside a LoginInfo. It is then drawn the same way as the local record,
        // and the callback continues the chain with giftInfo.
        dataService.getFriendInfo("", dataService.new ServiceCallback<FriendUserInfo>() {
            @Override
            public void onFinished(FriendUserInfo friendUserInfo) {
                super.onFinished(friendUserInfo);
                userInfo = friendUserInfo.getUserInfo();
                //保存信息
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.setUserInfo(userInfo);
                // Writing the fresh profile here means the next loadLocalInfo, including an
                // offline one, shows these values.
                DatabaseUtil.saveUser(mActivity, loginInfo);
                //显示信息
                //获取显示图像的大小，便于算出下载图像的大小
                int img_w = 0;
                try {
                    if (resources != null) {
                        img_w = (int) resources.getDimension(R.dimen.x15);
                    }
                } catch (Exception e) {
                }
                //头像
                if (img_w > 0) {
                    iconSDV.setImageURI(Uri.parse(userInfo.getHeadImgUrl() + "?imageView2/2/w/" + img_w));
                } else {
                    iconSDV.setImageURI(Uri.parse(userInfo.getHeadImgUrl()));
                }
                //昵称
                nickNameTV.setText(userInfo.getNickName());
                //性别
                if (userInfo.getSex() == 0) {
                    sexIV.setImageResource(R.drawable.icon_girl_3);
                } else {
                    sexIV.setImageResource(R.drawable.icon_boy_3);
                }
                //会员信息
                if (userInfo.isVip()) {
                    memberTV.setText(resources.getString(R.string.once_me_member_vip_text));
                    memberTV.setTextColor(resources.getColor(R.color.color_wright));
                    memberTV.setBackgroundResource(R.drawable.vip_text_back);
                } else {
                    memberTV.setText(resources.getString(R.string.once_me_member_normal_text));
                    memberTV.setTextColor(resources.getColor(R.color.color_me_vip_text));
                    memberTV.setBackgroundResource(R.drawable.normal_user_text_back);
                }
                // Gifts are requested only after the profile has arrived, and loadData later reads
                // userInfo, so this order must be kept.
                giftInfo();
            }
        });
    }

    /**
     * 礼物信息
     */
    private void giftInfo() {
        logTd("giftInfo", "giftInfo");
        // Requests gifts with 0 as the first argument. The number shown comes from getCount, not
        // from the size of the list handed to the adapter, so the two can differ. A new adapter is
        // made for each reply. A null reply skips the gift views but still moves on to loadData,
        // where the dialog is closed.
        dataService.gift(0, dataService.new ServiceCallback<GiftList>() {
            @Override
            public void onFinished(GiftList giftList) {
                super.onFinished(giftList);
                if (giftList != null) {
                    int giftCount = giftList.getCount();
                    // Concatenating with an empty string turns the int count into text; passing
                    // the int itself would be read as a resource id.
                    giftNumTV.setText("" + giftCount);
                    giftAdapter = new HorizontalGiftAdapter(mActivity, giftList.getGiftList());
                    giftHLV.setAdapter(giftAdapter);
                }
                loadData();
            }
        });
    }

    private void loadData() {
        // Requests the timeline with 0, 0 and the user's statuses total as arguments, then turns
        // each FriendTimeLine in the reply into a NearbyItemInfo appended to infos.
        logTd("loadData", "loadData");
        // userInfo must already be set here; the chain calls this after getUserInfo has filled
        // it, and the receiver only once it is set.
        dataService.getFriendTimeLine(0, 0, userInfo.getStatusesTotal(), dataService.new ServiceCallback<TimeLineAll>() {
            @Override
            public void onFinished(TimeLineAll timeLineAll) {
                super.onFinished(timeLineAll);
                //数据皆已完成，可以进行下一步的显示操作
                //获取好友时间线
                int dynamicCount = timeLineAll.getStatusesList().size();
                // The count shown is the size of this reply's list, not getStatusesTotal.
                meDynamicNumTV.setText("" + dynamicCount);
                int img_w = 0;
                try {
                    if (resources != null) {
                        // Width for the strip images, appended to each image URL the same way as
                        // for the avatar.
                        img_w = (int) resources.getDimension(R.dimen.x67);
                    }
                } catch (Exception e) {
                }
                // Entries are appended to infos. The receiver clears the list before each reload
                // it starts, so after that reload the list holds only this reply.
                for (int i = 0; i < dynamicCount; i++) {
                    FriendTimeLine friendTimeLine = timeLineAll.getStatusesList().get(i);
                    NearbyItemInfo info = new NearbyItemInfo();
                    info.setUserId(friendTimeLine.getUserId());
                    if (img_w > 0) {
                        info.setImageUrl("http://cdn.example/" + friendTimeLine.getImgKey() + "?imageView2/2/w/" + img_w);
                    } else {
                        // Without a dimension width, images whose getImgSize is larger than 1024 *
                        // 1024 ask for a third of the original size, using integer division. For
                        // example, 3000 x 2001 becomes /w/1000/h/667. Smaller images use the plain
                        // key URL.
                        if (friendTimeLine.getImgSize() > 1024 * 1024) {
                            info.setImageUrl("http://cdn.example/" + friendTimeLine.getImgKey() + "?imageView2/2/w/" + friendTimeLine.getImgWidth() / 3 + "/h/" + friendTimeLine.getImgHeight() / 3);
                        } else {
                            info.setImageUrl("http://cdn.example/" + friendTimeLine.getImgKey());
                        }
                    }
                    info.setIconUrl("");
                    info.setStatusesId(friendTimeLine.getStatusesId());
                    info.setTalk(friendTimeLine.getContent());
                    info.setFavorable("" + friendTimeLine.getPraiseCount());
                    info.setCreateTime(friendTimeLine.getCreateTime());
                    info.setShareCount("" + friendTimeLine.getShareCount());
                    info.setIsPraise(friendTimeLine.isPraise());
                    infos.add(info);
                }
                //更新数据
                adapter.setInfos(infos);
                adapter.notifyDataSetChanged();
                // End of the network load chain, where the dialog shown by fillingPage is closed.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Each target screen gets its data as JSON strings built with Gson from the current userInfo
     * and infos, so it sees whatever has loaded at tap time. Only the profile row checks userInfo
     * first; the other buttons pass whatever userInfo holds.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.dynamic_next_iv:
                //我的动态
                intent = new Intent(mActivity, PersonalDynamicActivity.class);
                intent.putExtra("info", new Gson().toJson(infos));
                intent.putExtra("user", new Gson().toJson(userInfo));
                // Position 0 opens the posts screen at the first item; onItemClick sends the same
                // extras with the tapped position instead.
                intent.putExtra("position", 0);
                mActivity.startActivity(intent);
                break;
            case R.id.setting_iv:
                //跳转至设置
                intent = new Intent(mActivity, SettingActivity.class);
                mActivity.startActivity(intent);
                break;
            case R.id.info_rl:
                //跳转至资料
                if (userInfo != null) {
                    intent = new Intent(mActivity, DataActivity.class);
                    intent.putExtra("info", new Gson().toJson(userInfo));
                    intent.putExtra("dynamic", new Gson().toJson(infos));
                    mActivity.startActivity(intent);
                }
                break;
            case R.id.vip_rl:
                //跳转至会员中心
                intent = new Intent(mActivity, MemberCentreActivity.class);
                intent.putExtra("info", new Gson().toJson(userInfo));
                mActivity.startActivity(intent);
                break;
            case R.id.coin_rl:
                //跳转至钱包
                intent = new Intent(mActivity, CoinActivity.class);
                intent.putExtra("info", new Gson().toJson(userInfo));
                mActivity.startActivity(intent);
                break;
            case R.id.help_rl:
                //跳转至帮助
                intent = new Intent(mActivity, HelpActivity.class);
                mActivity.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * position is the adapter index, which matches the index in infos because the adapter is built
     * on that list.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        //显示动态
        logTd("onItemClick", "onItemClick");
        Intent intent = new Intent(mActivity, PersonalDynamicActivity.class);
        intent.putExtra("info", new Gson().toJson(infos));
        intent.putExtra("user", new Gson().toJson(userInfo));
        intent.putExtra("position", position);
        mActivity.startActivity(intent);
    }

    /**
     * mActivity is the context for every later call here. onDetach clears it, so it can only be
     * used between attach and detach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Balances the registerReceiver call in init. Clearing view makes the next onCreateView
     * inflate and run init again, which registers the receiver again. mHasLoadedOnce is not reset,
     * but init still loads when the page is visible. An unregister that throws, for example when
     * init never ran, is only logged because of the catch.
     */
    @Override
    public void onDetach() {
        try {
            logTd("onDetach", "onDetach");
            super.onDetach();
            if (mActivity != null) {
                mActivity.unregisterReceiver(editReceiver);
            }
            view = null;
            mActivity = null;
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                logTd("onDetach", "exception:" + ex.getMessage());
            }
        }
    }

    /**
     * The view is kept for reuse, so it is taken out of its parent here. Otherwise, adding the
     * same view to a new container would throw, because a view can have only one parent.
     */
    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                logTd("onDestroyView", "exception:" + ex.getMessage());
            }
        }
    }

    /**
     * 广播
     * 修改信息、删除动态
     */
    private BroadcastReceiver editReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An edit reloads only after the first load has happened; a delete clears the list and
            // reloads the timeline once the user info is there (loadData reads it).
            if ("action.info.edit".equals(intent.getAction()) && mHasLoadedOnce) {
                // Clearing first keeps old and new posts from mixing, since loadData appends.
                // getUserInfo then reruns the whole chain: profile, gifts, then timeline.
                infos.clear();
                getUserInfo();
            } else if ("action.timeline.delete".equals(intent.getAction()) && userInfo != null) {
                infos.clear();
                // Only the timeline is reloaded here; the profile and gifts stay as shown.
                loadData();
            }
        }
    };

    /**
     * 日志记录--事件统计
     *
     * @param eventid 事件标识
     * @param label   事件名称
     */
    private void logTd(String eventid, String label) {
        // Sends a TCAgent event with eventid and label. getActivity returns null once the fragment
        // is detached; the resulting NullPointerException, or any other exception from the call,
        // is caught and written to the debug log under tdLog, so a failure here does not reach the
        // caller.
        try {
            TCAgent.onEvent(getActivity().getApplicationContext(), eventid, label);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }
}
