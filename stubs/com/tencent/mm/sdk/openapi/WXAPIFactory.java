// Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk): makes the IWXAPI. No WeChat app is
// reached: WeChat "is installed", a sign-in is accepted by the user `account`, a share succeeds, a
// payment is cancelled (never paid). The answer comes back as WeChat sends it, by starting
// <package>.wxapi.WXEntryActivity (WXPayEntryActivity for pay) whose handleIntent rebuilds it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.UUID;

public class WXAPIFactory {
    /**
     * The WeChat account that accepts sign-ins. The auth code is "<account>:<random>"; the stub
     * server's /sns/oauth2/access_token derives a stable openid from the part before ':'.
     */
    public static String account = "wx_user";

    private static final String TYPE = "_wxapi_command_type";
    private static final String ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String TRANSACTION = "_wxapi_baseresp_transaction";
    private static final String CODE = "_wxapi_sendauth_resp_code";
    private static final String STATE = "_wxapi_sendauth_resp_state";
    private static final String EXT_DATA = "_wxapi_payresp_extdata";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                String entry = ".wxapi.WXEntryActivity";
                Intent intent = new Intent();
                intent.putExtra(TYPE, req.getType());
                intent.putExtra(TRANSACTION, req.transaction);
                if (req instanceof SendAuth.Req) {
                    intent.putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
                    intent.putExtra(CODE, account + ":" + UUID.randomUUID().toString().replace("-", ""));
                    intent.putExtra(STATE, ((SendAuth.Req) req).state);
                } else if (req instanceof PayReq) {
                    entry = ".wxapi.WXPayEntryActivity";
                    intent.putExtra(ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                    intent.putExtra(EXT_DATA, ((PayReq) req).extData);
                } else {
                    intent.putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
                }
                String pkg = context.getPackageName();
                intent.setClassName(pkg, pkg + entry);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(TYPE)) {
                    return false;
                }
                BaseResp resp;
                // Only answers are rebuilt, so onReq is never called; the WeChat SDK also passes
                // requests coming from WeChat to onReq.
                switch (intent.getIntExtra(TYPE, 0)) {
                    case SendAuth.TYPE:
                        SendAuth.Resp auth = new SendAuth.Resp();
                        auth.code = intent.getStringExtra(CODE);
                        auth.state = intent.getStringExtra(STATE);
                        resp = auth;
                        break;
                    case 5:
                        PayResp pay = new PayResp();
                        pay.extData = intent.getStringExtra(EXT_DATA);
                        resp = pay;
                        break;
                    default:
                        resp = new SendMessageToWX.Resp();
                        break;
                }
                resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                resp.transaction = intent.getStringExtra(TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
