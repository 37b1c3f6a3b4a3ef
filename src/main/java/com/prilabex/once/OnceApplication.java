/*
 * Sets up process-wide services once when the app process starts. It sets the HTTP base address,
 * configures the two image loaders, starts analytics with a channel name and registers for push.
 * It then records the current network type and keeps it current for the rest of the process. The
 * public isAppOpen flag is state shared across the app: activities write it and the push receiver
 * reads it.
 */
package com.prilabex.once;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.prilabex.once.common.BaseHttpClient;
import com.prilabex.once.common.Util;
import com.tencent.android.tpush.XGPushManager;
import com.tendcloud.tenddata.TCAgent;

public class OnceApplication extends Application {

    /** 应用是否在前台：OnceBaseActivity 在 onResume/onPause 中设置，推送接收器读取 */
    public boolean isAppOpen;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, before any later step or screen can make a request through
        // BaseHttpClient.
        BaseHttpClient.serverUrl = getString(R.string.server_url);
        // Fresco 不加载本地库：Java 堆内存块
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build(), null, false);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The channel comes from the manifest meta-data key TD_CHANNEL_ID, with "once" passed in
        // as the fallback value.
        TCAgent.init(this, getString(R.string.td_app_id), Util.getMetaDataValue(this, "TD_CHANNEL_ID", "once"));
        XGPushManager.registerPush(this);
        // Stores the network type once at startup, because the receiver below only fires on later
        // connectivity changes.
        Util.saveNetWorkState(this, Util.checkNetworkType(this));
        // Registered on the application itself, so it lasts as long as the process; it is never
        // unregistered.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Util.saveNetWorkState(context, Util.checkNetworkType(context));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
