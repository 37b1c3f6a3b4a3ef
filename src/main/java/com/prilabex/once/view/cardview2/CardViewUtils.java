/*
 * Converts a length in dp to whole pixels with the screen density from the context's resources.
 */
package com.prilabex.once.view.cardview2;

import android.content.Context;

/**
 * 卡片视图的工具方法
 */
public class CardViewUtils {

    /**
     * dp 转为整数像素，四舍五入
     */
    public static int convertDpToPixelInt(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest for positive values: at density 2.75, 10
        // dp gives 27.5 + 0.5 = 28 px and 3 dp gives 8.25 + 0.5 = 8.75, so 8 px.
        return (int) (dp * density + 0.5f);
    }
}
