/*
 * Logs the user in with WeChat or QQ and then with the app's own server. WeChat results arrive as
 * an "action.weixin.login" broadcast carrying JSON. QQ results come back through onActivityResult
 * to this class's IUiListener callbacks. Both paths reach login(), which shows a loading dialog,
 * gets a location, and sends the openid, unionid, token and coordinates to the server. On success
 * it stores the access token, user id and user record, marks registration steps as done when the
 * profile already has the data, and calls doNext.
 */
package com.prilabex.once.activity.entrance;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.common.AccountQQInfo;
import com.prilabex.once.common.AccountWeixinInfo;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.LocationCallback;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.common.OnceBDLocation;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.view.ViewLoadingDialog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tendcloud.tenddata.TCAgent;

/**
 * 登录：微信登录、QQ登录
 */
public class LoginFragment extends BaseEntranceFragment implements
        EntranceActivity.LoginActivityContent, View.OnClickListener, IUiListener {

    private IWXAPI iwxapi;
    private Tencent mTencent;
    private Dialog dialog;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives while this
     * fragment exists. A result without an openid counts as a failure.
     */
    private BroadcastReceiver weixinLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.weixin.login".equals(intent.getAction())) {
                AccountWeixinInfo weixinInfo = new Gson().fromJson(intent.getStringExtra("weixinInfo"),
                        AccountWeixinInfo.class);
                if (weixinInfo != null && weixinInfo.getOpenid() != null) {
                    login(2, weixinInfo.getOpenid(), weixinInfo.getUnionid(), weixinInfo.getAccess_token());
                } else {
                    loginFailed(null);
                }
            }
        }
    };

    @Override
    public boolean shouldDisplay(Context context) {
        // 没有授权信息（未登录或已退出）时显示
        return Util.isEmpty(Util.getAccessToken(context));
    }

    /**
     * Returns 201 for every tag; the argument is ignored.
     */
    @Override
    public int getTag(String tag) {
        return 201;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.weixin.login");
        // Registered on the host activity, so onDestroy must unregister it from the same activity.
        activity.registerReceiver(weixinLoginReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        view.findViewById(R.id.login_weixin_btn).setOnClickListener(this);
        view.findViewById(R.id.login_qq_btn).setOnClickListener(this);

        iwxapi = WXAPIFactory.createWXAPI(activity, "YOUR_WEIXIN_APP_ID", true);
        iwxapi.registerApp("YOUR_WEIXIN_APP_ID");
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_weixin_btn:
                if (!iwxapi.isWXAppInstalled()) {
                    // Only logged and reported to analytics; the user sees no message.
                    Log.e("once", "weixin not install!");
                    logTd("weixinLogin", "weixin not install!");
                } else {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "weixin_login";
                    req.transaction = "weixin_login";
                    iwxapi.sendReq(req);
                }
                break;
            case R.id.login_qq_btn:
                // The result comes back to the host activity. It reaches onActivityResult below
                // and then this class's onComplete, onError or onCancel.
                mTencent.login(activity, "all", this);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11101: QQ login request code，结果由 EntranceActivity 转过来
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        }
    }

    @Override
    public void onComplete(Object o) {
        // QQ supplies no unionid, so an empty string is passed in its place.
        AccountQQInfo qqInfo = new Gson().fromJson(o.toString(), AccountQQInfo.class);
        login(1, qqInfo.getOpenid(), "", qqInfo.getAccess_token());
    }

    @Override
    public void onError(UiError uiError) {
        loginFailed(uiError.errorMessage);
    }

    @Override
    public void onCancel() {
        loginFailed(null);
    }

    /**
     * 定位后登录，成功后保存授权信息与用户信息
     *
     * @param type 1:qq 2:微信
     */
    private void login(final int type, final String openid, final String unionid, final String accessToken) {
        // One dialog is created lazily and reused across attempts.
        if (dialog == null) {
            dialog = new ViewLoadingDialog(activity);
        }
        dialog.show();
        OnceBDLocation bdLocation = new OnceBDLocation(activity.getApplicationContext());
        // The server login waits for a location fix; the coordinates come from this callback.
        bdLocation.startLocation(0, new LocationCallback() {
            @Override
            public void location(BDLocation location) {
                DataService dataService = new DataService(activity);
                dataService.login(type, openid, unionid, location.getLongitude(), location.getLatitude(),
                        accessToken, dataService.new ServiceCallback<LoginInfo>() {
                            @Override
                            public void onFinished(LoginInfo result) {
                                super.onFinished(result);
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // A non-zero error code reports the server's message to analytics
                                // and shows the generic failure toast. The dialog has already been
                                // dismissed.
                                if (result.getErrCode() != 0) {
                                    loginFailed(result.getErrMsg());
                                } else {
                                    UserInfo userInfo = result.getUserInfo();
                                    // The token is saved first. It makes shouldDisplay false, so
                                    // this login step is skipped from now on.
                                    Util.saveAccessToken(activity, result.getAccessToken());
                                    Util.saveUserId(activity, userInfo.getUserId());
                                    DatabaseUtil.saveUser(activity, result);
                                    // 老用户资料已完善时跳过注册的步骤
                                    if (!Util.isEmpty(userInfo.getNickName()) && !Util.isEmpty(userInfo.getHeadImgKey())) {
                                        // These flags must be saved before doNext, because the
                                        // next screen is chosen from them.
                                        Util.registed(activity, "true");
                                    }
                                    if (!Util.isEmpty(userInfo.getBirthday()) && !Util.isEmpty(userInfo.getAddressCode())) {
                                        Util.chatedWithQ(activity, "true");
                                    }
                                    doNext();
                                }
                            }
                        });
            }
        });
    }

    /**
     * The detail goes only to analytics; the user always sees the same text. A cancel logs
     * "failed:null".
     */
    private void loginFailed(String msg) {
        logTd("login", "failed:" + msg);
        Toast.makeText(activity, getResources().getString(R.string.login_failed_text), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(weixinLoginReceiver);
    }

    /**
     * Failures in analytics reporting are swallowed, so they never break the login flow.
     */
    private void logTd(String id, String label) {
        try {
            TCAgent.onEvent(activity.getApplicationContext(), id, label);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }
}
