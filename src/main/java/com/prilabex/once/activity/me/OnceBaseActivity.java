/*
 * Base activity for the app's screens. onCreate registers a receiver for the exit and explosion
 * broadcasts, and onDestroy unregisters it. registerAppReceiver limits delivery to senders holding
 * the app permission, and subclasses use it for their own receivers. onResume and onPause keep the
 * application's isAppOpen flag current and force portrait orientation. The statistics helpers
 * forward page and event tracking to TCAgent and swallow its exceptions.
 */
package com.prilabex.once.activity.me;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.prilabex.once.OnceApplication;
import com.prilabex.once.activity.ExplosionWebActivity;
import com.tendcloud.tenddata.TCAgent;

public class OnceBaseActivity extends AppCompatActivity {
    public BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "action.explosion" opens ExplosionWebActivity and passes the "explosion_url" extra
            // through. The only other registered action, "action.exit", finishes the screen. The
            // cast holds because this receiver is registered by the Activity itself.
            if("action.explosion".equals(intent.getAction())){
                Intent explosionIntent = new Intent(context, ExplosionWebActivity.class);
                explosionIntent.putExtra("explosion_url",intent.getStringExtra("explosion_url"));
                context.startActivity(explosionIntent);
            }else {
                ((Activity)context).finish();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.exit");
        intentFilter.addAction("action.explosion");
        registerAppReceiver(broadcastReceiver, intentFilter);
    }

    //只接收持有本应用签名权限者（即本应用自己）发出的广播，其他应用发不进来
    public void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // With a null scheduler, onReceive runs on the main thread. Every receiver registered here
        // must be unregistered by the caller.
        registerReceiver(receiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // Orientation is changed only when it differs from portrait. isAppOpen is then set
            // true, and it stays true until onPause clears it.
            if(getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            ((OnceApplication)getApplication()).isAppOpen=true;
        } catch (Exception ex) {
            if (ex.getMessage() != null){
                logTd(this,"onResume err:",ex.getMessage());
            }

        }

    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            ((OnceApplication)getApplication()).isAppOpen=false;
        } catch (Exception ex) {
            if (ex.getMessage() != null){
                logTd(this,"onPause err:",ex.getMessage());
            }
        }

    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

            // super.onDestroy runs before the unregister. An exception from either is sent as a
            // statistics event instead of being thrown.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
            if (ex.getMessage() != null){
                logTd(this,"onDestroy err:",ex.getMessage());
            }
        }

    }

    //页面统计开始
    public void startTDPage(Context ctx, String pagename) {
        try {
            TCAgent.onPageStart(ctx, pagename);
        } catch (Exception ex) {
        }
    }

    //页面统计结束
    public void stopTDPage(Context ctx, String pagename) {
        try {
            TCAgent.onPageEnd(ctx, pagename);
        } catch (Exception ex) {
        }
    }

    //事件统计
    public void logTd(Context ctx, String eventid, String label) {
        try {
            TCAgent.onEvent(ctx, eventid, label);
        } catch (Exception ex) {
        }
    }
}
