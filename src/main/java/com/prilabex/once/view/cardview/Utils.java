/*
 * Static helpers: an absolute float ratio from three ints, and a long parse that falls back to 0.
 */
package com.prilabex.once.view.cardview;

public class Utils {
    public static float functionNormalize(int x_input, int x_range, int y_range){
        int x_start = x_input - x_range;
        // An x_start of 0 gives Infinity or NaN here rather than an exception.
        float y_output = Math.abs((float)(y_range - x_start) / (float) x_start);
        return y_output;
    }

    public static long str2long(String s) {
        long rs = 0;
        try {
            rs = Long.parseLong(s);
        } catch (Exception e) {

        }
        return rs;
    }

}
