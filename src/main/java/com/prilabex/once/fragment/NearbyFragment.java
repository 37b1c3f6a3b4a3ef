/*
 * Shows a two-column staggered grid of nearby posts, first filled from rows saved in the local
 * database and then reloaded page by page from DataService at the device's current location.
 * Pull-to-refresh and a 501 activity result restart at page 0, which replaces the list, while
 * scrolling to the end requests the next page. Each page that brings items triggers a background
 * rewrite of the saved rows, so the next start can show them before the network answers. A Timer
 * fires after 3 s and then every minute; through mHandler it polls notices newer than lastId and
 * shows the unexpired ones in a marquee, and tapping the marquee opens a dialog that posts a
 * notice for 600 coins. onAttach must run before onCreateView because view setup reads mActivity,
 * and onDetach unregisters the broadcast receiver and cancels the timer.
 */
package com.prilabex.once.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prilabex.once.R;
import com.prilabex.once.activity.NearbyDynamicActivity;
import com.prilabex.once.activity.issue.IssueActivity;
import com.prilabex.once.activity.me.CoinActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.DiskLruCacheUtil;
import com.prilabex.once.common.FriendTimeLine;
import com.prilabex.once.common.ImageAdapter;
import com.prilabex.once.common.LocationCallback;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.OnceBDLocation;
import com.prilabex.once.common.SpeakerInfo;
import com.prilabex.once.common.SpeakerResponse;
import com.prilabex.once.common.TimeLineAll;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.view.MarqueeText;
import com.prilabex.once.view.ViewLoadingDialog;
import com.tendcloud.tenddata.TCAgent;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import libcore.io.DiskLruCache;

public class NearbyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        ImageAdapter.OnItemClickListener, View.OnClickListener {

    /**
     * Inflated root kept across view recreation, so onCreateView builds and initialises it only
     * once; onDestroyView takes it off its parent and onDetach clears it.
     */
    private View view;
    private ImageView issueIV;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView = null;
    private LinearLayout loadingMoreLL;
    private ImageView loadingMoreIV;
    private TextView mindTV;
    private RelativeLayout networkRemindRL, remindRL;
    private MarqueeText remindTV;

    private ImageAdapter imageAdapter = null;
    private Activity mActivity;
    private Resources resources;
    /**
     * Reset to 0 by refreshPage and onActivityResult; a response for page 0 replaces the adapter
     * contents instead of appending.
     */
    private int currentPage = 0;// 附近加载更多索引，从零开始
    /**
     * Overwritten with item.getTotalPage() after every response, and loadData only requests while
     * totalPage >= currentPage.
     */
    private int totalPage = 5;// 附近动态总页数，先初始化为最大
    /**
     * Parses notice createTime strings in showNotice; a string that does not match this pattern
     * ends that pass over the notices.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Grows with every successful poll; showNotice walks the whole list and drops the expired
     * entries from the text, not from the list.
     */
    private List<SpeakerInfo> notices = new ArrayList<>();
    /**
     * Highest notice itemId seen so far, starting at 0; it is passed to dataService.notice so each
     * poll asks for notices after it.
     */
    private int lastId;
    /**
     * Seconds a notice stays visible after its createTime, taken from the latest successful notice
     * response.
     */
    private long limitTime;
    private DataService dataService;
    /**
     * Fires the periodic notice poll; it is cancelled in onDetach.
     */
    private Timer timer;
    /**
     * speakerDialog and chargeDialog are stored in fields because the listeners built inside each
     * dialog dismiss it through the field; loadDialog is created once and reused.
     */
    private Dialog speakerDialog, chargeDialog, loadDialog;
    /**
     * Coin balance read from the first local user row just before a notice is sent, then lowered
     * by 600 when the server accepts it.
     */
    int totalCoin;
    EditText speakerET;
    /**
     * Disk cache opened under the name "strings"; getCacheInfo reads and saveCache writes the
     * "nearby_info" entry in it.
     */
    private DiskLruCache mDiskLruCache;
    private DiskLruCacheUtil cacheUtil;


