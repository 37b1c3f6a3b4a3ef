// Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk): WeChat Pay's answer.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public String extData;

    @Override
    public int getType() {
        return 5;
    }
}
