/*
 * Receives the BDLocation result that OnceBDLocation delivers once for each startLocation call.
 */
package com.prilabex.once.common;

import com.baidu.location.BDLocation;

/**
 * 定位回调
 */
public interface LocationCallback {
    void location(BDLocation location);
}
