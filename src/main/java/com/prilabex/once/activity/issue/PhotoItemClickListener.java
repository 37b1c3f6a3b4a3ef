/*
 * Callback that receives the tapped grid view and its adapter position.
 */
package com.prilabex.once.activity.issue;

import android.view.View;

public interface PhotoItemClickListener {
    void onClick(View view, int positon);
}