    /**
     * Returns the cached root when it exists; only the first call inflates, installs the toolbar
     * as action bar, opens the disk cache and runs init.
     */
    @Nullable
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            // mActivity was set in onAttach, which runs before this.
            resources = mActivity.getResources();
            view = inflater.inflate(R.layout.content_nearby, container, false);
            Toolbar toolbar = view.findViewById(R.id.titlebar);
            toolbar.setTitle("");
            ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
            cacheUtil = new DiskLruCacheUtil();
            mDiskLruCache = cacheUtil.getDiskLruCache(mActivity, "strings");
            init(view);
            return view;
        }
        return this.view;
    }

    /**
     * 模块初始化
     */

    private void init(View view) {
        // Registers the broadcast receiver, wires the views and listeners, starts the first data
        // load and schedules notice polling.
        logTd("init", "init");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.praise");
        intentFilter.addAction("action.black.about");
        // Paired with unregisterReceiver in onDetach; the receiver handles like updates and
        // refresh requests.
        mActivity.registerReceiver(nearbyReceiver, intentFilter);

        issueIV = view.findViewById(R.id.talk_about_iv);
        issueIV.setOnClickListener(this);
        swipeRefreshLayout = view.findViewById(R.id.swipelayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = view.findViewById(R.id.recyclerview);
        try {
            // Build.VERSION.SDK is a string, so it is parsed; any parse error is swallowed and the
            // layer type is left unchanged.
            if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
                recyclerView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception ex) {

        }
        // Two columns laid out vertically; SpacesItemDecoration treats adapter positions 0 and 1
        // as the top row.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        imageAdapter = new ImageAdapter(mActivity);
        recyclerView.setAdapter(imageAdapter);
        // Runs before the loading footer, banners and dataService are looked up below; this order
        // works because loadLocalInfo only posts message 1 to mHandler, so loadData runs after
        // init has returned.
        getData();
        // RecyclerView Item间隔
        recyclerView.addItemDecoration(new SpacesItemDecoration(10));
        imageAdapter.setOnItemClickListener(this);
        //RecyclerView滑动监听
        recyclerView.setOnScrollListener(new OnceRecuclerScroller());
        loadingMoreLL = view.findViewById(R.id.loading_more_ll);
        loadingMoreIV = view.findViewById(R.id.loading_more_iv);
        mindTV = view.findViewById(R.id.mind_tv);
        networkRemindRL = view.findViewById(R.id.network_remind_rl);
        remindRL = view.findViewById(R.id.remind_rl);
        remindRL.setOnClickListener(this);
        remindTV = view.findViewById(R.id.remind_tv);
        // Must exist before the first handler message arrives, since messages 1 and 2 both end in
        // dataService calls.
        dataService = new DataService(mActivity);
        timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so it only posts message 2;
                // mHandler then checks the network state and polls notices on the thread that
                // created it.
                mHandler.sendEmptyMessage(2);

            }
        };
        // First run after 3000 ms, then every 60000 ms until timer.cancel() in onDetach.
        timer.schedule(task, 3000, 60000);
    }

    /**
     * 加载数据入口
     */
    public void getData() {
        logTd("getData", "getData");
        // Local rows are shown first; loadLocalInfo then schedules the network load.
        this.loadLocalInfo();
    }

    /**
     * 加载附近动态
     */
    private void loadData() {
        logTd("loadData", "loadData");
        // Requests while the page index has not passed the last known page count; for example,
        // with totalPage 5 pages 0 to 5 are fetched, and currentPage 6 takes the else branch.
        if (totalPage >= currentPage) {
            if (mActivity != null && mActivity.getApplicationContext() != null) {
                // A new locator is created per load, and the page request is sent only from inside
                // its location callback.
                OnceBDLocation bdLocation = new OnceBDLocation(mActivity.getApplicationContext());
                bdLocation.startLocation(0, new LocationCallback() {
                    @Override
                    public void location(BDLocation location) {
                        // Sends longitude, latitude, the page index and a page size of 10, all as
                        // strings where the service takes them.
                        dataService.getTimeLineAll(location.getLongitude(), location.getLatitude(), currentPage + "", "10", dataService.new ServiceCallback<TimeLineAll>() {
                            @Override
                            public void onFinished(TimeLineAll item) {
                                super.onFinished(item);
                                // The page count from this response decides whether the next
                                // scroll to the bottom may load again.
                                totalPage = item.getTotalPage();
                                int img_w = 0;
                                try {
                                    if (resources != null) {
                                        // Target thumbnail width in pixels from the x148
                                        // dimension; it stays 0 if resources are missing or the
                                        // lookup throws.
                                        img_w = (int) resources.getDimension(R.dimen.x148);
                                    }
                                } catch (Exception e) {

                                }
                                int presize = imageAdapter.getItemCount();
                                // 如果有数据，则代表不是第一次加载数据
                                if (totalPage > 0 && currentPage == 0 && presize > 0) {
                                    imageAdapter.clear();
                                    // 先把原有的数据删除
                                    imageAdapter.notifyItemRangeRemoved(0, presize);
                                    presize = 0;
                                }
                                // Number of posts in this page; it is also the size of the
                                // inserted range below.
                                int count = item.getStatusesList().size();
                                for (int i = 0; i < count; i++) {
                                    FriendTimeLine friendTimeLine = item.getStatusesList().get(i);
                                    NearbyItemInfo info = new NearbyItemInfo();
                                    info.setUserId(friendTimeLine.getUserId());
                                    // Fallback width, taken once from the first post's image width
                                    // divided by 3 and then reused for the rest of the page; a
                                    // width of 900 gives 300.
                                    if (img_w == 0) {
                                        img_w = friendTimeLine.getImgWidth() / 3;
                                    }
                                    // A positive width adds an imageView2 scaling suffix to the
                                    // image key URL; otherwise the plain key URL is used.
                                    if (img_w > 0) {
                                        info.setImageUrl("http://media.example/" + friendTimeLine.getImgKey() + "?imageView2/2/w/" + img_w);// 获取S图
                                    } else {
                                        info.setImageUrl("http://media.example/" + friendTimeLine.getImgKey());// 获取S图
                                    }

                                    info.setStatusesId(friendTimeLine.getStatusesId());
                                    info.setIconUrl("");
                                    info.setTalk(friendTimeLine.getContent());
                                    info.setFavorable(friendTimeLine.getPraiseCount() + "");
                                    info.setCreateTime(friendTimeLine.getCreateTime());
                                    info.setShareCount(friendTimeLine.getShareCount() + "");
                                    info.setIsPraise(friendTimeLine.isPraise());// 是否点过赞
                                    // The same "nearby" tag that updateLocalInfo deletes by and
                                    // loadLocalInfo queries by.
                                    info.setDataType("nearby");
                                    // Items are added straight into the adapter's list; the insert
                                    // notification is sent only after the loop.
                                    imageAdapter.getInfos().add(info);
                                }
                                // 如果加载更多显示loading view
                                if (loadingMoreLL.getVisibility() == View.VISIBLE) {
                                    loadingMoreIV.clearAnimation();
                                    loadingMoreLL.setVisibility(View.GONE);
                                }
                                // 下拉刷新时关闭刷新loading view
                                if (swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                // An empty page changes neither the adapter nor the saved rows,
                                // though the footer and spinner are still hidden above.
                                if (count > 0) {
                                    imageAdapter.notifyItemRangeInserted(presize, count);
                                    // Saves the whole adapter list, so after paging the database
                                    // holds every loaded page, not only the last one.
                                    updateLocalInfo();
                                }
                            }
                        });
                    }
                });
            }
        } else {
            // No more pages: the footer shows the no-more text without the spinner image, whether
            // it was already visible or not.
            if (loadingMoreLL.getVisibility() == View.VISIBLE) {
                loadingMoreIV.clearAnimation();
                loadingMoreIV.setVisibility(View.GONE);
                mindTV.setText(resources.getString(R.string.once_nearby_no_more_text));
            } else if (loadingMoreLL.getVisibility() == View.GONE) {
                loadingMoreLL.setVisibility(View.VISIBLE);
                loadingMoreIV.setVisibility(View.GONE);
                mindTV.setText(resources.getString(R.string.once_nearby_no_more_text));
            }
            // 延时处理
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingMoreLL.setVisibility(View.GONE);
                    loadingMoreIV.setVisibility(View.VISIBLE);
                    mindTV.setText(resources.getString(R.string.once_nearby_loading_more_text));
                }
            }, 2000);
        }
    }

    private void getSpeakerData() {
        // Asks for notices newer than lastId; only errCode 0 updates limitTime and appends the
        // returned notices before redrawing the marquee.
        dataService.notice(lastId, dataService.new ServiceCallback<SpeakerResponse>() {
            @Override
            public void onFinished(SpeakerResponse item) {
                super.onFinished(item);
                if (item.getErrCode() == 0) {
                    limitTime = item.getLimitTime();
                    List<SpeakerInfo> speakerinfos = item.getNoticeList();
                    if (speakerinfos != null && speakerinfos.size() > 0) {
                        notices.addAll(speakerinfos);
                        showNotice();
                    }
                }

            }
        });
    }

    private void showNotice() {
        // Rebuilds the marquee text from every stored notice on each call.
        StringBuffer stringBuffer = new StringBuffer();
        long currentTime = System.currentTimeMillis();

        for (int i = 0; i < notices.size(); i++) {
            SpeakerInfo speakerInfo = notices.get(i);
            // Raises lastId to the largest itemId seen, including notices that have already
            // expired.
            if (lastId < speakerInfo.getItemId()) {
                lastId = speakerInfo.getItemId();
            }
            try {
                // Expiry is createTime plus limitTime seconds; for example, createTime 12:00:00
                // with limitTime 300 keeps the notice until 12:05:00.
                long mayDisped = format.parse(speakerInfo.getCreateTime()).getTime() + (limitTime * 1000);
                if (currentTime <= mayDisped) {
                    stringBuffer.append(speakerInfo.getUsernick()).append(":").append(speakerInfo.getContent());
                    if (i == notices.size() - 1) {
                        stringBuffer.append("   ");
                    } else
                        stringBuffer.append(",   ");
                } else {
                    continue;
                }

            } catch (ParseException e) {
                // A createTime that cannot be parsed ends the loop, so the notices after it are
                // neither shown nor counted for lastId in this pass.
                break;
            }

        }
        // When every notice has expired, the marquee is set to an empty string.
        remindTV.setText(stringBuffer.toString());
    }

    /**
     * 此接口用于SwipeRefreshLayout刷新数据
     */

    @Override
    public void onRefresh() {
        logTd("onRefresh", "onRefresh");
        //刷新附近动态
        this.refreshPage();
    }

    private void refreshPage() {
        // State value 700 shows the banner for 3 s and stops the spinner without loading; any
        // other value reloads from page 0.
        if (Util.getNetWorkState(mActivity) == 700) {
            networkRemindRL.setVisibility(View.VISIBLE);
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // 延时处理
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    networkRemindRL.setVisibility(View.GONE);
                }
            }, 3000);
        } else {
            // Page 0 makes loadData's response replace the current items.
            currentPage = 0;
            loadData();
        }
    }

    /**
     * 图片点击后打开动态详情
     */
    @Override
    public void onItemClick(View v, int position) {
        logTd("onItemClick", "onItemClick");
        // Positions outside the adapter list are ignored.
        if (position < imageAdapter.getInfos().size() && position >= 0) {

            Intent intent = new Intent(mActivity, NearbyDynamicActivity.class);
            // Passes the image URL, the whole item as JSON and its index; the action.praise
            // receiver below expects that same index back to update the item.
            intent.putExtra("imageUrl", imageAdapter.getInfos().get(position).getImageUrl());// Intent
            // 转递的图片路径
            intent.putExtra("item", new Gson().toJson(imageAdapter.getInfos().get(position)));// Intent
            // 传递的转嫁对象
            intent.putExtra("position", position);
            mActivity.startActivity(intent);

        }
    }

    /**
     * 内部间隔类
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Spacing in pixels applied around every item.
         */
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space + 5;
            // Adapter positions 0 and 1 are the first item in each of the two columns, so only
            // they get top spacing.
            if (parent.getChildAdapterPosition(view) == 0
                    || parent.getChildAdapterPosition(view) == 1)
                outRect.top = space + 5;
        }
    }

    /**
     * 实时监听当前item位置
     */
    public class OnceRecuclerScroller extends RecyclerView.OnScrollListener {

        /**
         * One slot per span, allocated on the first scroll and refilled by
         * findLastVisibleItemPositions.
         */
        private int[] lastPositions;
        /**
         * Largest adapter position visible in any span, updated in onScrolled and read when
         * scrolling stops.
         */
        private int lastVisibleItemPosition;
        private int currentScrollState = 0;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // A load is considered only when scrolling has stopped and the last item is visible,
            // which avoids requests during a fling.
            currentScrollState = newState;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();

            if (visibleItemCount > 0 && currentScrollState == RecyclerView.SCROLL_STATE_IDLE
                    && lastVisibleItemPosition >= totalItemCount - 1) {
                // With state value 700 the footer shows the once_no_network text for 2 s and no
                // page is requested.
                if (Util.getNetWorkState(mActivity) == 700) {
                    if (loadingMoreLL.getVisibility() == View.GONE) {
                        loadingMoreLL.setVisibility(View.VISIBLE);
                        loadingMoreIV.setVisibility(View.GONE);
                        mindTV.setText(resources.getString(R.string.once_no_network));
                    }
                    // 延时处理
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingMoreLL.setVisibility(View.GONE);
                            loadingMoreIV.setVisibility(View.VISIBLE);
                            mindTV.setText(resources.getString(R.string.once_nearby_loading_more_text));
                        }
                    }, 2000);
                } else {
                    if (Util.getNetWorkState(mActivity) != 700) {
                        // 如果当前页还未到达总页数，则可以加载；底部栏显示时上一次加载更多还未结束
                        if (currentPage <= totalPage && loadingMoreLL.getVisibility() == View.GONE) {
                            currentPage++;// 页码+1
                            // 加载更多时显示正在加载动画，下拉刷新不显示正在加载动画
                            loadingMoreLL.setVisibility(View.VISIBLE);
                            // 开始动画效果
                            loadingMoreIV.startAnimation(AnimationUtils.loadAnimation(
                                    mActivity, R.anim.refresh));
                            // 加载更多
                            loadData();
                        }
                    }
                }

            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            logTd("onScrolled", "onScrolled");
            super.onScrolled(recyclerView, dx, dy);
            // Assumes the staggered layout manager set in init; any other manager would fail this
            // cast.
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView
                    .getLayoutManager();
            if (lastPositions == null) {
                lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
            }
            staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
            lastVisibleItemPosition = findMax(lastPositions);
        }

        /**
         * 获取当前监听最大元素值
         */
        private int findMax(int[] lastPositions) {
            logTd("findMax", "findMax");
            // Needs at least one element; the span count here is 2.
            int max = lastPositions[0];
            for (int value : lastPositions) {
                if (value > max) {
                    max = value;
                }
            }
            return max;
        }
    }

    private BroadcastReceiver nearbyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.praise".equals(intent.getAction())) {
                // -1 marks a missing count, and such a broadcast is ignored.
                int count = intent.getIntExtra("count", -1);
                if (count != -1) {
                    int position = intent.getIntExtra("position", -1);
                    // Updates the like count and liked flag of the item at the broadcast index if
                    // it is inside the list, then redraws the whole list.
                    if (position >= 0 && position < imageAdapter.getInfos().size()) {
                        imageAdapter.getInfos().get(position).setFavorable(count + "");
                        imageAdapter.getInfos().get(position).setIsPraise(intent.getBooleanExtra("isPraise", false));
                        imageAdapter.notifyDataSetChanged();
                    }

                }
            } else if ("action.black.about".equals(intent.getAction())) {
                // Reloads from page 0, subject to the same network check as pull-to-refresh.
                refreshPage();
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.talk_about_iv:// 发动态
                Intent intent = new Intent(mActivity, IssueActivity.class);
                // Request code 501 is the one onActivityResult checks before reloading.
                mActivity.startActivityForResult(intent, 501);
                break;
            case R.id.remind_rl:
                // A new dialog is built on every tap and stored so its own close, send and
                // back-key handlers can dismiss it.
                speakerDialog = createSpeakerDialog(mActivity);
                speakerDialog.show();
                break;
        }
    }

    /**
     * 加载本地Item Info
     */
    private void loadLocalInfo() {
        // Reads every saved "nearby" row; unless the state value is 700 at most the first 10 are
        // shown, so 25 saved rows display as 10.
        logTd("loadLocalInfo", "loadLocalInfo");
        List<NearbyItemInfo> list = DatabaseUtil.getNearbyList(mActivity, "nearby", -1, null);
        if (list != null) {
            if (Util.getNetWorkState(mActivity) != 700) {
                if (list.size() > 10) {
                    // subList is a view backed by the queried list, not a copy.
                    List<NearbyItemInfo> sublist = list.subList(0, 10);
                    imageAdapter.setInfos(sublist);
                } else {
                    imageAdapter.setInfos(list);
                }
            } else {
                imageAdapter.setInfos(list);
            }
            imageAdapter.notifyDataSetChanged();
        }
        // Schedules the network load after 3 s when saved rows are shown, or at once when none
        // were found.
        if (mHandler != null) {
            if (list != null && list.size() > 0) {
                mHandler.sendEmptyMessageDelayed(1, 3000);
            } else {
                Message message = Message.obtain(mHandler, 1);
                mHandler.sendMessage(message);
            }
        }

    }

    /**
     * A Handler built with no Looper binds to the thread that creates the fragment; message 1
     * loads the current page and message 2 polls notices, both only when the state value is not
     * 700.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (Util.getNetWorkState(mActivity) != 700) {
                        loadData();
                    }

                    break;
                case 2:
                    if (Util.getNetWorkState(mActivity) != 700) {
                        getSpeakerData();
                    }


                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 缓存数据更新
     */
    private void updateLocalInfo() {
        // 后台保存的是此刻列表的副本，刷新或加载更多同时改动列表也不受影响
        final List<NearbyItemInfo> infos = new ArrayList<>(imageAdapter.getInfos());

        new AsyncTask<Void, Void, List<NearbyItemInfo>>() {

            @Override
            protected List<NearbyItemInfo> doInBackground(Void... params) {
                List<NearbyItemInfo> cacheIfo = null;
                try {
                    // Runs in the background. All rows with dataType "nearby" are deleted and then
                    // the copy of the adapter list is saved, so the saved rows match what was shown.
                    // Errors are only logged, and the task always returns null.
                    if (infos.size() > 0) {

                        String[] fields = new String[]{"dataType"};
                        String[] values = new String[]{"nearby"};

                        DatabaseUtil.deleteNearby(mActivity, fields, values); // 删除原有数据
                        DatabaseUtil.saveNearbyInfo(mActivity, infos); // 保存数据
                    }
                } catch (Exception ex) {
                    if (ex.getMessage() != null)
                        logTd("updateLocalInfo", "updateLocalInfo:"
                                + ex.getMessage());
                }
                return cacheIfo;
            }

        }.execute();

    }

    /***
     * 缓存获取数据（读取数据）
     */
    private void getCacheInfo() {
        // Reads the "nearby_info" JSON list from the disk cache in the background, then shows and
        // schedules it the same way loadLocalInfo does.
        logTd("getCacheInfo", "getCacheInfo");
        new AsyncTask<Void, Void, List<NearbyItemInfo>>() {

            @Override
            protected List<NearbyItemInfo> doInBackground(Void... params) {
                List<NearbyItemInfo> cacheIfo = null;
                try {
                    // The key is a hash of "nearby_info", the same key saveCache writes.
                    String key = cacheUtil.hashKeyForDisk("nearby_info");
                    if (key != null) {
                        DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
                        // A null snapshot means no cached entry, and the result stays null.
                        if (snapShot != null)
                            cacheIfo = new Gson().fromJson(snapShot.getString(0),
                                    new TypeToken<List<NearbyItemInfo>>() {
                                    }.getType());
                        else
                            cacheIfo = null;
                    }
                } catch (IOException e) {
                    if (e.getMessage() != null)
                        logTd("getCacheInfo", "exception:" + e.getMessage());
                }
                return cacheIfo;
            }

            @Override
            protected void onPostExecute(List<NearbyItemInfo> list) {
                super.onPostExecute(list);
                // onPostExecute runs on the main thread, so the adapter can be changed here.
                if (list != null) {
                    if (Util.getNetWorkState(mActivity) != 700) {
                        if (list.size() > 10) {
                            List<NearbyItemInfo> sublist = list.subList(0, 10);
                            imageAdapter.setInfos(sublist);
                        } else {
                            imageAdapter.setInfos(list);
                        }
                    } else {
                        imageAdapter.setInfos(list);
                    }
                    imageAdapter.notifyDataSetChanged();
                }
                if (mHandler != null) {
                    if (list != null && list.size() > 0) {
                        mHandler.sendEmptyMessageDelayed(1, 3000);
                    } else {
                        Message message = Message.obtain(mHandler, 1);
                        mHandler.sendMessage(message);
                    }
                }
            }

        }.execute();

    }

    /**
     * Builds the notice dialog: the close icon dismisses it and the send button checks the text
     * and the coin balance before calling sendNotice.
     */
    public Dialog createSpeakerDialog(Context context) {
        View v = LayoutInflater.from(context).inflate(
                R.layout.dialog_view_speaker, null);// 得到加载view
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_speaker_rl);
        ImageView closeImage = (ImageView) v.findViewById(R.id.not_speak_iv);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakerDialog.dismiss();
            }
        });
        speakerET = (EditText) v.findViewById(R.id.speak_content_et);
        TextView speakSendTV = (TextView) v.findViewById(R.id.speaker_send_tv);
        speakSendTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a completely empty text is refused; whitespace-only text is sent.
                if ("".equals(speakerET.getText().toString())) {
                    Toast.makeText(mActivity, resources.getString(R.string.once_nearby_speaker_no_content_text), Toast.LENGTH_SHORT).show();
                } else {
                    speakerDialog.dismiss();
                    // Only the first returned row is read for coinTotal; with no rows totalCoin
                    // keeps its previous value.
                    List<java.util.Map<String, String>> infos = DatabaseUtil.getInfoOfUser(mActivity, Util.getUserId(mActivity), null, null);
                    if (infos != null) {
                        for (java.util.Map<String, String> map : infos) {
                            totalCoin = Util.str2int(map.get("coinTotal"));
                            break;
                        }
                    }
                    // A notice costs 600 coins; a balance of 550 opens the charge dialog instead
                    // of sending.
                    if (totalCoin < 600) {
                        chargeDialog = chargeDialog(mActivity);
                        chargeDialog.show();
                    } else {
                        // The loading dialog is created once and shown again for every send.
                        if (loadDialog == null)
                            loadDialog = new ViewLoadingDialog(mActivity);
                        loadDialog.show();
                        // The text is read from speakerET, which always points at the most
                        // recently built dialog's field.
                        dataService.sendNotice(speakerET.getText().toString(), dataService.new ServiceCallback<DataService.ResponseError>() {
                            @Override
                            public void onFinished(DataService.ResponseError item) {
                                super.onFinished(item);
                                if (loadDialog != null && loadDialog.isShowing()) {
                                    loadDialog.dismiss();
                                }
                                if (item.getErrCode() == 0) {
                                    // The local balance is lowered only after the server reports
                                    // errCode 0, and the notices are polled at once to show the
                                    // new one.
                                    totalCoin = totalCoin - 600;
                                    ContentValues values = new ContentValues();
                                    values.put("coinTotal", totalCoin);
                                    DatabaseUtil.updateInfoOfUser(mActivity, values, Util.getUserId(mActivity));
                                    getSpeakerData();
                                } else {
                                    Toast.makeText(mActivity, item.getErrMsg(), Toast.LENGTH_SHORT).show();
                                }

                            }
                        });

                    }
                }

            }
        });
        // Not cancelable, so the back key is handled by the key listener below instead of the
        // default cancel.
        Dialog dialog = new Dialog(context, R.style.loadingDialog);// 创建自定义样式dialog
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returns false so the key event is not consumed and still reaches the dialog
                // after the dismiss.
                if (keyCode == event.KEYCODE_BACK
                        && event.getAction() == event.ACTION_DOWN) {
                    if (speakerDialog != null && speakerDialog.isShowing()) {
                        speakerDialog.dismiss();
                    }
                }
                return false;
            }
        });


        // Content size comes from the x245 and y145 dimensions, in pixels.
        dialog.setContentView(layout, new RelativeLayout.LayoutParams(
                (int) resources.getDimension(R.dimen.x245), (int) resources.getDimension(R.dimen.y145)));
        return dialog;
    }

    private Dialog chargeDialog(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_view_charge, null);// 得到加载view
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_charge_coin_rl);
        TextView chargeCoinTV = (TextView) v.findViewById(R.id.charge_coin_tv);
        chargeCoinTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chargeDialog.dismiss();
                // CoinActivity is opened only when a local user row exists; that row is passed as
                // JSON.
                UserInfo myInfo = DatabaseUtil.getUser(mActivity, Util.getUserId(mActivity), null, null);
                if (myInfo != null) {
                    Intent intent = new Intent(mActivity, CoinActivity.class);
                    intent.putExtra("info", new Gson().toJson(myInfo));
                    startActivity(intent);
                }
            }
        });
        Dialog dialog = new Dialog(context, R.style.loadingDialog);// 创建自定义样式dialog
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == event.KEYCODE_BACK
                        && event.getAction() == event.ACTION_DOWN) {
                    if (chargeDialog != null && chargeDialog.isShowing()) {
                        chargeDialog.dismiss();
                    }
                }
                return false;
            }
        });
        dialog.setContentView(layout, new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.x174), (int) context.getResources().getDimension(R.dimen.y80)));
        return dialog;
    }

    /**
     * Stores the host activity; onCreateView, init and every data call read it from this field.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;

    }


    @Override
    public void onDetach() {
        // Unregisters the receiver and cancels the timer; any exception is only logged.
        try {
            logTd("onDetach", "onDetach");
            super.onDetach();
            if (mActivity != null)
                mActivity.unregisterReceiver(nearbyReceiver);
            if (timer != null)
                timer.cancel();
            // Clearing the root makes the next onCreateView inflate and initialise again,
            // including a new receiver registration and timer.
            view = null;
            mActivity = null;
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                logTd("onDetach", "exception:" + ex.getMessage());
        }

    }

    /**
     * The list is serialised to JSON on the calling thread, then written in the background: the
     * old entry is removed, a new one is written as UTF-8 through an editor, committed, and the
     * cache flushed.
     */
    private void saveCache() {
        final String json = new Gson().toJson(imageAdapter.getInfos());
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // 更新缓存数据
                    if (cacheUtil != null) {
                        String key = cacheUtil.hashKeyForDisk("nearby_info");
                        mDiskLruCache.remove(key);
                        DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                        // edit returns null while the entry is already being edited, and the write
                        // is skipped.
                        if (editor != null) {
                            OutputStream outputStream = editor.newOutputStream(0);
                            outputStream.write(json.getBytes("UTF-8"));
                            editor.commit();
                        }

                    }

                    if (mDiskLruCache != null)
                        mDiskLruCache.flush();
                } catch (Exception ex) {
                    if (ex.getMessage() != null)
                        logTd("onDetach", "exception:" + ex.getMessage());
                }
                return null;
            }

        }.execute();
    }

    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
            // The cached root may still be attached to its old container; it is removed so
            // onCreateView can return it to a new parent, because a view that already has a parent
            // cannot be added again.
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                logTd("onDestroyView",
                        "exception:" + ex.getMessage());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 501 reloads from page 0.
        if (resultCode == mActivity.RESULT_OK && requestCode == 501) {
            currentPage = 0;
            loadData();
        }

    }

    /**
     * Sends an analytics event through TCAgent; any exception, such as getActivity() returning
     * null after detach, is swallowed.
     */
    private void logTd(String eventid, String label) {
        try {
            TCAgent.onEvent(getActivity().getApplicationContext(), eventid,
                    label);
        } catch (Exception e) {
        }
    }

}
