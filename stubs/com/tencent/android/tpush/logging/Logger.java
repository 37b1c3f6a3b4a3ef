// Stand-in for the Tencent push (XG) SDK's logger (com.tencent.android.tpush.logging): writes to logcat.
package com.tencent.android.tpush.logging;

import android.util.Log;

public class Logger {
    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
