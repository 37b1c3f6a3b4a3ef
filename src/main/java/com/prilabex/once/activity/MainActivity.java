/*
 * Hosts the five main pages in a swipeable pager, with a row of tab views kept in step with it.
 * Pager moves drive the tab highlight through the page-change listener. Tab clicks only move the
 * pager, so both paths end in selectTab. A receiver registered for the activity's lifetime updates
 * the message badge and can jump to the message page. Each entry of TABS lines up by index with
 * the entry of pages at the same position.
 */
package com.prilabex.once.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.prilabex.once.R;
import com.prilabex.once.fragment.HotFragment2;
import com.prilabex.once.fragment.MeFragment;
import com.prilabex.once.fragment.NearbyFragment;
import com.prilabex.once.socially.fragment.FriendsFragment;
import com.prilabex.once.socially.fragment.MessageFragment;
import com.prilabex.once.view.OnceViewPager;

/**
 * 主界面：附近、热点、消息、好友、我 五个页面
 */
public class MainActivity extends BaseEntranceActivity implements View.OnClickListener {

    /**
     * The order must match the pages array: index i of TABS is the tab for pages[i], and index 2
     * is the message tab.
     */
    private static final int[] TABS = {R.id.tab_nearby_tv, R.id.tab_hot_tv, R.id.tab_message_tv, R.id.tab_friends_tv, R.id.tab_me_tv};
    private static final int MESSAGE_PAGE = 2;

    private OnceViewPager pager;
    private Fragment[] pages;
    private TextView badgeTv;

    /**
     * Handles two actions. One shows an unread count on the badge; a missing or zero "num" hides
     * it. The other marks the message page for refresh and switches to it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.badge.message.show".equals(intent.getAction())) {
                int num = intent.getIntExtra("num", 0);
                badgeTv.setText(String.valueOf(num));
                badgeTv.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
            } else if ("action.turn.to.chat".equals(intent.getAction())) {
                ((MessageFragment) pages[MESSAGE_PAGE]).needRefresh(true);
                pager.setCurrentItem(MESSAGE_PAGE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass may already have finished this activity, for example to send the user
        // elsewhere. Returning here leaves pages null, which onDestroy uses to tell that the
        // receiver was never registered.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_main);
        pager = (OnceViewPager) findViewById(R.id.main_vp);
        badgeTv = (TextView) findViewById(R.id.tab_message_badge_tv);
        // The fragments are built once and held here, so the adapter hands back these same
        // instances and the receiver can reach MessageFragment by index.
        pages = new Fragment[]{new NearbyFragment(), new HotFragment2(pager), new MessageFragment(), new FriendsFragment(), new MeFragment(pager)};
        // Keeps all five pages alive off screen, so no fragment view is destroyed while swiping.
        pager.setOffscreenPageLimit(pages.length);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        for (int tab : TABS) {
            findViewById(tab).setOnClickListener(this);
        }
        // The page listener only reacts to changes, so the first tab is highlighted here to match
        // the starting page 0.
        selectTab(0);
        IntentFilter filter = new IntentFilter("action.badge.message.show");
        filter.addAction("action.turn.to.chat");
        registerReceiver(receiver, filter);
    }

    /**
     * Exactly one tab ends up selected, the one at position; every other tab is cleared.
     */
    private void selectTab(int position) {
        for (int i = 0; i < TABS.length; i++) {
            findViewById(TABS[i]).setSelected(i == position);
        }
    }

    @Override
    public void onClick(View v) {
        // Only moves the pager; the highlight then follows through onPageSelected.
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == v.getId()) {
                pager.setCurrentItem(i);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with this request code go only to the first page, the nearby fragment.
        if (requestCode == 501) {
            pages[0].onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // A non-null pages array means onCreate got past its early return and registered the
        // receiver. Unregistering an unregistered receiver would throw.
        if (pages != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
}
