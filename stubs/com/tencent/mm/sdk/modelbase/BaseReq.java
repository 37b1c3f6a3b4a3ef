// Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk): base of a request sent to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    /** 1 auth, 2 share, 5 pay. */
    public abstract int getType();
}
