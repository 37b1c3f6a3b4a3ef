/*
 * Builds, but does not show, a dialog whose content is the coin_ll view from the dialog_coin
 * layout, sized to wrap its content; the caller must call show().
 */
package com.prilabex.once.common;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.prilabex.once.R;

/**
 * 提示对话框
 */
public class LoadingDialog {

	/**
	 * 获得金币奖励的提示框（资料完善后服务端赠送金币）
	 */
	public static Dialog createCoinDialog(Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_coin, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.coin_ll);
		Dialog coinDialog = new Dialog(context, R.style.loadingDialog);
		// Cancelable, so the back key dismisses it.
		coinDialog.setCancelable(true);
		coinDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return coinDialog;
	}
}
