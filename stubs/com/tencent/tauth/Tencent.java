// Stand-in for the QQ open SDK (com.tencent.tauth.Tencent). No QQ app is reached: a sign-in is
// accepted by the QQ user `account`, a Qzone share succeeds; both answer the listener directly on
// the main thread, so onActivityResultData has nothing pending.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Tencent {
    /** The QQ account that accepts sign-ins; its openid is derived from it, so it stays the same. */
    public static String account = "qq_user";

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("ret", 0);
            json.put("openid", openId(account));
            json.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            json.put("expires_in", 7776000);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(listener, json);
        return 0;
    }

    /**
     * params is ignored, so nothing of the share is read or checked; the QQ SDK sends it to Qzone.
     */
    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(listener, json);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static void answer(final IUiListener listener, final JSONObject json) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(json);
            }
        });
    }

    private static String openId(String account) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(("qq:" + account).getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
