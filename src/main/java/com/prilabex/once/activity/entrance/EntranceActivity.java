/*
 * Hosts the entrance flow by taking the first of the login, basic-info and birthday fragments
 * whose shouldDisplay returns true and placing it in content_rl. The chosen fragment's getTag
 * result decides the theme, which has to be applied before setContentView. If no fragment applies,
 * the activity finishes at once. Back presses move the task to the background instead of closing
 * it, and activity results are forwarded to the hosted fragment.
 */
package com.prilabex.once.activity.entrance;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 登录界面
 */
public class EntranceActivity extends OnceBaseActivity {

    public int theme = -1;

    String tag = "tag";

    /**
     * Contract for entrance fragments: shouldDisplay decides whether the fragment is needed, and
     * getTag's return value selects the theme.
     */
    interface LoginActivityContent {
        boolean shouldDisplay(Context context);

        int getTag(String tag);
    }

    LoginActivityContent mContentFragment;

    /**
     * Lets other code ask whether any entrance step is still pending, without starting this
     * activity.
     */
    public static boolean shouldDisplay(Context context) {
        LoginActivityContent activityContent = getCurrentFragment(context);
        return activityContent != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String from = getIntent().getStringExtra("reLogin");
        if (from != null) {
            if ("re_login".equals(from)) { // 判断是否是重新登录
                unregisterReceiver(broadcastReceiver);
            }
        }
        mContentFragment = getCurrentFragment(this);
        if (mContentFragment == null) {
            finish();
            return;
        } else if (mContentFragment.getTag(tag) == 203) {
            theme = R.style.AppTheme_NoActionBar;
        } else {
            theme = R.style.AppTheme_Translucent;
        }
        // setTheme has to come before setContentView to take effect on the inflated layout.
        setTheme(theme);
        setContentView(R.layout.activity_entrance);
        if (mContentFragment != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_rl, (Fragment) mContentFragment);
            fragmentTransaction.commit();
        }

    }

    /**
     * Order matters: the first fragment in the list whose shouldDisplay is true wins, and null
     * means every step is done.
     */
    private static LoginActivityContent getCurrentFragment(Context context) {
        List<LoginActivityContent> welcomeActivityContents = getWelcomeFragments();
        for (LoginActivityContent content : welcomeActivityContents) {
            if (content.shouldDisplay(context)) {
                return content;
            }
        }
        return null;
    }

    private static List<LoginActivityContent> getWelcomeFragments() {
        // Builds fresh instances on each call, so the instance checked in onCreate is the same one
        // added to the transaction.
        return new ArrayList<>(Arrays.asList(new LoginFragment(), new BaseInfoFragment(), new BirthdayAssistantFragment()));
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("theme", 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((Fragment) mContentFragment).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed (true is returned), so the entrance flow cannot be left by going
            // back.
            moveTaskToBack(true);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mContentFragment = null;
        setContentView(R.layout.activity_empty);
    }

    private void logTd(String id, String label) {
        try {
            TCAgent.onEvent(this, id, label);
        } catch (Exception e1) {
            if (e1.getMessage() != null) {
                Log.d("tdLog", e1.getMessage());
            }
        }
    }
}
