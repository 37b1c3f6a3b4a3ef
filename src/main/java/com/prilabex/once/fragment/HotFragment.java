/*
 * Shows a swipeable stack of hot status cards near the device's location and lets the user like
 * them or open the poster's profile. onCreateView builds the view once, and init fills the stack
 * first from the local database; when the network check allows, it then fills it from a
 * location-based server request whose results replace the cards and are written back to the
 * database. A right swipe sends a praise for the card's status, while a left swipe only plays an
 * animation, and both show a GIF for 1.5 seconds. Tapping a card chains two requests (user info,
 * then all of that user's statuses) and opens DataActivity with both as JSON. An empty stack or
 * the "action.nocard" broadcast both lead to noCard.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.location.BDLocation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prilabex.once.R;
import com.prilabex.once.activity.data.DataActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.DiskLruCacheUtil;
import com.prilabex.once.common.FriendTimeLine;
import com.prilabex.once.common.FriendUserInfo;
import com.prilabex.once.common.LocationCallback;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.OnceBDLocation;
import com.prilabex.once.common.TimeLineAll;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.view.GifView;
import com.prilabex.once.view.OnceViewPager;
import com.prilabex.once.view.ViewLoadingDialog;
import com.prilabex.once.view.cardview.model.CardModel;
import com.prilabex.once.view.cardview.view.CardContainer;
import com.prilabex.once.view.cardview.view.SimpleCardStackAdapter;
import com.tendcloud.tenddata.TCAgent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import libcore.io.DiskLruCache;

/**
 * 描述：热门界面
 */
@SuppressLint("ValidFragment")
public class HotFragment extends Fragment {

    /**
     * Captured once in onCreateView and used afterwards as the Context for requests, cards and the
     * receiver, even when getActivity() would return null.
     */
    private Activity mActivity;
    private Dialog dialog;

    /**
     * Backs hotCC; init creates it empty, and loadLocalInfo, getData and getCacheInfo add
     * CardModel items to it.
     */
    private SimpleCardStackAdapter adapter;
    private UserInfo userInfo;
    /**
     * Starts true in onCreateView and is set to false by noCadReceiver.
     */
    private boolean canScroll;
    private OnceViewPager onceViewPager;

    private View view;
    private GifView gifView;
    private CardContainer hotCC;
    private ImageView blurBackIV;
    private Resources resources;

    /**
     * Accumulates every status returned by the hot request; it is the source for the rebuilt cards
     * and for what updateLocalInfo and saveCache persist.
     */
    private List<FriendTimeLine> hotInfo = new ArrayList<>();
    /**
     * Statuses of the last tapped user, converted by loadData and sent to DataActivity as the
     * "dynamic" extra.
     */
    List<NearbyItemInfo> infos = new ArrayList<>();

    private DiskLruCacheUtil cacheUtil;
    /**
     * Opened under the cache name "strings"; saveCache and getCacheInfo use it under the hashed
     * key of "hot_info".
     */
    private DiskLruCache mDiskLruCache;//缓存列表
    DataService dataService;

    /**
     * The fragment is marked ValidFragment because of this constructor. When the framework
     * recreates a fragment it uses the no-argument one, which leaves onceViewPager null.
     */
    public HotFragment(OnceViewPager viewpager) {
        this.onceViewPager = viewpager;
    }

