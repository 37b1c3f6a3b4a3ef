// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the content of a Weibo share.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public ImageObject imageObject;
}
