// Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk): a WeChat Pay request (answered unpaid).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    /** Handed back unchanged in PayResp.extData. */
    public String extData;

    @Override
    public int getType() {
        return 5;
    }
}
