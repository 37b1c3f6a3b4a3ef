/*
 * Binds a phone number to the account through two server calls. Tapping the code button checks the
 * number and asks DataService to send a code. If the reply's error code is 0, a background thread
 * counts waitTime down once a second and posts to the main-thread handler, which updates the
 * button and re-enables it at the end. Tapping confirm checks the number and code, waits for a
 * location fix, then sends the number, code and coordinates. On success it returns the number to
 * the caller as an activity result.
 */
package com.prilabex.once.activity.me;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.prilabex.once.R;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.LocationCallback;
import com.prilabex.once.common.OnceBDLocation;
import com.prilabex.once.common.ViewClickAnimation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * @ClassName: <span style="color:#9900ff;">PhoneBindActivity</span> * 
 * @Description: 绑定手机 * 
 */
public class PhoneBindActivity extends OnceBaseActivity implements View.OnClickListener {

	/**
	 * Cached in init and read by the handler and the callbacks, so init must run before any click
	 * or message.
	 */
	private Resources resources;

	// 返回行布局
	private LinearLayout backLL;
	// 电话号码的输入框
	private EditText phoneNumET;
	// 验证码输入框
	private EditText securityCodeET;
	// 验证码控件
	private TextView securityCodeTV;
	// 确定控件
	private TextView sureTV;
	//手机号正则
	private String telRegex = "^1[3-9]\\d{9}";
	// 验证码等待时间
	private int waitTime = 60;

