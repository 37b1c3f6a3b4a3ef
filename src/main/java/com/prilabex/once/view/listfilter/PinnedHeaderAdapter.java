/*
 * Backs a friend list in which header rows and friend rows share one UserInfo list. A header row
 * is an entry whose nickname is the section letter, and mListSectionPos holds the indexes of those
 * rows. getView picks a layout by row type. The pinned-header methods find the current section by
 * matching a row's first-spell letter against the names list. onScroll forwards the first visible
 * row to PinnedHeaderListView, and getFilter hands filtering to FriendsFragment.
 */
package com.prilabex.once.view.listfilter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.prilabex.once.R;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.socially.fragment.FriendsFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 定义一个类PinnedHeaderAdapter类实现AbsListView.OnScrollListener, IPinnedHeader。
 * 作用是控制ListView的滚动事件以及点击事件
 */
public class PinnedHeaderAdapter extends BaseAdapter implements
        AbsListView.OnScrollListener, IPinnedHeader, Filterable {
    /**
     * Holds the title text view of a header row inflated from section_row.
     */
    public class SectionViewHolder extends ViewHolder {
        public TextView textView;

        public SectionViewHolder(View v) {
            super();
            textView = (TextView) v.findViewById(R.id.row_title);
        }
    }

    /**
     * Holds the avatar and name views of a friend row inflated from friend_row_view.
     */
    public class FriendViewHolder extends ViewHolder {
        SimpleDraweeView friendSDV;
        TextView nameTV;

        public FriendViewHolder(View v) {
            super();
            friendSDV = (SimpleDraweeView) v.findViewById(R.id.friend_icon_sdv);
            nameTV = (TextView) v.findViewById(R.id.friend_name_tv);
        }
    }

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    /**
     * Index of the header row for the row last queried; both getPinnedHeaderState and
     * configurePinnedHeader overwrite it.
     */
    private int mCurrentSectionPosition = 0;

    private int mNextSectionPostion = 0;

    /**
     * Indexes into mListItems of the header rows, in list order; getNextSectionPosition relies on
     * that order to find the following header.
     */
    private ArrayList<Integer> mListSectionPos = new ArrayList<Integer>();

    private ArrayList<UserInfo> mListItems = new ArrayList<UserInfo>();
    /**
     * Nicknames kept parallel to mListItems by init; indexOf on this list finds a header row by
     * its letter.
     */
    private ArrayList<String> mNameItems = new ArrayList<String>();
    /**
     * Avatar width in pixels for the resize suffix in getView; 0 turns the suffix off.
     */
    private int img_w = 0;

    private static final int TYPE_ITEM = 0;

    private static final int TYPE_SECTION = 1;

    /**
     * Two view types make the list recycle header and friend rows separately, so getView never
     * receives a convertView of the other layout.
     */
    private static final int TYPE_MAX_COUNT = TYPE_SECTION + 1;
    private Fragment fragment;

    public PinnedHeaderAdapter(Context context, Fragment f,
                               ArrayList<UserInfo> listItems, ArrayList<Integer> listSectionPos) {
        mContext = context;
        this.fragment = f;
        // The elements are copied into the adapter's own lists, so later changes to the caller's
        // lists only arrive through setChanges.
        if (listItems != null && listItems.size() > 0)
            mListItems.addAll(listItems);

        if (listSectionPos != null && listSectionPos.size() > 0)
            mListSectionPos.addAll(listSectionPos);
        // init needs mListItems already filled; the inflater is first used later, in getView.
        this.init();
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void init() {
        if (mListItems != null && mListItems.size() > 0) {
            mNameItems = new ArrayList<String>();
            for (UserInfo ui : mListItems) {
                mNameItems.add(ui.getNickName());
            }
        }
        try {
            // A missing or unreadable dimension is swallowed, leaving img_w unchanged (0 on the
            // first call), so images then load without a resize suffix.
            img_w = (int) mContext.getResources().getDimension(R.dimen.x36);
        } catch (Exception e) {

        }
    }

    /**
     * Replaces both lists and rebuilds the names, but does not notify observers; the list only
     * redraws after notifyDataSetChanged.
     */
    public void setChanges(ArrayList<UserInfo> listItems,
                           ArrayList<Integer> listSectionPos) {
        mListItems.clear();
        if (listItems != null && listItems.size() > 0)
            mListItems.addAll(listItems);

        mListSectionPos.clear();
        if (listSectionPos != null && listSectionPos.size() > 0)
            mListSectionPos.addAll(listSectionPos);
        this.init();
    }

    @Override
    public int getCount() {
        return mListItems.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must be false because isEnabled differs by row: header rows cannot be clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !mListSectionPos.contains(position);
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return mListSectionPos.contains(position) ? TYPE_SECTION : TYPE_ITEM;
    }

    @Override
    public Object getItem(int position) {
        return mListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mListItems.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        // A holder is created and tagged only for a newly inflated view; a recycled view reuses
        // the holder stored in its tag.
        if (null == convertView) {
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_SECTION:
                    convertView = mLayoutInflater.inflate(R.layout.section_row,
                            null);
                    vh = new SectionViewHolder(convertView);
                    break;
                case TYPE_ITEM:
                    convertView = mLayoutInflater.inflate(R.layout.friend_row_view,
                            null);
                    vh = new FriendViewHolder(convertView);
                    break;
            }
            if (convertView != null) {
                convertView.setTag(vh);
            }
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        if (vh instanceof FriendViewHolder) {
            String imgpath = "";
            String imgkey = mListItems.get(position).getHeadImgKey();
            // Adds a width-limited resize query only when a width is known and the key has none
            // yet; for example, img_w 72 gives the suffix ?imageView2/2/w/72.
            if (img_w > 0 && imgkey != null && imgkey.indexOf("imageView2") < 0) {
                imgpath = "?imageView2/2/w/" + img_w;
            }
            ((FriendViewHolder) vh).friendSDV.setImageURI(Uri
                    .parse("http://cdn.img-host.example/" + imgkey + imgpath));
            ((FriendViewHolder) vh).nameTV.setText(mListItems.get(position)
                    .getNickName());
        } else if (vh instanceof SectionViewHolder) {
            ((SectionViewHolder) vh).textView.setText(mListItems.get(position)
                    .getNickName());
        }
        return convertView;
    }

    /**
     * 返回当前状态
     *
     */
    @Override
    public int getPinnedHeaderState(int position) {
        // Covers an empty list and the -1 position the list can report.
        if (getCount() == 0 || position < 0) {
            return IPinnedHeader.PINNED_HEADER_GONE;
        }

        // When the top row is itself a header, the list already shows it, so the pinned copy is
        // hidden.
        if (mListSectionPos.indexOf(position) != -1) {
            return IPinnedHeader.PINNED_HEADER_GONE;
        }

        mCurrentSectionPosition = getCurrentSectionPosition(position);
        mNextSectionPostion = getNextSectionPosition(mCurrentSectionPosition);
        // Example: rows A, Alice, Andy, B, Bob with headers at [0, 3]. For position 2 the current
        // header is 0 and the next is 3, so Andy is the last row before B and the header is pushed
        // up. Position 1 gives VISIBLE.
        if (mNextSectionPostion != -1
                && position == mNextSectionPostion - 1) {
            return IPinnedHeader.PINNED_HEADER_PUSHED_UP;
        }

        return IPinnedHeader.PINNED_HEADER_VISIBLE;
    }

    /**
     * 根据ListView的当前位置获取所属分类标题（首字母）的位置
     */
    public int getCurrentSectionPosition(int position) {
        int nSectionPos = position;

        // Takes the first character of PinnedListViewUtil.converterToFirstSpell for the row's
        // name, upper-cases it with the default locale and finds the header row whose nickname
        // equals it; the result is -1 if there is no such row.
        String listChar = PinnedListViewUtil
                .converterToFirstSpell(mNameItems.get(position).toString())
                .substring(0, 1).toUpperCase(Locale.getDefault());
        nSectionPos = mNameItems.indexOf(listChar);

        return nSectionPos;
    }

    /**
     * 获取下一个分类标题的位置
     */
    public int getNextSectionPosition(int currentSectionPosition) {
        // For the last header this returns that same header's position, so the pushed-up test in
        // getPinnedHeaderState cannot match any row after it.
        int index = mListSectionPos.indexOf(currentSectionPosition);
        int nextSectionPosition;
        if (index + 1 < mListSectionPos.size())
            nextSectionPosition = mListSectionPos.get(index + 1);
        else
            nextSectionPosition = mListSectionPos.get(index);

        return nextSectionPosition;
    }

    /**
     * 配置头部View，显示当前分组标题
     */
    @Override
    public void configurePinnedHeader(View v, int position) {
        try{
            if (v instanceof TextView) {
                TextView header = (TextView) v;
                // If the letter has no header row, the index is -1 and get throws; the catch only
                // logs, so the header keeps its previous text.
                mCurrentSectionPosition = getCurrentSectionPosition(position);
                header.setText(mListItems.get(mCurrentSectionPosition)
                        .getNickName());
            }
        }catch(Exception e){
            if (e.getMessage() != null) {
                Log.e("configurePinnedHeader", e.getMessage());
            }
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Only a PinnedHeaderListView receives the first visible row; other list views are
        // ignored.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view)
                    .configureHeaderView(firstVisibleItem);
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Empty base type, so getView can keep either holder in one variable and tell them apart with
     * instanceof.
     */
    public class ViewHolder {

    }

    @Override
    public Filter getFilter() {
       // Requires the fragment to be a FriendsFragment; each call builds a new ListFilter bound to
       // that fragment instance.
       return ((FriendsFragment)fragment).new ListFilter();
    }
}
