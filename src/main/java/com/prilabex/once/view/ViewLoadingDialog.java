/*
 * A dialog, styled by R.style.loadingDialog, whose only content is a ProgressBar built in code,
 * shown while something loads.
 */
package com.prilabex.once.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.prilabex.once.R;

/**
 * 加载中对话框
 */
public class ViewLoadingDialog extends Dialog {

    public ViewLoadingDialog(Context context) {
        super(context, R.style.loadingDialog);
        setContentView(new ProgressBar(context));
    }
}
