/*
 * Runs GET requests on a shared cached thread pool and hands the body to the callback on the main
 * thread, with null standing for any failure.
 */
package com.prilabex.once.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 简单 HTTP GET：在后台线程请求，结果在主线程交回（失败时交回 null）。<br>
 * The scheme and host of each address are replaced by the server_url setting; path and query stay.
 */
public class BaseHttpClient {

	public interface HttpCallBack {
		void callBack(String result);
	}

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	/** the server setting: R.string.server_url, set by OnceApplication at start */
	public static String serverUrl;

	private final HttpCallBack callBack;

	public BaseHttpClient(HttpCallBack callBack) {
		this.callBack = callBack;
	}

	static String rewrite(String url) {
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return serverUrl == null ? url : serverUrl + (path < 0 ? "/" : url.substring(path));
	}

	public void exec(final String url) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(rewrite(url)).openConnection();
					// Timeouts are 10 s to connect and 30 s to read. A timeout, a bad address or
					// an HTTP error status throws and ends with a null result.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(30000);
					body = DataService.read(conn.getInputStream());
				} catch (Exception e) {
					Log.e("once", "GET " + url + ": " + e);
				}
				final String result = body;
				// The callback always runs once per exec, on the main thread, so callers must
				// treat null as failure.
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						callBack.callBack(result);
					}
				});
			}
		});
	}
}
