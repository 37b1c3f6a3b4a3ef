/*
 * Shows the wallet balance and buys coins through the shared WeChat pay flow of WeixinPayActivity.
 * Counts come from the "info" extra, or from the local user record when that extra is missing.
 * After payment, paid() broadcasts the new total, and charged() re-reads the local record to
 * refresh the counts and confirm.
 */
package com.prilabex.once.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;

/**
 * 钱包：金币余额，购买金币（微信支付）
 */
public class CoinActivity extends WeixinPayActivity {

    // 金币余额、累计购买、累计使用
    private TextView coinTotalTV, coinBuyTV, coinUseTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin);
        // The action string given here is the same one paid() broadcasts.
        initPay("weixin_pay_coin", 0, R.id.coin_rg, "action.charge.coin");
        init();
    }

    private void init() {
        coinTotalTV = (TextView) findViewById(R.id.coin_total_tv);
        coinBuyTV = (TextView) findViewById(R.id.coin_buy_tv);
        coinUseTV = (TextView) findViewById(R.id.coin_use_tv);
        // 调用方传入的用户信息（可能为 "null"），没有时读本地数据库
        UserInfo userInfo = new Gson().fromJson(getIntent().getStringExtra("info"), UserInfo.class);
        if (userInfo == null) {
            userInfo = DatabaseUtil.getUser(this, Util.getUserId(this), null, null);
        }
        showCoins(userInfo);
    }

    /**
     * A null user leaves the three views as they were.
     */
    private void showCoins(UserInfo userInfo) {
        if (userInfo != null) {
            // Concatenating with "" turns the numbers into text. Passing an int to setText would
            // treat it as a resource id.
            coinTotalTV.setText("" + userInfo.getCoinTotal());
            coinBuyTV.setText("" + userInfo.getCoinBuyTotal());
            coinUseTV.setText("" + userInfo.getCoinUseTotal());
        }
    }

    @Override
    protected void paid(UserInfo info) {
        Intent intent = new Intent("action.charge.coin");
        intent.putExtra("coin", info.getCoinTotal());
        sendBroadcast(intent);
    }

    @Override
    protected void charged() {
        // Reads the user again from the database instead of using the payment result, so the
        // counts show what was stored.
        showCoins(DatabaseUtil.getUser(this, Util.getUserId(this), null, null));
        Toast.makeText(this, getString(R.string.once_me_coin_success_text), Toast.LENGTH_SHORT).show();
    }
}
