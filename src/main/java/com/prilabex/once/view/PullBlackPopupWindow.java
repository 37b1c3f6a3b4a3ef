/*
 * Bottom popup with actions against another user: block them, report one of their posts, or
 * cancel. Blocking asks for confirmation in an AlertDialog, then calls DataService.pullBlack while
 * a loading dialog is shown. On success it marks the stored user as blocked in the local database,
 * sends the action.black.about broadcast and finishes the hosting Activity, so context must be an
 * Activity. Reporting dismisses the popup and opens DynamicReportActivity with the post id.
 */
package com.prilabex.once.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.prilabex.once.R;
import com.prilabex.once.activity.DynamicReportActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.UserInfo;

public class PullBlackPopupWindow extends PopupWindow implements View.OnClickListener {

	private Dialog waitDialog;
	private Context context;
	private Resources resources;
	private int userId;

	/**
	 * Post id passed to DynamicReportActivity as the statusesId extra. When it is -99, init hides
	 * the report row and gives it no listener.
	 */
	private int statusesId;

	public PullBlackPopupWindow(Context context, int userId,int statuseId) {
		this.context = context;
		this.userId = userId;
		this.statusesId = statuseId;

		resources = context.getResources();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 引入窗口配置文件
		View view = inflater.inflate(R.layout.popup_pull_black, null);
		// 需要设置一下的话，还可以设置setWindowLayoutMode,setWidth,setHeight这儿我只设置的这两个参数
		this.setContentView(view);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置可以获取集点
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setAnimationStyle(R.style.popwindow_anim_style);
		init(view);
	}

	private void init(View view) {
		Button cancleBtn = (Button) view.findViewById(R.id.cancle_btn);
		cancleBtn.setOnClickListener(this);
		RelativeLayout replyRL = (RelativeLayout) view.findViewById(R.id.pull_black_rl);
		replyRL.setOnClickListener(this);
		RelativeLayout showFavoRL = (RelativeLayout) view.findViewById(R.id.report_rl);
		if (-99 == statusesId) {
			showFavoRL.setVisibility(View.GONE);
		} else {
			showFavoRL.setVisibility(View.VISIBLE);
			showFavoRL.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The popup stays open behind the confirmation dialog and is dismissed only after a
		// successful server reply.
		case R.id.pull_black_rl:
			pullToBlack();
			break;
		case R.id.report_rl:
			this.dismiss();
			report();
			break;
		case R.id.cancle_btn:
			this.dismiss();
			break;
		default:
			break;
		}
	}

	private void pullToBlack() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(resources
				.getString(R.string.once_nearby_pull_to_black_title_text));
		builder.setMessage(resources
				.getString(R.string.once_nearby_pull_to_black_message_text));
		builder.setNegativeButton(
				resources.getText(R.string.once_share_cancle_text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setPositiveButton(
				resources.getString(R.string.once_sure_text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The loading dialog is created lazily once and reused if the user
						// confirms again after a failed attempt.
						if (waitDialog == null) {
							waitDialog = new ViewLoadingDialog(context);
						}
						waitDialog.show();
						DataService dataService = new DataService(context);
						dataService.pullBlack(userId, dataService.new ServiceCallback<DataService.ResponseError>() {
									@Override
									public void onFinished(DataService.ResponseError result) {
										super.onFinished(result);
										waitDialog.dismiss();
										// Error code 0 means success. Any other code leaves the
										// Activity open and shows the server's message in a toast.
										if (result.getErrCode() == 0) {
											UserInfo info = DatabaseUtil.getUser(
													context, userId, null, null);
											// The local row is updated only if this user is
											// already stored, and isBlack is saved as the string
											// "true".
											if (info != null){
												ContentValues value = new ContentValues();
												value.put("isBlack", "true");
												DatabaseUtil.updateInfoOfUser(context,value , userId);
											}
											// 发送拉黑广播并关闭当前页面
											Intent intent = new Intent(
													"action.black.about");
											context.sendBroadcast(intent);
											// The popup is dismissed before the Activity finishes.
											// The cast on the next line requires context to be an
											// Activity.
											PullBlackPopupWindow.this.dismiss();
											((Activity)context).finish();
										} else {
											Toast.makeText(context,
													result.getErrMsg(), Toast.LENGTH_SHORT)
													.show();
										}
									}
								});
					}
				});
		builder.create().show();
	}

	private void report() {
		// Started from the popup's context, and the report screen reads the post id from the
		// statusesId extra.
		Intent intent1 = new Intent(context	, DynamicReportActivity.class);
		intent1.putExtra("statusesId",statusesId);
		context.startActivity(intent1);
	}
}