    public HotFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept in a field and returned again on later calls. As a result
        // init, the receiver registration and the data load run only once per fragment instance.
        if (view == null) {
            mActivity = super.getActivity();
            resources = mActivity.getResources();
            canScroll = true;
            view = inflater.inflate(R.layout.content_hot, container, false);
            cacheUtil = new DiskLruCacheUtil();
            dataService = new DataService(mActivity);

            //本地cache
            mDiskLruCache = cacheUtil.getDiskLruCache(mActivity, "strings");
            // init must run after the adapter's Context, dataService and the cache have been set
            // up above.
            init(view);
        }
        return view;
    }

    @Override
    public boolean getUserVisibleHint() {
        // Sends an analytics event each time the framework asks for the visibility hint, then
        // returns the default value.
        logTd("getUserVisibleHint", "getUserVisibleHint");
        return super.getUserVisibleHint();
    }

    private void init(View view) {
        logTd("init", "init");
        gifView = (GifView) view.findViewById(R.id.gif_view);
        hotCC = view.findViewById(R.id.hot_cc);
        try {
            // Build.VERSION.SDK is the API level as a string. On level 14 and above the card
            // container is forced to draw in software, and any parse failure is ignored.
            if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
                hotCC.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
        }

        // Cards from the database are added below before the network result arrives, so the stack
        // is not empty while the request runs.
        adapter = new SimpleCardStackAdapter(mActivity);
        hotCC.setAdapter(adapter);

        //加载缓存中的数据
        loadLocalInfo();
        // The remote request is skipped only when Util.getNetWorkState returns exactly 700. In
        // that case the stack keeps the cards loaded from the database.
        if ((Util.getNetWorkState(mActivity)) != 700) {
            //获取数据
            getData();
        }
        hotCC.setFlingListener(new CardContainer.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                Log.d("LIST", "removed object!");
                logTd("removeFirstObjectInAdapter", "removeFirstObjectInAdapter");
                Log.e("HotFragment", "removeFirstObjectInAdapter");
                // Called when a card leaves the stack. If the adapter is already empty it goes
                // straight to noCard; otherwise it drops the item at the last index and calls
                // noCard if that was the final one.
                if (adapter.getCount() == 0) {
                    noCard();
                } else {
                    adapter.remove(adapter.getCount() - 1);
                    adapter.notifyDataSetChanged();
                    if (adapter.getCount() == 0) {
                        noCard();
                    }
                }
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                logTd("onLeftCardExit", "onLeftCardExit");
                Log.e("HotFragment", "onLeftCardExit");
                onDislike();
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                logTd("onRightCardExit", "onRightCardExit");
                Log.e("HotFragment", "onRightCardExit");
                // The card's status id is turned into a string here and parsed back to an int
                // inside onLike.
                CardModel cd = (CardModel) dataObject;
                onLike(String.valueOf(cd.getStatusesId()));
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                logTd("onAdapterAboutToEmpty", "onAdapterAboutToEmpty");
                Log.e("HotFragment", "onAdapterAboutToEmpty");
                noCard();
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                Log.e("HotFragment", "onScroll");
                View view = hotCC.getTopView();
                if (view == null) {
                    return;
                }
                if (scrollProgressPercent < 0) {
                    RelativeLayout praiseRL = view.findViewById(R.id.praise_rl);
                    praiseRL.setVisibility(View.INVISIBLE);
                    RelativeLayout dislikeRL = view.findViewById(R.id.dislike_rl);
                    dislikeRL.setVisibility(View.VISIBLE);
                }
                if (scrollProgressPercent > 0) {
                    RelativeLayout praiseRL = view.findViewById(R.id.praise_rl);
                    praiseRL.setVisibility(View.VISIBLE);
                    RelativeLayout dislikeRL = view.findViewById(R.id.dislike_rl);
                    dislikeRL.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Optionally add an OnItemClickListener
        hotCC.setOnItemClickListener(new CardContainer.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                try {
                    logTd("setOnItemClickListener", "setOnItemClickListener");
                    Log.e("HotFragment", "setOnItemClickListener");
                    // Any like or dislike GIF still playing is hidden before the dialog opens.
                    if (gifView != null) {
                        gifView.setVisibility(View.GONE);
                    }
                    // infos is reset on every click so that DataActivity receives only the clicked
                    // user's statuses. The loading dialog shown here is dismissed in loadData, or in
                    // getUserInfo when that request fails.
                    infos = new ArrayList<>();
                    dialog = new ViewLoadingDialog(mActivity);
                    dialog.show();
                    CardModel bean = (CardModel) dataObject;
                    getUserInfo(bean.getUserid());
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        logTd("setOnItemClickListener", "exception:" + ex.getMessage());
                    }
                }
            }
        });
        blurBackIV = view.findViewById(R.id.blur_back_iv);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.nocard");
        // Registered once here and unregistered in onDetach, since init runs only on the first
        // onCreateView.
        mActivity.registerReceiver(noCadReceiver, intentFilter);
    }

    private void getData() {
        logTd("getData", "getData");
        OnceBDLocation bdLocation = new OnceBDLocation(mActivity.getApplicationContext());
        // dataService is also made in onCreateView, so onLike and getUserInfo do not wait for this
        // callback.
        bdLocation.startLocation(0, new LocationCallback() {
            @Override
            public void location(final BDLocation location) {
                dataService = new DataService(mActivity);
                // Longitude is passed before latitude. The callback runs once per location fix
                // that the location helper delivers.
                dataService.hot(location.getLongitude(), location.getLatitude(), dataService
                        .new ServiceCallback<TimeLineAll>() {
                    @Override
                    public void onFinished(TimeLineAll timeLineAll) {
                        super.onFinished(timeLineAll);
                        if (timeLineAll != null && timeLineAll.getStatusesList() != null && timeLineAll.getStatusesList().size() > 0) {
                            // New statuses are appended to whatever hotInfo already holds.
                            hotInfo.addAll(timeLineAll.getStatusesList());
                        }
                        // The adapter is cleared and rebuilt from the whole of hotInfo, replacing
                        // the database cards. If the request returned nothing and hotInfo is
                        // empty, the database cards stay.
                        if (hotInfo != null && hotInfo.size() > 0) {
                            adapter.clear();
                            for (int i = 0; i < hotInfo.size(); i++) {
                                adapter.add(new CardModel(mActivity, hotInfo.get(i)));
                            }
                        }
                        hotCC.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // Persisting happens only after the adapter has been refilled.
                        updateLocalInfo();
                    }
                });
            }
        });
    }

    private BroadcastReceiver noCadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the exact action string registered in init triggers noCard.
            if ("action.nocard".equals(intent.getAction())) {
                canScroll = false;
                noCard();
            }
        }
    };

    private void noCard() {
        try {
            logTd("noCard", "noCard");
            // onceViewPager is set only by the one-argument constructor.
            if (onceViewPager != null) {
                // Passes false to the pager's setNoScroll each time the stack runs out.
                onceViewPager.setNoScroll(false);
            }
            // Swaps the background image behind the stack. Any failure, such as blurBackIV not yet
            // being set, is caught and logged.
            blurBackIV.setImageResource(R.drawable.icon_meng_3);
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                logTd("noCard", "exception:" + ex.getMessage());
            }
        }
    }


    /**
     * 点赞
     *
     * @param statusesId 状态id
     */
    public void onLike(String statusesId) {
        logTd("onLike", "onLike");
        // mActivity is null only before the first onCreateView, so a like before then does
        // nothing.
        if (mActivity != null) {
            if (gifView.getVisibility() == View.GONE) {
                gifView.setVisibility(View.VISIBLE);
            }
            // The GIF is shown and its movie set on every like. The Handler created here posts to
            // the calling thread's looper, which hides the GIF 1500 ms later.
            gifView.setMovieResource(R.raw.like_3);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    gifView.setVisibility(View.GONE);
                }
            }, 1500);
            // statusesId must parse as an int. A non-numeric string throws NumberFormatException
            // before any request is sent.
            dataService.praise(Integer.parseInt(statusesId), dataService.new ServiceCallback<DataService.ResponseError>() {
                @Override
                public void onFinished(DataService.ResponseError responseError) {
                    super.onFinished(responseError);

                    // Only a zero error code is logged; failures of the praise request are not
                    // reported to the user.
                    if (responseError.getErrCode() == 0) {
                        Log.i("once", "praise success");
                        logTd("onLike", "praise success");
                    }
                }
            });
        }
    }


    /**
     * 取消赞
     */
    public void onDislike() {
        logTd("onDislike", "onDislike");
        // Uses gifView directly and does not check mActivity, unlike onLike.
        if (gifView.getVisibility() == View.GONE) {
            gifView.setVisibility(View.VISIBLE);
        }
        gifView.setMovieResource(R.raw.dislike_3);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gifView.setVisibility(View.GONE);
            }
        }, 1500);
    }

    @Override
    public void onDetach() {
        try {
            logTd("onDetach", "onDetach");
            // The receiver is unregistered after super.onDetach. An exception, such as
            // unregistering a receiver that was never registered, is caught and logged.
            super.onDetach();
            if (mActivity != null) {
                mActivity.unregisterReceiver(noCadReceiver);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                logTd("onDetach", "exception:" + ex.getMessage());
            }
        }
    }

    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
            // The cached view is detached from its old container. Without this, returning the same
            // view from the next onCreateView would fail because a view cannot be added while it
            // still has a parent.
            if (view != null) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        } catch (Exception ex) {

            if (ex.getMessage() != null) {
                logTd("onDestroyView", "exception:" + ex.getMessage());
            }
        }
    }

    /**
     * 根据当前点击的卡片获取用户数据
     *
     * @param userId 用户ID
     */
    private void getUserInfo(int userId) {
        logTd("getUserInfo", "getUserInfo");
        // The numeric id is sent as a string.
        dataService.getFriendInfo(userId + "", dataService
                .new ServiceCallback<FriendUserInfo>() {
            @Override
            public void onFinished(FriendUserInfo friendUserInfo) {
                super.onFinished(friendUserInfo);
                // userInfo is stored in a field before the isAdded check, and loadData reads it
                // from there.
                userInfo = friendUserInfo.getUserInfo();
                // Once the page is left nothing opens; a failed request only dismisses the dialog.
                if (!isAdded()) {
                    return;
                }
                if (userInfo == null) {
                    dialog.dismiss();
                    return;
                }
                // The loading dialog stays open until loadData's callback dismisses it.
                loadData();
            }
        });
    }

    //加载朋友圈数据
    private void loadData() {
        logTd("loadData", "loadData");
        // Asks for statuses from index 0 up to the user's statuses total, so every status of that
        // user is requested in one call.
        dataService.getFriendTimeLine(userInfo.getUserId(), 0, userInfo.getStatusesTotal(),
                dataService.new ServiceCallback<TimeLineAll>() {

                    @Override
                    public void onFinished(TimeLineAll timeLineAll) {
                        super.onFinished(timeLineAll);
                        if (!isAdded()) {
                            return;
                        }
                        // A non-zero error code dismisses the dialog and DataActivity does not
                        // open.
                        if (timeLineAll.getErrCode() != 0) {
                            dialog.dismiss();
                            return;
                        }
                        // A null status list counts as zero. DataActivity still opens in that
                        // case, with an empty "dynamic" list.
                        int dynamicCount = timeLineAll.getStatusesList() == null ? 0 : timeLineAll.getStatusesList().size();

                        if (dynamicCount != 0) {
                            int img_w = 0;
                            try {
                                if (resources != null) {
                                    // The target width comes from the x284 dimension in pixels. If
                                    // the resources are missing or the lookup fails, it stays 0.
                                    img_w = (int) resources.getDimension(R.dimen.x284);
                                }
                            } catch (Exception e) {
                            }
                            for (int i = 0; i < dynamicCount; i++) {
                                FriendTimeLine friendTimeLine = timeLineAll.getStatusesList().get(i);

                                NearbyItemInfo info = new NearbyItemInfo();
                                info.setUserId(friendTimeLine.getUserId());
                                // The fallback width is a third of the first status image width
                                // that gives a non-zero result. It is then kept for every later
                                // status: for example, a first image 900 wide sets img_w to 300
                                // for all items.
                                if (img_w == 0) {
                                    img_w = friendTimeLine.getImgWidth() / 3;
                                }
                                if (img_w > 0) {
                                    // A positive width adds a resize query with that width to the
                                    // image key; otherwise the bare key is used.
                                    info.setImageUrl("http://cdn.media-host.example/" + friendTimeLine.getImgKey() + "?imageView2/2/w/" + img_w);
                                } else {
                                    info.setImageUrl("http://cdn.media-host.example/" + friendTimeLine.getImgKey());
                                }
                                // The icon URL is left empty and the counts are stored as strings,
                                // as NearbyItemInfo expects.
                                info.setIconUrl("");
                                info.setTalk(friendTimeLine.getContent());
                                info.setFavorable(friendTimeLine.getPraiseCount() + "");
                                info.setCreateTime(friendTimeLine.getCreateTime());
                                info.setShareCount(friendTimeLine.getShareCount() + "");
                                info.setStatusesId(friendTimeLine.getStatusesId());
                                info.setIsPraise(friendTimeLine.isPraise());
                                infos.add(info);
                            }
                        }
                        // The dialog is checked before dismissing because it may already be
                        // closed.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Intent intent = new Intent(mActivity, DataActivity.class);
                        // Both extras are JSON strings; DataActivity receives the user's info and
                        // the converted statuses.
                        intent.putExtra("info", new Gson().toJson(userInfo));
                        intent.putExtra("dynamic", new Gson().toJson(infos));
                        startActivity(intent);
                    }
                });
    }

    private void loadLocalInfo() {
        logTd("loadLocalInfo", "loadLocalInfo");
        // Reads the stored hot list with the arguments -1 and null. An empty or null result leaves
        // the adapter untouched.
        List<FriendTimeLine> list = DatabaseUtil.getHotList(mActivity, -1, null);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                adapter.add(new CardModel(mActivity, list.get(i)));
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void updateLocalInfo() {

        // Runs the database write off the main thread. The task's result is unused and no
        // onPostExecute is defined.
        new AsyncTask<Void, Void, List<NearbyItemInfo>>() {

            @Override
            protected List<NearbyItemInfo> doInBackground(Void... params) {
                List<NearbyItemInfo> cacheIfo = null;
                try {

                    // The old rows are deleted and hotInfo is saved only when hotInfo has entries,
                    // so an empty fetch does not wipe the stored list. Exceptions are logged and
                    // dropped.
                    if (hotInfo != null && hotInfo.size() > 0) {
                        DatabaseUtil.deleteHot(mActivity, null, null);
                        DatabaseUtil.saveHotInfo(mActivity, hotInfo);
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        logTd("updateLocalInfo", "updateLocalInfo:" + e.getMessage());
                    }
                }
                return cacheIfo;
            }

        }.execute();
    }

    /**
     * Reads the "hot_info" cache entry in the background and adds its statuses as cards on the
     * main thread.
     */
    private void getCacheInfo() {
        logTd("getCacheInfo", "getCacheInfo");
        new AsyncTask<Void, Void, List<FriendTimeLine>>() {

            @Override
            protected List<FriendTimeLine> doInBackground(Void... params) {
                List<FriendTimeLine> cacheIfo = null;
                try {
                    //读缓存
                    String key = cacheUtil.hashKeyForDisk("hot_info");
                    if (key != null) {
                        DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);

                        if (snapShot != null) {
                            String info = snapShot.getString(0);
                            // A TypeToken is used because a plain List class loses its element
                            // type at runtime, and Gson would then not create FriendTimeLine
                            // objects.
                            cacheIfo = new Gson().fromJson(info, new TypeToken<List<FriendTimeLine>>() {
                            }.getType());
                        }
                    }
                } catch (IOException e) {
                    if (e.getMessage() != null) {
                        logTd("getCacheInfo", "exception:" + e.getMessage());
                    }
                }
                return cacheIfo;
            }

            @Override
            protected void onPostExecute(List<FriendTimeLine> list) {
                super.onPostExecute(list);
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        adapter.add(new CardModel(mActivity, list.get(i)));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Writes to the disk cache the statuses from hotInfo whose ids are still in the adapter.
     */
    private void saveCache() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // 写缓存
                try {
                    if (cacheUtil != null) {
                        String key = cacheUtil.hashKeyForDisk("hot_info");
                        // The old entry is removed before editing. If edit returns null, nothing
                        // is written, but the cache is still flushed below.
                        mDiskLruCache.remove(key);
                        DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                        if (editor != null) {
                            List<CardModel> cardlist = adapter.getData();
                            // The map acts as a set of status ids from the cards still in the
                            // adapter.
                            Map<String, String> map = new HashMap<>();
                            if (cardlist != null) {
                                for (CardModel item : cardlist) {
                                    String stsid = String.valueOf(item.getStatusesId());
                                    map.put(stsid, stsid);
                                }
                            }
                            // i advances only when the item is kept, because remove shifts the
                            // next item into position i. For example, ids [5, 7, 9] with only 7 in
                            // the adapter: 5 is removed, 7 is kept at index 0, and 9 is removed,
                            // leaving [7].
                            for (int i = 0; i < hotInfo.size(); ) {
                                FriendTimeLine frd = hotInfo.get(i);
                                String stsid = String.valueOf(frd.getStatusesId());
                                if (map.containsKey(stsid)) {
                                    i++;
                                } else {
                                    hotInfo.remove(i);
                                }
                            }
                            OutputStream outputStream = editor.newOutputStream(0);
                            // The filtered hotInfo is written as UTF-8 JSON to value index 0 and
                            // then committed. This filtering also shrinks the in-memory hotInfo.
                            outputStream.write((new Gson().toJson(hotInfo)).getBytes("UTF-8"));
                            editor.commit();
                        }
                    }
                    // Flushing writes the cache journal. Any exception in this task is logged and
                    // otherwise ignored.
                    if (mDiskLruCache != null) {
                        mDiskLruCache.flush();
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        logTd("onDetach", "exception:" + e.getMessage());
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Talking data 统计日志
     *
     * @param eventid 事件ID
     * @param label   描述
     */
    private void logTd(String eventid, String label) {
        try {
            // When the fragment is not attached, getActivity() is null. The resulting exception is
            // caught, so analytics calls never break the caller.
            TCAgent.onEvent(getActivity().getApplicationContext(), eventid, label);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }
}