	// 倒计时handler
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone);

		init();
	}

	//views初始化
	private void init() {
		logTd("init", "init");

		resources = getResources();

		backLL = (LinearLayout) findViewById(R.id.back_ll);
		backLL.setOnClickListener(this);

		phoneNumET = (EditText) findViewById(R.id.phone_num_et);
		securityCodeET = (EditText) findViewById(R.id.security_code_et);
		securityCodeTV = (TextView) findViewById(R.id.security_code_tv);
		sureTV = (TextView) findViewById(R.id.sure_tv);
		securityCodeTV.setOnClickListener(this);
		sureTV.setOnClickListener(this);

		// Created on the main thread, so messages from the countdown thread are handled where the
		// button may be changed. Message 0 shows the remaining seconds; message 1 resets waitTime
		// to 60 and re-enables the button.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						// Example: after the first second waitTime is 59 and the text ends in
						// "(59)".
						securityCodeTV.setText(resources.getString(R.string.login_security_code_sended_string) + "(" + waitTime + ")");
						break;
					case 1:
						waitTime = 60;
						securityCodeTV.setClickable(true);
						securityCodeTV.setText(resources.getString(R.string.login_security_code_send_again_string));
						break;
				}
			}
		};
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			//返回
			case R.id.back_ll:
				finish();
				break;
			//获取验证码
			case R.id.security_code_tv:
				ViewClickAnimation.playClickAnimation(securityCodeTV);
				securityCodeGet();
				break;
			//绑定
			case R.id.sure_tv:
				ViewClickAnimation.playClickAnimation(sureTV);
				bind();
				break;
		}
	}

	//绑定
	private void bind() {
		logTd("bind", "bind");

		// matches() must cover the whole input: 11 digits, the first 1 and the second 3–9.
		// "13812345678" passes; "12812345678" or a 10-digit number fails.
		Pattern p = Pattern.compile(telRegex);
		Matcher m = p.matcher(phoneNumET.getText().toString());	
		if(!m.matches()){
			Toast.makeText(this,resources.getString(R.string.login_with_effective_phone_string), Toast.LENGTH_SHORT).show();
		} else if ("".equals(securityCodeET.getText().toString())) {
			// Only an empty code is rejected; the code's format is not checked here.
			Toast.makeText(this,resources.getString(R.string.login_security_code_fill_string), Toast.LENGTH_SHORT).show();
		} else {
			hideSoftKeyBoard(sureTV);

			// The bind request waits for a location fix, whose longitude and latitude are sent
			// with the number and code.
			OnceBDLocation bdLocation=new OnceBDLocation(getApplicationContext());
			bdLocation.startLocation(0, new LocationCallback() {
				@Override
				public void location(BDLocation location) {
					// Both fields are read when the fix arrives, so edits made in the meantime are
					// what get sent.
					DataService dataService = new DataService(PhoneBindActivity.this);
					dataService.phoneBind(phoneNumET.getText().toString(), securityCodeET.getText().toString(),
							location.getLongitude(), location.getLatitude(),
							dataService.new ServiceCallback<DataService.ResponseError>() {
								@Override
								public void onFinished(DataService.ResponseError obj) {
									super.onFinished(obj);
									// A non-zero error code shows the server's message and keeps
									// the screen open for a retry. Zero returns the number under
									// "phone" with RESULT_OK and closes the screen.
									if (obj.getErrCode() != 0) {
										Toast.makeText(PhoneBindActivity.this,obj.getErrMsg(),Toast.LENGTH_SHORT).show();
									} else {
										Intent intent = new Intent();
										intent.putExtra("phone",phoneNumET.getText().toString());
										PhoneBindActivity.this.setResult(Activity.RESULT_OK,intent);
										PhoneBindActivity.this.finish();
									}
								}
					});
				}
			});
		}
	}

	//获取验证码
	private void securityCodeGet() {
		logTd("securityCodeGet", "securityCodeGet");

		Pattern p = Pattern.compile(telRegex);
		Matcher m = p.matcher(phoneNumET.getText().toString());
		if(!m.matches()){
			Toast.makeText(this,resources.getString(R.string.login_with_effective_phone_string), Toast.LENGTH_SHORT).show();
		}else {
			hideSoftKeyBoard(securityCodeTV);
			
			// The thread is built now but started only after the server accepts. Each step sleeps
			// one second, decrements waitTime and posts 0; at zero it posts 1. An interruption is
			// printed and the loop goes on.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					while(waitTime>0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						waitTime--;
						handler.sendEmptyMessage(0);
					}
					handler.sendEmptyMessage(1);
				}
			});

			DataService dataService = new DataService(this);
			dataService.getSecurityCode(phoneNumET.getText().toString(),
					dataService.new ServiceCallback<DataService.ResponseError>() {
						@Override
						public void onFinished(DataService.ResponseError obj) {
							super.onFinished(obj);
							// On an error the countdown never starts, and the button is restored
							// at once, as message 1 would do.
							if (obj.getErrCode() != 0) {
								Toast.makeText(PhoneBindActivity.this,resources.getString(R.string.once_error_happen),Toast.LENGTH_SHORT).show();
								waitTime = 60;
								securityCodeTV.setClickable(true);
								securityCodeTV.setText(resources.getString(R.string.login_security_code_send_again_string));
							}else {
								thread.start();
							}
						}
					});

			// Makes the button unclickable, so further taps are ignored until message 1 or the
			// error branch restores it.
			securityCodeTV.setClickable(false);
		}
	}

	/*
	 *  隐藏软件盘
	 */
	private void hideSoftKeyBoard(View view){
		logTd("hideSoftKeyBoard", "hideSoftKeyBoard");
		// 隐藏掉输入法软键盘
		InputMethodManager mInputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		// Uses the given view's window token with flags 0 to hide the keyboard.
		mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}


	/**
	 * 开启页面统计
	 */
	protected void onStart() {
		// Exceptions are swallowed; one in super.onStart also skips page tracking.
		try {
			super.onStart();
			startTDPage();
		} catch (Exception ex) {
		}
	}

	/**
	 * 停止页面统计
	 */
	protected void onStop() {
		// Exceptions are swallowed; one in super.onStop also skips ending page tracking.
		try {
			super.onStop();
			stopTDPage();
		} catch (Exception ex) {
		}
	}

	/**
	 * Uses the same page name as stopTDPage, so the start and end of the page view pair up.
	 */
	private void startTDPage() {
		try {
			super.startTDPage(this, "PhoneBindActivity");
		} catch (Exception ex) {
		}
	}

	private void stopTDPage() {
		try {
			super.stopTDPage(this, "PhoneBindActivity");
		} catch (Exception ex) {
		}
	}

	/**
	 * Forwards to the base logTd and writes any non-null exception message to logcat under
	 * "tdLog".
	 */
	private void logTd(String event, String eventText) {
		try {
			super.logTd(this, event, eventText);
		} catch (Exception ex) {
			if (ex.getMessage() != null)
				Log.d("tdLog", ex.getMessage());
		}
	}
}
