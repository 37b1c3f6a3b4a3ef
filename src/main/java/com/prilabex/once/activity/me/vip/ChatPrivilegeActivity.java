package com.prilabex.once.activity.me.vip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;

/**
 * Chat特权（会员中心的特权介绍页）
 */
public class ChatPrivilegeActivity extends OnceBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_vip_chat_privilege);
        findViewById(R.id.back_ll).setOnClickListener(this);
        findViewById(R.id.be_vip_tv).setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ll:
                finish();
                break;
            case R.id.be_vip_tv:
                startActivity(new Intent(this, ChargeActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTDPage(this, "ChatPrivilegeActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTDPage(this, "ChatPrivilegeActivity");
    }
}
