/*
 * Sorts incoming push text messages into three outcomes by reading their JSON custom content. A
 * message with no explosion_url asks any open chat page to refresh. When the app is in the
 * foreground, the URL is handed on by in-app broadcast. Otherwise a system notification is posted
 * that opens ExplosionWebActivity with that URL. The foreground test reads
 * OnceApplication.isAppOpen.
 */
package com.prilabex.once;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.prilabex.once.activity.ExplosionWebActivity;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONObject;

/**
 * 推送消息接收：爆料页面（自定义内容带 explosion_url）在应用打开时交给 OnceBaseActivity 的接收器，
 * 否则发通知；其他推送是新消息，刷新打开的聊天页面。
 */
public class PushReceiver extends XGPushBaseReceiver {

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        String url = null;
        // Empty or malformed custom content throws and is caught below, leaving url null.
        // optString with a null fallback also leaves url null when the key is missing.
        try {
            url = new JSONObject(message.getCustomContent()).optString("explosion_url", null);
        } catch (Exception e) {
            // 无自定义内容
        }
        if (url == null) {
            context.sendBroadcast(new Intent("action.chat.page.refresh"));
        } else if (((OnceApplication) context.getApplicationContext()).isAppOpen) {
            context.sendBroadcast(new Intent("action.explosion").putExtra("explosion_url", url));
        } else {
            // The new-task flag lets the page start as its own task when it is opened from the
            // notification, outside any activity.
            Intent open = new Intent(context, ExplosionWebActivity.class).putExtra("explosion_url", url)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The fixed notification id 1 makes each new notification replace the last one.
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the
            // newest URL extra.
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(message.getTitle())
                    .setContentText(message.getContent())
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
        }
    }
}
