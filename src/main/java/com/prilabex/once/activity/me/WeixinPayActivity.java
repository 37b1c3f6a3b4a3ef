package com.prilabex.once.activity.me;

import android.content.Intent;
import android.widget.Toast;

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
 */
public abstract class WeixinPayActivity extends OnceBaseActivity {

    // 已发起支付、尚未确认的订单号
    protected String orderNo;
    private String payType;
    private int friendId;
    private DataService dataService;
    private IWXAPI iwxapi;

    /**
     * @param payType  weixin_pay_vip / weixin_pay_coin
     * @param friendId 聊天对象，没有为0
     */
    protected void initPay(String payType, int friendId) {
        this.payType = payType;
        this.friendId = friendId;
        dataService = new DataService(this);
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
        iwxapi.registerApp("YOUR_WEIXIN_APP_ID");
    }

    // 下单并调起微信支付
    protected void pay(int goodsId) {
        logTd(this, "pay", payType);
        dataService.payOrder(payType, goodsId, friendId, dataService.new ServiceCallback<PayOrder>() {
            @Override
            public void onFinished(PayOrder order) {
                super.onFinished(order);
                if (order.getErrCode() != 0) {
                    Toast.makeText(WeixinPayActivity.this, order.getErrMsg(), Toast.LENGTH_SHORT).show();
                    return;
                }
                orderNo = order.getOrderNo();
                PayReq req = new PayReq();
                req.appId = order.getAppId();
                req.partnerId = order.getPartnerId();
                req.prepayId = order.getPrepayId();
                req.nonceStr = order.getNonceStr();
                req.timeStamp = order.getTimeStamp();
                req.packageValue = order.getPackageValue();
                req.sign = order.getSign();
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
                if (ps.getErrCode() == 0 && info != null) {
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setUserInfo(info);
                    DatabaseUtil.saveUser(WeixinPayActivity.this, loginInfo);
                    // 与 WXPayEntryActivity 相同的广播
                    paid(info);
                    sendBroadcast(new Intent("action.info.edit"));
                } else {
                    Toast.makeText(WeixinPayActivity.this, ps.getErrMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** 订单已入账：发出本类型的充值广播 */
    protected abstract void paid(UserInfo info);
}
