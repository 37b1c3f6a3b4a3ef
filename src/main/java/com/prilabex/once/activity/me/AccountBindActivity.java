/*
 * Shows whether the current user has linked QQ, Weixin and a phone number, and starts the linking
 * of each one. onCreate reads the flags from the user's local database row, and init sets icons
 * and labels from them. Tapping a linked row first asks for confirmation through reBind. QQ login
 * answers through this class's IUiListener methods into qqBind, and Weixin account data arrives as
 * a broadcast into weixinBind. Both get a location fix, call DataService.thirdBind and, on
 * success, update the flag, label and local row. The phone number comes back from
 * PhoneBindActivity in onActivityResult.
 */
package com.prilabex.once.activity.me;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.common.AccountQQInfo;
import com.prilabex.once.common.AccountWeixinInfo;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.LocationCallback;
import com.prilabex.once.common.OnceBDLocation;
import com.prilabex.once.common.Util;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.List;
import java.util.Map;

/**
 * Implements IUiListener so that QQ login results come back to onComplete, onError and onCancel
 * below.
 */
public class AccountBindActivity extends OnceBaseActivity implements View.OnClickListener,
        IUiListener {

    private LinearLayout backLL;
    /**
     * QQ and Weixin are linked when their flag is non-zero. The phone counts as linked when
     * isPhoneBind is a non-empty string. binded holds the label text shown for a linked account.
     */
    private int isQQBind = 0, isWeixinBind = 0;
    private String isPhoneBind, binded;
    private Tencent mTeccent;
    private IWXAPI iwxapi;
    private TextView qqBindTV, weixinBindTV, phoneBindTV;
    private Resources resources;
    private RelativeLayout weixinBindRL;
    /**
     * Expects the Weixin account as JSON under "weixinInfo", parses it with Gson and passes it to
     * weixinBind. Other actions are ignored.
     */
    private BroadcastReceiver weixinBindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.weixin.bind".equals(intent.getAction())){
                String wxData = intent.getStringExtra("weixinInfo");
                AccountWeixinInfo weixinInfo = new Gson().fromJson(wxData, AccountWeixinInfo.class);
                weixinBind(weixinInfo);

            }
        }
    };
    private OnceBDLocation bdLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);

        // Only the first row is read, because the loop breaks after one pass. With a null or empty
        // result the flags stay at 0 and null, so every row shows as unlinked.
        List<Map<String, String>> datas = DatabaseUtil.getInfoOfUser(this,
                Util.getUserId(this), null, null);
        if(datas != null){
            for(Map<String, String> result : datas){
                isPhoneBind = result.get("phone");
                isQQBind = Util.str2int(result.get("bindQQ"));
                isWeixinBind = Util.str2int(result.get("bindWX"));
                break;
            }
        }
        // Runs after the flags are read, because init picks icons and labels from them.
        init();
    }

    private void init() {
        logTd("init", "init");
        resources = getResources();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.weixin.bind");
        // Registered here and unregistered in onDestroy.
        registerAppReceiver(weixinBindReceiver, filter);
        binded = resources.getString(R.string.once_data_me_account_binded_text);
        backLL = findViewById(R.id.back_ll);
        backLL.setOnClickListener(this);

        RelativeLayout qqBindRL = findViewById(R.id.qq_bind_rl);
        ImageView qqBindIV = findViewById(R.id.qq_iv);
        qqBindTV = findViewById(R.id.qq_bind_tv);
        qqBindRL.setOnClickListener(this);

        weixinBindRL = findViewById(R.id.weixin_bind_rl);
        ImageView weixinBindIV = findViewById(R.id.weixin_iv);
        weixinBindTV = findViewById(R.id.weixin_bind_tv);
        weixinBindRL.setOnClickListener(this);

        RelativeLayout phoneBindRL = findViewById(R.id.phone_bind_rl);
        ImageView phoneBindIV = findViewById(R.id.phone_iv);
        phoneBindTV = findViewById(R.id.phone_bind_tv);
        phoneBindRL.setOnClickListener(this);

        // Only linked accounts get new icons and labels. Unlinked rows keep what the layout
        // defines.
        if(isQQBind != 0){
            qqBindIV.setImageResource(R.drawable.qq_bind_3);
            qqBindTV.setText(binded);
        }

        if(isWeixinBind != 0){
            weixinBindIV.setImageResource(R.drawable.weixi_bind_3);
            weixinBindTV.setText(binded);
        }

        if(isPhoneBind != null && !"".equals(isPhoneBind)){
            phoneBindIV.setImageResource(R.drawable.phone_bind_3);
            phoneBindTV.setText(binded);
        }

        // Location client used to get coordinates before every QQ or Weixin link request.
        bdLocation = new OnceBDLocation(getApplicationContext());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_ll:
                finish();
                break;
            case R.id.qq_bind_rl:
                // A linked account goes through a confirmation dialog, with index 1 for QQ, 2 for
                // Weixin and 3 for phone. An unlinked one starts binding at once.
                if (isQQBind != 0){
                    reBind(1);
                }else {
                    bindQQ();
                }
                break;
            case R.id.weixin_bind_rl:
                if(isWeixinBind != 0){
                    reBind(2);
                }else{
                    bindWeixin();
                }
                break;
            case R.id.phone_bind_rl:
                if(isPhoneBind != null && !"".equals(isPhoneBind)){
                    reBind(3);
                }else {
                    bindPhone();
                }
                break;
            default:
                break;
        }

    }

    /**
     * rebind account ***********************************
     */
    private void reBind(int index){
        // The index selects the dialog message and the confirm action. Any other index gets a
        // dialog with only the title and the cancel button.
        logTd("reBind", "reBind");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.once_data_me_prompt_text));
        switch (index){
            case 1:
                builder.setMessage(R.string.once_data_me_prompt_qq_text);
                builder.setPositiveButton(resources.getString(R.string.once_sure_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bindQQ();
                    }
                });
                break;
            case 2:
                builder.setMessage(R.string.once_data_me_prompt_weixin_text);
                builder.setPositiveButton(resources.getString(R.string.once_sure_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bindWeixin();
                    }
                });
                break;
            case 3:
                builder.setMessage(R.string.once_data_me_prompt_phone_text);
                builder.setPositiveButton(resources.getString(R.string.once_sure_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bindPhone();
                    }
                });
                break;
            default:
                break;
        }

        // The cancel listener does nothing more, because the dialog dismisses itself.
        builder.setNegativeButton(resources.getString(R.string.once_share_cancle_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * qq bind ******************************************
     */
    private void bindQQ(){
        logTd("bindQQ", "bindQQ");
        // A new Tencent instance is created on every attempt. It must exist before
        // qqAccessTokenGet because login runs on mTeccent.
        regToQQ();
        qqAccessTokenGet();
    }

    /**
     * weixin bind **************************************
     */
    private void bindWeixin(){
        logTd("bindWeixin", "bindWeixin");
        // Registration must come first because weixinAccessTokenGet uses iwxapi.
        regToWx();
        weixinAccessTokenGet();
    }

    /**
     * phone bind ***************************************
     */
    private void bindPhone(){
        logTd("bindPhone", "bindPhone");
        Intent intent = new Intent(this, PhoneBindActivity.class);
        // Request code 1 is matched in onActivityResult, which reads the "phone" extra.
        startActivityForResult(intent, 1);
    }


    /**
     * qq login *******************************************
     */
    private void regToQQ() {
        logTd("regToQQ", "regToQQ");
        mTeccent = Tencent.createInstance("YOUR_QQ_APP_ID",
                getApplicationContext());
    }

    private void qqAccessTokenGet() {
        logTd("qqAccessTokenGet", "qqAccessTokenGet");
        // Requests scope "all" with this activity as the listener. The result comes back through
        // onActivityResult, which forwards it to the SDK.
        mTeccent.login(this, "all", this);
    }

    /**
     * weixin login ***************************************
     */
    private void regToWx() {
        logTd("regToWx", "regToWx");
        // The same app id is used to create the API object and to register it.
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
        iwxapi.registerApp("YOUR_WEIXIN_APP_ID");
    }

    private void weixinAccessTokenGet() {
        logTd("weixinAccessTokenGet", "weixinAccessTokenGet");
        // Without the Weixin app installed, the failure is only logged and no request is sent.
        if(!iwxapi.isWXAppInstalled()) {
            Log.e("once", "weixin not install!");
            logTd("weixinAccessTokenGet", "weixin not install!");
        }else{
            // The auth request asks for the snsapi_userinfo scope and carries fixed state and
            // transaction strings. This class accepts the resulting account only through the
            // "action.weixin.bind" receiver.
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state="weixin_login";
            req.transaction = "weixin_bind";
            iwxapi.sendReq(req);
        }
    }

    /**
     * A null account is only logged. Otherwise, a location fix is requested first, and thirdBind
     * is called with type 2, openid, unionid, the fix's longitude and latitude, and the access
     * token.
     */
    public void weixinBind(final AccountWeixinInfo weixinInfo){
        logTd("weixinBind", "weixinBind");
        if(weixinInfo != null){
            bdLocation.startLocation(0, new LocationCallback() {
                @Override
                public void location(BDLocation location) {
                    DataService dataService = new DataService(AccountBindActivity.this);
                    dataService.thirdBind(2, weixinInfo.getOpenid(), weixinInfo.getUnionid(),
                            location.getLongitude(), location.getLatitude(), weixinInfo.getAccess_token(),
                            dataService.new ServiceCallback<DataService.ResponseError>(){
                                @Override
                                public void onFinished(DataService.ResponseError responseError) {
                                    super.onFinished(responseError);
                                    // A non-zero error code shows the server's message and changes
                                    // nothing. Zero marks Weixin as linked on screen and stores
                                    // bindWX = 1 in the user's local row.
                                    if(responseError.getErrCode() != 0){
                                        Toast.makeText(AccountBindActivity.this, responseError.getErrMsg(), Toast.LENGTH_SHORT).show();
                                    }else {
                                        isWeixinBind = 1;
                                        weixinBindTV.setText(binded);
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("bindWX", isWeixinBind);
                                        DatabaseUtil.updateInfoOfUser(AccountBindActivity.this,
                                                contentValues, Util.getUserId(AccountBindActivity.this));
                                    }
                                }
                            });
                }
            });
        }else{
            Log.e("once", "weixin login failed!");
            logTd("weixinBind", "weixin login failed!");
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. Request 1 is the phone link, and everything else is
        // passed to the QQ SDK.
        if(resultCode == RESULT_OK){
            if(requestCode == 1){
                if(data != null){
                    // Takes the number PhoneBindActivity sent back and stores it in the local user
                    // row.
                    isPhoneBind = data.getStringExtra("phone");
                    phoneBindTV.setText(binded);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("phone", isPhoneBind);
                    DatabaseUtil.updateInfoOfUser(AccountBindActivity.this,
                            contentValues, Util.getUserId(AccountBindActivity.this));
                }
            }else {
                // 11101: QQ login request code
                if (requestCode == 11101) {
                    // Dispatches the QQ login result to this class's onComplete, onError or
                    // onCancel.
                    Tencent.onActivityResultData(requestCode, resultCode, data, this);
                }
                mTeccent.onActivityResult(requestCode, resultCode, data);

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the receiver registration in init.
        unregisterReceiver(weixinBindReceiver);
    }

    @Override
    public void onComplete(Object o) {
        logTd("onComplete", "onComplete");
        // The QQ response object is turned into JSON with toString and parsed by Gson into
        // AccountQQInfo.
        AccountQQInfo qqInfo = new Gson().fromJson(o.toString(), AccountQQInfo.class);
        qqBind(qqInfo);
    }

    @Override
    public void onError(UiError uiError) {
        logTd("onError", "onError");
        // Errors and cancellations both go to qqBind with null, which only logs.
        qqBind(null);
    }

    @Override
    public void onCancel() {
        logTd("onCancel", "onCancel");
        qqBind(null);
    }


    /**
     * Same flow as weixinBind, but with type 1 and an empty string where Weixin passes its
     * unionid. On success it stores bindQQ = 1.
     */
    private void qqBind(final AccountQQInfo qqInfo){
        logTd("qqBind", "qqBind");
        if(qqInfo != null){
            bdLocation.startLocation(0, new LocationCallback() {
                @Override
                public void location(BDLocation location) {
                    DataService dataService = new DataService(AccountBindActivity.this);
                    dataService.thirdBind(1, qqInfo.getOpenid(), "", location.getLongitude(),
                            location.getLatitude(), qqInfo.getAccess_token(),
                            dataService.new ServiceCallback<DataService.ResponseError>(){
                                @Override
                                public void onFinished(DataService.ResponseError responseError) {
                                    super.onFinished(responseError);
                                    // A non-zero error code shows the server's message and leaves
                                    // the QQ flag unchanged.
                                    if(responseError.getErrCode() != 0){
                                        Toast.makeText(AccountBindActivity.this, responseError.getErrMsg(), Toast.LENGTH_SHORT).show();
                                    }else {
                                        isQQBind = 1;
                                        qqBindTV.setText(binded);
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("bindQQ", isQQBind);
                                        DatabaseUtil.updateInfoOfUser(AccountBindActivity.this,
                                                contentValues, Util.getUserId(AccountBindActivity.this));
                                    }
                                }
                            });
                }
            });
        }else{
            Log.e("once", "qq login failed!");
            logTd("qqBind", "qq login failed!");
        }
    }


    /**
     * Page tracking starts here and stops in onStop. Any exception, including one from
     * super.onStart, is swallowed.
     */
    @Override
    protected void onStart() {
        try {
            super.onStart();
            startTDPage();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            stopTDPage();
        } catch (Exception e) {
        }
    }

    private void startTDPage() {
        try {
            super.startTDPage(this, "AccountBindActivity");
        } catch (Exception e) {
        }
    }

    private void stopTDPage() {
        try {
            super.stopTDPage(this, "AccountBindActivity");
        } catch (Exception e) {
        }
    }


    /**
     * Forwards the event to the base class logger with this activity as context. A failure is
     * logged under "tdLog" only when it carries a message.
     */
    private void logTd(String eventid, String label){
        try {
            super.logTd(this, eventid, label);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }
}
