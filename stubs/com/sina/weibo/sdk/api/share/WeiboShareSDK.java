// Stand-in for the Weibo SDK (com.sina.weibo.sdk): makes the IWeiboShareAPI. No Weibo app is reached:
// Weibo "is installed" and every share succeeds. As Weibo does, the answer comes back as a new intent
// to the sharing activity (single top, so onNewIntent), which handleWeiboResponse turns into a
// BaseResponse with errCode 0.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {
    private static final String ERR_CODE = "_weibo_resp_errcode";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                Intent intent = new Intent(activity, activity.getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(ERR_CODE, 0);
                activity.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra(ERR_CODE)) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra(ERR_CODE, 2);
                handler.onResponse(response);
                return true;
            }
        };
    }
}
