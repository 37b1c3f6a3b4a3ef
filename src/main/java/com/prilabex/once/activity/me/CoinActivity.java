package com.prilabex.once.activity.me;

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

import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;

/**
 * 钱包：金币余额，购买金币（微信支付）
 */
public class CoinActivity extends WeixinPayActivity implements View.OnClickListener {

    private LinearLayout backLL;
    // 金币余额、累计购买、累计使用
    private TextView coinTotalTV, coinBuyTV, coinUseTV;
    // 金币套餐
    private RadioGroup coinRG;
    // 微信支付
    private TextView payTV;

    // 金币充值成功的广播（WXPayEntryActivity 或本页查询订单后发出），用户信息已存入数据库
    private BroadcastReceiver coinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            orderNo = null;
            showCoins(DatabaseUtil.getUser(CoinActivity.this, Util.getUserId(CoinActivity.this), null, null));
            Toast.makeText(CoinActivity.this, getString(R.string.once_me_coin_success_text), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin);
        initPay("weixin_pay_coin", 0);
        init();
    }

    private void init() {
        logTd(this, "init", "init");
        registerReceiver(coinReceiver, new IntentFilter("action.charge.coin"));
        backLL = (LinearLayout) findViewById(R.id.back_ll);
        backLL.setOnClickListener(this);
        coinTotalTV = (TextView) findViewById(R.id.coin_total_tv);
        coinBuyTV = (TextView) findViewById(R.id.coin_buy_tv);
        coinUseTV = (TextView) findViewById(R.id.coin_use_tv);
        coinRG = (RadioGroup) findViewById(R.id.coin_rg);
        payTV = (TextView) findViewById(R.id.pay_tv);
        payTV.setOnClickListener(this);
        // 调用方传入的用户信息（可能为 "null"），没有时读本地数据库
        UserInfo userInfo = new Gson().fromJson(getIntent().getStringExtra("info"), UserInfo.class);
        if (userInfo == null) {
            userInfo = DatabaseUtil.getUser(this, Util.getUserId(this), null, null);
        }
        showCoins(userInfo);
    }

    private void showCoins(UserInfo userInfo) {
        if (userInfo != null) {
            coinTotalTV.setText("" + userInfo.getCoinTotal());
            coinBuyTV.setText("" + userInfo.getCoinBuyTotal());
            coinUseTV.setText("" + userInfo.getCoinUseTotal());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ll:
                finish();
                break;
            case R.id.pay_tv:
                pay(coinRG.indexOfChild(findViewById(coinRG.getCheckedRadioButtonId())));
                break;
        }
    }

    @Override
    protected void paid(UserInfo info) {
        Intent intent = new Intent("action.charge.coin");
        intent.putExtra("coin", info.getCoinTotal());
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(coinReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTDPage(this, "CoinActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTDPage(this, "CoinActivity");
    }
}
