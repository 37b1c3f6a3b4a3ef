/*
 * Shows one of two fixed web pages in a WebView, chosen by the integer "page" extra of the
 * launching intent. The value 1 loads the agreement page with its title, and 2 loads the rules
 * page with its title. Any other value, including the default -1 when the extra is missing, leaves
 * both the title and the WebView untouched. The back row finishes the screen, and the lifecycle
 * callbacks track the page under the name "WebActivity".
 */
package com.prilabex.once.activity.me;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilabex.once.R;

/**
 * 用户协议和规范
 */
public class WebActivity extends OnceBaseActivity implements View.OnClickListener {
    private Resources resources;

    private LinearLayout backLL;
    private TextView titleTV;
    private WebView webView;

    /**
     * -1 means no page was requested. onCreate overwrites it before init reads it.
     */
    private int page = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before init, because init branches on it to set the title and the URL.
        page = getIntent().getIntExtra("page", -1);
        setContentView(R.layout.activity_web);

        init();
    }

    private void init() {
        logTd("init","init");
        resources = getResources();
        backLL = (LinearLayout) findViewById(R.id.back_ll);
        backLL.setOnClickListener(this);
        titleTV = (TextView) findViewById(R.id.title_tv);
        webView = (WebView) findViewById(R.id.webview);

        // Example: page 2 skips this branch and takes the next one. Page 3 matches neither branch,
        // so the screen shows an empty WebView.
        if (page == 1) {
            titleTV.setText(resources.getString(R.string.once_data_me_protocol_text));
            webView.loadUrl("http://app.example/user.agreement.html");
        } else if (page == 2) {
            titleTV.setText(resources.getString(R.string.once_data_me_specification_text));
            webView.loadUrl("http://app.example/user.rule.html");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ll:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            startTDPage();
        }catch (Exception e){}
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            stopTDPage();
        }catch (Exception e){}
    }

    /**
     * Wraps the base-class tracking call. The onStart and onStop overrides call it after the super
     * call, and any exception is caught and discarded.
     */
    private void startTDPage(){
        try {
            super.startTDPage(this,"WebActivity");
        }catch (Exception e){}
    }

    private void stopTDPage(){
        try {
            super.stopTDPage(this,"WebActivity");
        }catch (Exception e){}
    }

    private void logTd(String eventid,String label){
        try {
            super.logTd(this, eventid, label);
        } catch (Exception e) {
            if (e.getMessage()!=null){
                Log.d("tdLog",e.getMessage());
            }
        }
    }
}
