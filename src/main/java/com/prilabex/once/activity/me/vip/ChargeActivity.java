/*
 * The VIP purchase page. It shows the locally saved membership state and runs the shared WeChat
 * payment with the VIP pay type and the action.charge broadcast. When that broadcast comes back,
 * it refreshes the state.
 */
package com.prilabex.once.activity.me.vip;

import android.content.Intent;
import android.os.Bundle;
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
public class ChargeActivity extends WeixinPayActivity {

    // 当前会员状态
    private TextView vipStateTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_vip_charge);
        // 从聊天页进入时带聊天对象的id
        initPay("weixin_pay_vip", getIntent().getIntExtra("friendId", 0), R.id.plan_rg, "action.charge");
        init();
    }

    private void init() {
        vipStateTV = (TextView) findViewById(R.id.vip_state_tv);
        showVipState();
    }

    // 本地保存的会员状态
    private void showVipState() {
        // Reads the current user from the local database. checkPay updates the database before the
        // charge broadcast, so after a payment this shows the new expiry time.
        UserInfo userInfo = DatabaseUtil.getUser(this, Util.getUserId(this), null, null);
        if (userInfo != null && userInfo.isVip()) {
            vipStateTV.setText(getString(R.string.once_me_vip_state_vip_text, userInfo.getVipExpiresTime()));
        } else {
            vipStateTV.setText(getString(R.string.once_me_vip_state_normal_text));
        }
    }

    @Override
    protected void paid(UserInfo info) {
        // action.charge is the action given to initPay, so this same page receives it and runs
        // charged().
        sendBroadcast(new Intent("action.charge"));
        sendBroadcast(new Intent("action.nearby.vip.charge"));
    }

    @Override
    protected void charged() {
        showVipState();
        Toast.makeText(this, getString(R.string.once_me_charge_success_text), Toast.LENGTH_SHORT).show();
    }
}
