/*
 * Receives WeChat SDK results for login, account binding and sharing, which handleIntent routes
 * into onResp. For login and bind, a successful response's authorization code is exchanged over
 * HTTP for token data. That data is parsed with Gson into weixinInfo and sent back to this app as
 * a JSON broadcast; any failure sends the same broadcast with a null payload. Share results go out
 * as an action.weixin.share broadcast, and every handled path finishes the activity.
 */
package com.prilabex.once.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.prilabex.once.common.AccountWeixinInfo;
import com.prilabex.once.common.BaseHttpClient;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

/**
 * 微信登录，微信分享
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI iwxapi;
    private AccountWeixinInfo weixinInfo;
    /**
     * Token endpoint prefix; onResp appends the app id, credentials, code and grant type as query
     * parameters.
     */
    private String baseUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showStatusBar();
        // For a result intent, handleIntent calls onResp on this activity.
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
        iwxapi.handleIntent(getIntent(), this);
    }

    public void showStatusBar() {
        logTd("showStatusBar", "showStatusBar");
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears the fullscreen bit so the status bar shows, while the two layout flags let the
        // window extend beneath it.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        logTd("onResp", "onResp");
        // The transaction string from the original request selects the flow. A response matching
        // none of the three tags is ignored, and the activity stays open.
        String tag = baseResp.transaction;
        if ("weixin_login".equals(tag)) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                    String weixin_login_tag = resp.state;
                    // The state must also be weixin_login; otherwise nothing is broadcast and the
                    // activity is not finished.
                    if ("weixin_login".equals(weixin_login_tag)) {
                        BaseHttpClient client = new BaseHttpClient(new BaseHttpClient.HttpCallBack() {
                            @Override
                            public void callBack(String s) {
                                // The HTTP callback writes weixinInfo just before sendLoginResult
                                // reads it, so the broadcast carries the parsed token data.
                                weixinInfo = new Gson().fromJson(s, AccountWeixinInfo.class);
                                sendLoginResult("action.weixin.login");
                            }
                        });
                        String url = baseUrl + "YOUR_WEIXIN_APP_ID" + "&secret=" + "YOUR_WEIXIN_APP_SECRET" + "&code=" + resp.code + "&grant_type=authorization_code";
                        client.exec(url);
                    }
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                // Denied, cancelled and every other code report failure the same way.
                default:
                    // Gson serializes null as the string null, which receivers then get as the
                    // weixinInfo extra.
                    weixinInfo = null;
                    sendLoginResult("action.weixin.login");
                    break;
            }
        }
        if ("weixin_bind".equals(tag)) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                    String weixin_login_tag = resp.state;
                    // Binding uses the same weixin_login state check as login, so a bind request
                    // must carry that state to produce a broadcast.
                    if ("weixin_login".equals(weixin_login_tag)) {
                        BaseHttpClient client = new BaseHttpClient(new BaseHttpClient.HttpCallBack() {
                            @Override
                            public void callBack(String s) {
                                weixinInfo = new Gson().fromJson(s, AccountWeixinInfo.class);
                                sendLoginResult("action.weixin.bind");
                            }
                        });
                        String url = baseUrl + "YOUR_WEIXIN_APP_ID" + "&secret=" + "YOUR_WEIXIN_APP_SECRET" + "&code=" + resp.code + "&grant_type=authorization_code";
                        client.exec(url);
                    }
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                default:
                    weixinInfo = null;
                    // Sent under the bind action, so login receivers and bind receivers stay
                    // apart.
                    sendLoginResult("action.weixin.bind");
                    break;
            }
        }
        if ("weixin_share".equals(tag)) {
            Intent intent = new Intent();
            intent.setAction("action.weixin.share");
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    // The shared extra is set only on success; after a cancel, a denial or any
                    // other error receivers find it missing.
                    intent.putExtra("shared", true);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                default:
                    break;
            }
            sendBroadcast(intent);
            finish();
        }
    }

    private void sendLoginResult(String action) {
        logTd("sendLoginResult", "sendLoginResult");
        Intent intent = new Intent();
        intent.setAction(action);
        // Limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        Gson gson = new Gson();
        // Serialized to JSON so the whole object fits in one string extra.
        String json = gson.toJson(weixinInfo);
        intent.putExtra("weixinInfo", json);
        sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // Errors from page tracking are swallowed here instead of leaving onStart.
            TCAgent.onPageStart(this, "WXEntryActivity");
        } catch (Exception e) {

        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            TCAgent.onPageEnd(this, "WXEntryActivity");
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
