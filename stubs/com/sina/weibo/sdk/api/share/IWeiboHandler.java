// Stand-in for the Weibo SDK (com.sina.weibo.sdk): receives what handleWeiboResponse rebuilds.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse response);
    }
}
