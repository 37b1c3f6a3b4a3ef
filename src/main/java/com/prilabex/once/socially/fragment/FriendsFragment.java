/*
 * Shows the user's friends as a list grouped under initial-letter headers, with a pinned header,
 * an index bar, a preview view and a search box that narrows the list by nickname prefix. Friends
 * come from DataService; Poplulate sorts them on a background thread and builds the shared
 * mListItems and mListSectionPos, which setListAdaptor hands to PinnedHeaderAdapter and
 * IndexBarView. A saved instance state restores those two lists and the search text instead of
 * rebuilding them. Tapping a row fetches that friend's timeline, converts it to NearbyItemInfo
 * entries and opens DataActivity with both passed as JSON extras. onAttach must set mActivity
 * before onCreateView runs init, and an "action.black.about" broadcast triggers a fresh fetch.
 */
package com.prilabex.once.socially.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prilabex.once.R;
import com.prilabex.once.activity.data.DataActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.FriendTimeLine;
import com.prilabex.once.common.FriendsList;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.TimeLineAll;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.view.ViewLoadingDialog;
import com.prilabex.once.view.listfilter.IndexBarView;
import com.prilabex.once.view.listfilter.PinnedHeaderAdapter;
import com.prilabex.once.view.listfilter.PinnedHeaderListView;
import com.prilabex.once.view.listfilter.PinnedListViewUtil;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FriendsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Root view kept across onCreateView calls, so init runs only when it is null, either the
     * first time or after onDetach cleared it.
     */
    private View view;

    /**
     * 查询输入框
     */
    private EditText mSearchView;
    /**
     * 查询输入框改变监听
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Every edit of the search box reruns the adapter's filter with the full current text.
            String filterText = s.toString();
            // mAdaptor stays null until setListAdaptor has run, so text typed before the first
            // load filters nothing.
            if (mAdaptor != null && filterText != null) {
                mAdaptor.getFilter().filter(filterText);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * 数据分界列表
     */
    private PinnedHeaderListView mListView;

    /**
     * 列表适配器
     */
    private PinnedHeaderAdapter mAdaptor;

    /**
     * 原始的列表数据
     */
    private List<UserInfo> mItems;
    /**
     * 更新列表用
     */
    private ArrayList<UserInfo> mListItems;

    /**
     * 数组分界的列表数据
     */
    private ArrayList<Integer> mListSectionPos;

    //当前activity
    private Activity mActivity;
    private TextView mEmptyView;
    /**
     * Loading dialog, created lazily and shared by item clicks and Poplulate.
     */
    private Dialog dialog;
    private DataService dataService;
    /**
     * Timeline entries for the row last tapped; replaced with a new list on each click.
     */
    private List<NearbyItemInfo> infos;

    //广播过滤
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored; a matching one refetches with a null bundle, so the
            // list is rebuilt by Poplulate rather than restored.
            if ("action.black.about".equals(intent.getAction())) {
                getFriendList(null);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On a later onCreateView with a cached view, init is skipped and the same view, with its
        // adapter and data, is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.content_friends, container, false);
            init(view, savedInstanceState);
        }
        return view;
    }

    private void init(View view, Bundle savedInstanceState) {
        logTd("init", "init");

        //注册广播过滤
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.black.about");
        // Registered once per inflated view and unregistered in onDetach, which drops that view.
        mActivity.registerReceiver(refreshReceiver, intentFilter);

        //初始化控件
        dataService = new DataService(mActivity);
        mSearchView = (EditText) view.findViewById(R.id.friend_search_et);
        mListView = (PinnedHeaderListView) view.findViewById(R.id.friend_ll);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        // The fragment handles row taps itself through onItemClick.
        mListView.setOnItemClickListener(this);
        mSearchView.addTextChangedListener(filterTextWatcher);
        // Both lists start empty so Poplulate, onSaveInstanceState and the restore path can use
        // them before any data arrives.
        mListSectionPos = new ArrayList<>();
        mListItems = new ArrayList<>();
        //获取好友列表
        getFriendList(savedInstanceState);
    }

    /**
     * 获取好友列表
     *
     * @param savedInstanceState
     */
    private void getFriendList(final Bundle savedInstanceState) {
        //请求列表
        dataService.friendsList(dataService.new ServiceCallback<FriendsList>() {
            @Override
            public void onFinished(FriendsList result) {
                // The callback can arrive after the fragment has been detached.
                super.onFinished(result);
                // 页面已离开（onDetach 清空了 mActivity）时不再填充
                if (mActivity == null) {
                    return;
                }
                // mItems keeps the unfiltered, unsorted friends; ListFilter and Poplulate read it,
                // while the sectioned list lives in mListItems.
                mItems = result.getFriendList();
                //是否需要恢复保存的数据
                if (savedInstanceState != null) {
                    //获取列表数据（空列表未保存，保留 init 中的空列表）
                    if (savedInstanceState.containsKey("mListItems")) {
                        // A TypeToken is needed so Gson builds a List of UserInfo rather than of
                        // generic maps.
                        mListItems = new Gson().fromJson(savedInstanceState.getString("mListItems"), new TypeToken<List<UserInfo>>() {
                        }.getType());
                        // Returns null if only mListItems was saved; the check below then skips
                        // restoring.
                        mListSectionPos = savedInstanceState.getIntegerArrayList("mListSectionPos");
                    }
                    //恢复联系人列表
                    if (mListItems != null && mListItems.size() > 0 && mListSectionPos != null && mListSectionPos.size() > 0) {
                        // The restore path sets the adapter directly, without Poplulate, so the
                        // loading dialog is not shown and the empty view is not touched.
                        setListAdaptor();
                    }
                    //恢复查询数据
                    String constraint = savedInstanceState.getString("constraint");
                    if (constraint != null && constraint.length() > 0) {
                        // setText fires filterTextWatcher, which filters through the adapter when
                        // one was set just above.
                        mSearchView.setText(constraint);
                        setIndexBarViewVisibility(constraint);
                    }
                } else {
                    //填充联系人列表
                    new Poplulate().execute(mItems);
                }
            }
        });
    }

    /**
     * 设置List适配器，索引Bar，预览窗口，分割头部组件
     */
    private void setListAdaptor() {
        logTd("setListAdaptor", "setListAdaptor");
        //设置分割adaptor
        mAdaptor = new PinnedHeaderAdapter(mActivity, this, mListItems, mListSectionPos);
        mListView.setAdapter(mAdaptor);
        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //设置分割head
        View pinnedHeaderView = inflater.inflate(R.layout.section_row, mListView, false);
        // Inflated with the list as parent but not attached; the list view draws it as the header
        // pinned at the top.
        mListView.setPinnedHeaderView(pinnedHeaderView);
        //设置索引bar
        IndexBarView mIndexBarView = (IndexBarView) inflater.inflate(
                R.layout.index_bar_view, mListView, false);
        mIndexBarView.setData(mListView, mListItems, mListSectionPos);
        mListView.setIndexBarView(mIndexBarView);
        //设置预览窗口
        View mPreviewView = inflater.inflate(R.layout.preview_view, mListView, false);
        mListView.setPreviewView(mPreviewView);
        //设置滚动监听
        mListView.setOnScrollListener(mAdaptor);
    }

    /**
     * ListItem点击响应事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        logTd("onItemClick", "onItemClick");
        // A fresh list per tap, so entries from an earlier friend are not carried over.
        infos = new ArrayList<>();
        // The dialog is reused if it was created before, by an earlier tap or by Poplulate.
        if (dialog == null) {
            dialog = new ViewLoadingDialog(mActivity);
        }
        dialog.show();
        //启动用户动态加载
        loadData(position);
    }

    private void loadData(final int position) {
        logTd("loadData", "loadData");
        //获取好友动态
        dataService.getFriendTimeLine(mListItems.get(position).getUserId(), 0, mListItems.get(position).getStatusesTotal(), dataService.new ServiceCallback<TimeLineAll>() {
            @Override
            public void onFinished(TimeLineAll result) {
                super.onFinished(result);
                // Each status becomes one NearbyItemInfo, in the order the server returned them.
                int dynamicCount = result.getStatusesList().size();
                //存在数据，添加到集合，携带跳转
                if (dynamicCount != 0) {
                    for (int i = 0; i < dynamicCount; i++) {
                        FriendTimeLine timeline = result.getStatusesList().get(i);
                        NearbyItemInfo info = new NearbyItemInfo();
                        info.setUserId(timeline.getUserId());
                        // 大于1MB的图片请求缩小到三分之一
                        if (timeline.getImgSize() > 1048576) {
                            info.setImageUrl(
                                    "http://cdn.app.example/" +
                                            timeline.getImgKey() +
                                            "?imageView2/2/w/" +
                                            timeline.getImgWidth() / 3 +
                                            "/h/" +
                                            timeline.getImgHeight() / 3);
                        } else {
                            info.setImageUrl(
                                    "http://cdn.app.example/" +
                                            timeline.getImgKey());
                        }
                        // The icon URL is set to an empty string rather than left unset.
                        info.setIconUrl("");
                        info.setTalk(timeline.getContent());
                        // Counts are turned into strings by concatenating them with an empty
                        // string.
                        info.setFavorable(timeline.getPraiseCount() + "");
                        info.setCreateTime(timeline.getCreateTime());
                        info.setShareCount(timeline.getShareCount() + "");
                        info.setStatusesId(timeline.getStatusesId());
                        info.setIsPraise(timeline.isPraise());
                        infos.add(info);
                    }
                }
                // The dialog is closed before navigating, whether or not any statuses came back.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Intent intent = new Intent(mActivity, DataActivity.class);
                // The tapped friend and the statuses travel as JSON strings; with no statuses the
                // extra is an empty JSON array.
                intent.putExtra("info", new Gson().toJson(mListItems.get(position)));
                intent.putExtra("dynamic", new Gson().toJson(infos));
                startActivity(intent);
            }
        });

    }

    /**
     * 设置索引是否可见，在查询时，判断索引是否可见
     */
    private void setIndexBarViewVisibility(String constraint) {
        logTd("setIndexBarViewVisibility", "setIndexBarViewVisibility");
        // Any non-empty query hides the index bar, and an empty or null one shows it again.
        if (constraint != null && constraint.length() > 0) {
            mListView.setIndexBarVisibility(false);
        } else {
            mListView.setIndexBarVisibility(true);
        }
    }

    /**
     * 保存状态
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        logTd("onSaveInstanceState", "onSaveInstanceState");
        //保存数据
        if (mListItems != null && mListItems.size() > 0) {
            // Empty lists are left out on purpose, so containsKey in getFriendList tells whether
            // there is anything to restore.
            outState.putString("mListItems", new Gson().toJson(mListItems));
        }
        if (mListSectionPos != null && mListSectionPos.size() > 0) {
            outState.putIntegerArrayList("mListSectionPos", mListSectionPos);
        }
        //保存查询条件数据
        String searchText = mSearchView.getText().toString();
        if (searchText != null && searchText.length() > 0) {
            outState.putString("constraint", searchText);
        }
        // The base call runs after the fragment's own keys have been added.
        super.onSaveInstanceState(outState);
    }

    /**
     * 朋友列表排序
     */
    public class SortIgnoreCase implements Comparator<UserInfo> {
        @Override
        public int compare(UserInfo s1, UserInfo s2) {
            // Orders by the strings PinnedListViewUtil.converterToSpell returns for the two
            // nicknames, compared ignoring case, so the section letters computed in Poplulate come
            // out in order.
            return (PinnedListViewUtil.converterToSpell(s1.getNickName())).compareToIgnoreCase(PinnedListViewUtil.converterToSpell(s2.getNickName()));
        }
    }

    /**
     * 朋友列表设置到Listview
     */
    public class Poplulate extends AsyncTask<List<UserInfo>, Void, Void> {
        /**
         * Hides both the list and the empty text while sorting runs, showing only the dialog.
         */
        private void showLoading(View contentView, View emptyView) {
            contentView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            if (dialog == null) {
                dialog = new ViewLoadingDialog(mActivity);
            }
            dialog.show();
        }

        private void showContent(View contentView, View emptyView) {
            contentView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Used when sectioning produced no rows, including a search that matches nobody.
         */
        private void showEmptyText(View contentView, View emptyView) {
            contentView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up before the shared
            // lists are cleared.
            showLoading(mListView, mEmptyView);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(List<UserInfo>... args) {
            //清空数据
            mListItems.clear();
            mListSectionPos.clear();
            // A copy is sorted: the passed list may be mItems itself (from init or from an empty
            // filter), which the filter thread may be reading.
            List<UserInfo> items = new ArrayList<>(args[0]);
            // 排序
            if (mItems.size() > 0) {
                Collections.sort(items, new FriendsFragment.SortIgnoreCase());
                // 排序后分割
                String prev_section = "";
                for (UserInfo current_item : items) {
                    // Friends with an empty nickname are skipped and appear in no section.
                    if (!"".equals(current_item.getNickName())) {
                        String current_section;
                        // The section key is the first character, uppercased; for a Chinese
                        // nickname it is taken from converterToFirstSpell instead of from the raw
                        // name.
                        if (PinnedListViewUtil.isChinese(current_item.getNickName())) {
                            current_section = PinnedListViewUtil.converterToFirstSpell(current_item.getNickName()).substring(0, 1).toUpperCase(Locale.getDefault());
                        } else {
                            current_section = current_item.getNickName().substring(0, 1).toUpperCase(Locale.getDefault());
                        }
                        // On a new letter a header entry, a fresh UserInfo whose nickname is the
                        // letter, is added before the friend; for Anna, Ben and Bob this yields
                        // rows A, Anna, B, Ben, Bob and section positions 0 and 2.
                        if (!prev_section.equals(current_section)) {
                            UserInfo userInfo = new UserInfo();
                            if (!userInfo.isBlack()) {
                                userInfo.setNickName(current_section);
                                mListItems.add(userInfo);
                                mListItems.add(current_item);
                                // Records the row index of the header just added, as indexOf finds
                                // it in mListItems.
                                mListSectionPos.add(mListItems.indexOf(userInfo));
                                prev_section = current_section;
                            }
                        } else {
                            mListItems.add(current_item);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A cancelled task leaves the views and the dialog as they are.
            if (!isCancelled()) {
                if (mListItems.size() <= 0) {
                    showEmptyText(mListView, mEmptyView);
                } else {
                    // Every completed run builds a new adapter, header, index bar and preview view
                    // over the refilled lists.
                    setListAdaptor();
                    showContent(mListView, mEmptyView);
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * 查询好友信息
     */
    public class ListFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults result = new Filter.FilterResults();
            // An empty query returns mItems itself, so Poplulate then rebuilds the complete
            // sectioned list.
            if (constraint == null || constraint.toString().length() <= 0) {
                synchronized (this) {
                    result.count = mItems.size();
                    result.values = mItems;
                }
            } else {
                // Matching is a case-insensitive prefix match on the nickname; for example "be"
                // keeps Ben and Bella but not Abe.
                String constraintStr = constraint.toString().toLowerCase(Locale.getDefault());
                //匹配数据
                ArrayList<UserInfo> filterItems = new ArrayList<>();
                // performFiltering runs on the Filter's worker thread, while publishResults below
                // runs on the UI thread.
                synchronized (this) {
                    for (UserInfo item : mItems) {
                        //匹配数据
                        if (item.getNickName().toLowerCase(Locale.getDefault()).startsWith(constraintStr)) {
                            filterItems.add(item);
                        }
                    }
                    result.count = filterItems.size();
                    result.values = filterItems;
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      Filter.FilterResults results) {
            logTd("publishResults", "publishResults");
            // The filtered friends hold no header entries, so Poplulate sorts and sections them
            // again before they are shown.
            ArrayList<UserInfo> filtered = (ArrayList<UserInfo>) results.values;
            // Hides the index bar while a query is active and shows it again when the query is
            // cleared.
            setIndexBarViewVisibility(constraint.toString());
            new Poplulate().execute(filtered);
        }

    }

    @Override
    public void onDestroyView() {
        // Any failure here is only logged. The view is kept for the next onCreateView, and with it
        // the receiver until onDetach.
        try {
            super.onDestroyView();
            // A cached view still attached to its old container must be removed from it before
            // onCreateView can return it again.
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                logTd("onDestroyView", "exception:" + ex.getMessage());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mActivity is set before onCreateView, which init needs to register the receiver and
        // build the DataService.
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // init registered the receiver along with the cached view.
        if (view != null) {
            mActivity.unregisterReceiver(refreshReceiver);
        }
        // Clearing both makes the next onCreateView inflate and init again, and makes pending data
        // callbacks return early.
        view = null;
        mActivity = null;
    }


    /**
     * Sends an event through TCAgent; any exception, such as when getActivity returns null, is
     * caught, and only a non-null message is written to the debug log.
     */
    private void logTd(String eventid, String label) {
        try {
            TCAgent.onEvent(getActivity().getApplicationContext(), eventid, label);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }
}
