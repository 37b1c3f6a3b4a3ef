// Stand-in for the Tencent push (XG) SDK's receiver base. A push reaches the app as the broadcast the
// push service would send: action ACTION_PUSH_MESSAGE with the extras "title", "content" and
// "custom_content" (Strings), which this turns into onTextMessage.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_CONTENT), intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
        }
    }

    /**
     * Only onTextMessage exists here; the XG SDK's receiver also has abstract callbacks for
     * registration, tags and notifications.
     */
    public abstract void onTextMessage(Context context, XGPushTextMessage message);
}
