/*
 * Base for the login and registration step fragments. It keeps the host activity from onAttach and
 * provides doNext, which finishes the current screen and opens the next step or the main screen.
 */
package com.prilabex.once.activity.entrance;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.prilabex.once.activity.MainActivity;

/**
 * 登录、注册各步骤的基类
 */
public class BaseEntranceFragment extends Fragment {

    /**
     * Set in onAttach; null until the fragment is attached.
     */
    protected Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * 下一步：还有要显示的步骤时打开新的登录界面（按步骤选主题），否则进入主界面
     */
    protected void doNext() {
        Intent intent;
        if (EntranceActivity.shouldDisplay(activity)) {
            intent = new Intent(activity, EntranceActivity.class);
        } else {
            intent = new Intent(activity, MainActivity.class);
        }
        activity.startActivity(intent);
        // Finishing the current screen keeps Back from returning to a completed step.
        activity.finish();
    }
}
