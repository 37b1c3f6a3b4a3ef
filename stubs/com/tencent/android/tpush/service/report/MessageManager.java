// Stand-in for the Tencent push (XG) SDK's report manager that ReportTask calls: there is no push
// service to report to, so it reports nothing.
package com.tencent.android.tpush.service.report;

import android.content.Context;
import android.content.Intent;

public class MessageManager {
    public void reportMessage(Context context, Intent message) {
    }

    public void reportMessageAck(Context context, long msgId) {
    }
}
