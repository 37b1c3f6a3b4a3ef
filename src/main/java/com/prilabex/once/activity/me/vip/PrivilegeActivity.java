/*
 * Base for static privilege pages: a subclass only names its layout, and this class wires the back
 * and become-VIP buttons and reports page views.
 */
package com.prilabex.once.activity.me.vip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;

/**
 * 会员中心的特权介绍页（内容全在布局中）：返回；“成为会员”打开 ChargeActivity 并关闭本页
 */
public abstract class PrivilegeActivity extends OnceBaseActivity implements View.OnClickListener {

    /** 本页布局，含 back_ll 与 be_vip_tv */
    protected abstract int layout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain back_ll and be_vip_tv, because both are looked up right after it
        // is set.
        setContentView(layout());
        findViewById(R.id.back_ll).setOnClickListener(this);
        findViewById(R.id.be_vip_tv).setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ll:
                finish();
                break;
            case R.id.be_vip_tv:
                // ChargeActivity is started without a friendId extra, so that purchase is sent
                // with friendId 0. Finishing here means pressing back on the charge page skips
                // this page.
                startActivity(new Intent(this, ChargeActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Uses the subclass's simple name, so each privilege page is reported separately.
        startTDPage(this, getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTDPage(this, getClass().getSimpleName());
    }
}
