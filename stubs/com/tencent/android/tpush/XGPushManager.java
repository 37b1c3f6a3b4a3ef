// Stand-in for the Tencent push (XG) SDK's XGPushManager: there is no push service; registering only
// logs. Pushes reach the app as XGPushBaseReceiver's broadcast.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushManager {
    public static void registerPush(Context context) {
        Log.i("XGPushManager", "registerPush " + context.getPackageName());
    }
}
