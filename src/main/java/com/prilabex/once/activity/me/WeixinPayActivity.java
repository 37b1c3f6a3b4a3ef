/*
 * Drives one WeChat payment from order to crediting, shared by the VIP and coin pages. A subclass
 * calls initPay after setContentView. Tapping pay_tv posts an order through DataService and hands
 * the signed request to the WeChat SDK, keeping the order number in orderNo. When the page resumes
 * with orderNo set, checkPay asks the server about that order. On success it stores the returned
 * user and calls the subclass's paid(); the broadcast that paid() sends comes back to
 * paidReceiver, which clears orderNo and calls charged(). orderNo is the only state that links the
 * tap, the return from WeChat and the broadcast.
 */
package com.prilabex.once.activity.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.prilabex.once.R;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.common.PayOrder;
import com.prilabex.once.common.PayStatus;
import com.prilabex.once.common.UserInfo;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付页（会员、金币）的共同部分：下单，调起微信支付（extData "类型/订单号/聊天对象id"，
 * WXPayEntryActivity 读取），从微信返回时向服务端确认订单；已支付的订单由服务端入账。
 * 页面的返回（back_ll）、套餐单选组与微信支付（pay_tv）也在这里。
 */
public abstract class WeixinPayActivity extends OnceBaseActivity implements View.OnClickListener {

    // 已发起支付、尚未确认的订单号
    private String orderNo;
    private String payType;
    private int friendId;
    private DataService dataService;
    private IWXAPI iwxapi;
    // 套餐，第几项即商品id
    private RadioGroup planRG;

    // 本类型充值成功的广播（WXPayEntryActivity 或本页查询订单后发出），用户信息已存入数据库
    private BroadcastReceiver paidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing happens here, not in checkPay. A pending or failed check therefore keeps
            // the order, and it is queried again on every later onResume.
            orderNo = null;
            charged();
        }
    };

    /**
     * 设置好布局后调用
     * @param payType    weixin_pay_vip / weixin_pay_coin
     * @param friendId   聊天对象，没有为0
     * @param planRGId   套餐单选组
     * @param paidAction 本类型的充值广播，收到时调用 charged()
     */
    protected void initPay(String payType, int friendId, int planRGId, String paidAction) {
        this.payType = payType;
        this.friendId = friendId;
        dataService = new DataService(this);
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
        iwxapi.registerApp("YOUR_WEIXIN_APP_ID");
        logTd(this, "init", "init");
        // Registered here and unregistered in onDestroy, so every subclass must call initPay
        // before the page is destroyed. paidAction must match the action its paid() sends, or
        // charged() never runs.
        registerReceiver(paidReceiver, new IntentFilter(paidAction));
        // These views must already exist in the layout, so initPay has to follow setContentView.
        findViewById(R.id.back_ll).setOnClickListener(this);
        planRG = (RadioGroup) findViewById(planRGId);
        findViewById(R.id.pay_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ll:
                finish();
                break;
            case R.id.pay_tv:
                // The goods id is the checked button's index among the group's children. With
                // three plans, checking the second one sends goodsId 1.
                pay(planRG.indexOfChild(findViewById(planRG.getCheckedRadioButtonId())));
                break;
        }
    }

    // 下单并调起微信支付
    private void pay(int goodsId) {
        logTd(this, "pay", payType);
        dataService.payOrder(payType, goodsId, friendId, dataService.new ServiceCallback<PayOrder>() {
            @Override
            public void onFinished(PayOrder order) {
                super.onFinished(order);
                // A non-zero errCode stops here with the message and leaves orderNo unchanged.
                // This includes the -1 that DataService gives for a network failure.
                if (order.getErrCode() != 0) {
                    Toast.makeText(WeixinPayActivity.this, order.getErrMsg(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saved before sendReq so that onResume, which runs when WeChat returns to this
                // page, knows which order to check.
                orderNo = order.getOrderNo();
                PayReq req = new PayReq();
                req.appId = order.getAppId();
                req.partnerId = order.getPartnerId();
                req.prepayId = order.getPrepayId();
                req.nonceStr = order.getNonceStr();
                req.timeStamp = order.getTimeStamp();
                req.packageValue = order.getPackageValue();
                req.sign = order.getSign();
                // With friendId 0 on the VIP page this is "weixin_pay_vip/" + orderNo + "/0".
                req.extData = payType + "/" + orderNo + "/" + friendId;
                iwxapi.sendReq(req);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从微信支付返回：向服务端确认订单
        if (orderNo != null) {
            checkPay();
        }
    }

    private void checkPay() {
        logTd(this, "checkPay", payType);
        dataService.checkPayStatus(friendId, orderNo, dataService.new ServiceCallback<PayStatus>() {
            @Override
            public void onFinished(PayStatus ps) {
                super.onFinished(ps);
                UserInfo info = ps.getUserInfo();
                // The user is saved to the database before paid(). This lets charged(), which runs
                // when the broadcast arrives, read the new VIP or coin state from it.
                if (ps.getErrCode() == 0 && info != null) {
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setUserInfo(info);
                    DatabaseUtil.saveUser(WeixinPayActivity.this, loginInfo);
                    // 与 WXPayEntryActivity 相同的广播
                    paid(info);
                    // This intent carries no extras; the new user data reaches others only through
                    // the database write above.
                    sendBroadcast(new Intent("action.info.edit"));
                } else {
                    // On failure orderNo is kept, so the next onResume checks the same order
                    // again.
                    Toast.makeText(WeixinPayActivity.this, ps.getErrMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** 订单已入账：发出本类型的充值广播 */
    protected abstract void paid(UserInfo info);

    /** 收到本类型的充值广播：刷新页面并提示 */
    protected abstract void charged();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(paidReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tracked under the subclass's simple name, e.g. ChargeActivity, so each pay page is
        // counted separately; stopTDPage in onStop uses the same name.
        startTDPage(this, getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTDPage(this, getClass().getSimpleName());
    }
}
