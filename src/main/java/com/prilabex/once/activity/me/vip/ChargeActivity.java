package com.prilabex.once.activity.me.vip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prilabex.once.R;
import com.prilabex.once.activity.me.WeixinPayActivity;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;

/**
 * 成为会员：选择会员套餐，微信支付
 */
public class ChargeActivity extends WeixinPayActivity implements View.OnClickListener {

    private LinearLayout backLL;
    // 当前会员状态
    private TextView vipStateTV;
    // 会员套餐
    private RadioGroup planRG;
    // 微信支付
    private TextView payTV;

    // 会员充值成功的广播（WXPayEntryActivity 或本页查询订单后发出），用户信息已存入数据库
    private BroadcastReceiver chargedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            orderNo = null;
            showVipState();
            Toast.makeText(ChargeActivity.this, getString(R.string.once_me_charge_success_text), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_vip_charge);
        // 从聊天页进入时带聊天对象的id
        initPay("weixin_pay_vip", getIntent().getIntExtra("friendId", 0));
        init();
    }

    private void init() {
        logTd(this, "init", "init");
        registerReceiver(chargedReceiver, new IntentFilter("action.charge"));
        backLL = (LinearLayout) findViewById(R.id.back_ll);
        backLL.setOnClickListener(this);
        vipStateTV = (TextView) findViewById(R.id.vip_state_tv);
        planRG = (RadioGroup) findViewById(R.id.plan_rg);
        payTV = (TextView) findViewById(R.id.pay_tv);
        payTV.setOnClickListener(this);
        showVipState();
    }

    // 本地保存的会员状态
    private void showVipState() {
        UserInfo userInfo = DatabaseUtil.getUser(this, Util.getUserId(this), null, null);
        if (userInfo != null && userInfo.isVip()) {
            vipStateTV.setText(getString(R.string.once_me_vip_state_vip_text, userInfo.getVipExpiresTime()));
        } else {
            vipStateTV.setText(getString(R.string.once_me_vip_state_normal_text));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ll:
                finish();
                break;
            case R.id.pay_tv:
                pay(planRG.indexOfChild(findViewById(planRG.getCheckedRadioButtonId())));
                break;
        }
    }

    @Override
    protected void paid(UserInfo info) {
        sendBroadcast(new Intent("action.charge"));
        sendBroadcast(new Intent("action.nearby.vip.charge"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(chargedReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTDPage(this, "ChargeActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTDPage(this, "ChargeActivity");
    }
}
