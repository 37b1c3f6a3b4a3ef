/*
 * Help menu with a back button and two entries. Each entry opens WebActivity with a "page" extra
 * that selects which document it shows. Time on the screen is reported to analytics between
 * onStart and onStop.
 */
package com.prilabex.once.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.prilabex.once.R;

/**
 * 帮助：用户协议、用户规范
 */
public class HelpActivity extends OnceBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.back_ll).setOnClickListener(this);
        findViewById(R.id.protocol_rl).setOnClickListener(this);
        findViewById(R.id.specification_rl).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ll:
                finish();
                break;
            case R.id.protocol_rl:
                // WebActivity 的第1页：用户协议
                startActivity(new Intent(this, WebActivity.class).putExtra("page", 1));
                break;
            case R.id.specification_rl:
                // 第2页：用户规范
                startActivity(new Intent(this, WebActivity.class).putExtra("page", 2));
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Uses a fixed page name, paired with the same name in onStop.
        startTDPage(this, "HelpActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTDPage(this, "HelpActivity");
    }
}
