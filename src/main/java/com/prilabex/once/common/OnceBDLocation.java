/*
 * Wraps a Baidu LocationClient for a single location request: each startLocation call sets up a
 * high-accuracy, GPS-enabled client, and the client is torn down as soon as the first result
 * arrives.
 */
package com.prilabex.once.common;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度定位：每次调用定位一次，结果（百度经纬度 bd09ll）在主线程交给回调
 */
public class OnceBDLocation {

	private Context context;

	public OnceBDLocation(Context context) {
		this.context = context;
	}

	/**
	 * @param scanSpan 定位间隔（毫秒），0 为只定位一次
	 * @param callback 定位回调
	 */
	public void startLocation(int scanSpan, final LocationCallback callback) {
		// A fresh client is made on every call, so overlapping calls run independent requests.
		final LocationClient client = new LocationClient(context);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setScanSpan(scanSpan);
		option.setOpenGps(true);
		client.setLocOption(option);
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Unregisters and stops on the first result, so the callback runs once per call
				// even when scanSpan asks for periodic updates.
				client.unRegisterLocationListener(this);
				client.stop();
				callback.location(location);
			}
		});
		client.start();
	}
}
