/*
 * Receives WeChat Pay results through handleIntent, both when the activity is created and when a
 * running instance gets a new intent. onResp reads the transaction type, order number and friend
 * id from the response's extData into fields that the asynchronous server check reads later. A
 * successful client result is confirmed with DataService.checkPayStatus. A confirmed status saves
 * the returned user locally and broadcasts charge and profile-edit events; any other outcome shows
 * the server message or just finishes.
 */
package com.prilabex.once.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.common.PayStatus;
import com.prilabex.once.common.UserInfo;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

/**
 * 微信支付回调
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI iwxapi;
    /**
     * Set by onResp and read later inside the checkPayStatus callback to choose which broadcast to
     * send.
     */
    private String type;
    private String orderNo;
    private int friendId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
        iwxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        logTd("onNewIntent", "onNewIntent");
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest result before handing it to the SDK, which calls
        // onResp again.
        setIntent(intent);
        iwxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        logTd("onResp", "onResp");
        // The cast requires every response delivered here to be a PayResp.
        PayResp resp = (PayResp) baseResp;
        String extData = resp.extData;
        // A response without extData cannot be matched to an order, so the activity just closes.
        if (extData == null) {
            finish();
        } else {

            // extData must hold at least three slash-separated parts with a numeric third; for
            // example, weixin_pay_coin/A100/42 gives type weixin_pay_coin, order A100 and friend
            // id 42.
            String[] extras = extData.split("/");
            type = extras[0];// 交易的类型
            orderNo = extras[1];// 订单号
            friendId = Integer.parseInt(extras[2]);

            // 5: 微信支付的回调类型
            if (baseResp.getType() == 5) {
                switch (baseResp.errCode) {
                    // 0 成功 展示成功页面
                    case BaseResp.ErrCode.ERR_OK:
                        DataService dService = new DataService(
                                WXPayEntryActivity.this);
                        // A client-side OK is followed by a server lookup of the order, and
                        // nothing is saved until that lookup answers.
                        dService.checkPayStatus(friendId, orderNo,
                                dService.new ServiceCallback<PayStatus>() {
                                    @Override
                                    public void onFinished(PayStatus ps) {
                                        super.onFinished(ps);
                                        UserInfo info = ps.getUserInfo();
                                        // The local account is updated only when the error code is
                                        // zero and a user came back.
                                        if (ps.getErrCode() == 0 && info!=null) {
                                            LoginInfo loginInfo = new LoginInfo();
                                            loginInfo.setUserInfo(info);
                                            // Stores the refreshed user so other screens read the
                                            // updated account.
                                            DatabaseUtil.saveUser(
                                                    WXPayEntryActivity.this,
                                                    loginInfo);
                                            Intent intent = new Intent();
                                            // The VIP branch also sends action.nearby.vip.charge,
                                            // and the coin branch adds the new coin total. For any
                                            // other type the intent goes out with no action.
                                            if ("weixin_pay_vip".equals(type)) {
                                                intent.setAction("action.charge");
                                                Intent vipIntent=new Intent("action.nearby.vip.charge");
                                                sendBroadcast(vipIntent);
                                            } else if ("weixin_pay_coin".equals(type)) {
                                                intent.putExtra("coin",
                                                        info.getCoinTotal());
                                                intent.setAction("action.charge.coin");
                                            }
                                            sendBroadcast(intent);
                                            // Sent for every confirmed payment, whatever its type.
                                            Intent editIntent = new Intent(
                                                    "action.info.edit");
                                            sendBroadcast(editIntent);
                                            WXPayEntryActivity.this.finish();
                                        } else {
                                            // Shows the server's error message, then closes.
                                            Toast.makeText(
                                                    WXPayEntryActivity.this,
                                                    ps.getErrMsg(),
                                                    Toast.LENGTH_SHORT).show();
                                            WXPayEntryActivity.this.finish();
                                        }
                                    }
                                });
                        break;
                    // Cancel, communication errors and every other code close without contacting
                    // the server.
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                    case BaseResp.ErrCode.ERR_COMM:
                        finish();
                        break;
                    default:
                        finish();
                        break;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // Errors from page tracking are swallowed here instead of leaving onStart.
            TCAgent.onPageStart(this, "WXPayEntryActivity");
        } catch (Exception e) {

        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            TCAgent.onPageEnd(this, "WXPayEntryActivity");
        } catch (Exception e) {

        }
    }

    // 输出日志
    private void logTd(String eventid, String label) {
        // An analytics error is logged at debug level, and only when it carries a message.
        try {
            TCAgent.onEvent(this, eventid, label);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }
}
