/*
 * Redirects to EntranceActivity and finishes itself when EntranceActivity.shouldDisplay returns
 * true; each subclass gets this check by calling super.onCreate first. showStatusBar clears the
 * fullscreen flag so the status bar shows, while content still lays out over the whole screen.
 */
package com.prilabex.once.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.prilabex.once.activity.entrance.EntranceActivity;
import com.prilabex.once.activity.me.OnceBaseActivity;

public class BaseEntranceActivity extends OnceBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (EntranceActivity.shouldDisplay(BaseEntranceActivity.this)) {
            Intent intent = new Intent(BaseEntranceActivity.this, EntranceActivity.class);
            startActivity(intent);
            // finish does not stop a subclass onCreate, so any subclass code after super.onCreate
            // still runs.
            finish();
        }
    }

    public void showStatusBar () {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &=(~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

    }
}
