/*
 * Shows the VIP "more photo" screen. The back control closes it, and the become-VIP control opens
 * ChargeActivity and then closes this screen. onStart and onStop start and stop page tracking in
 * the base activity under the label "MorePhotoActivity", and init logs an "init" event. Any
 * exception from tracking or from the wrapped super lifecycle calls is caught and dropped.
 * onDestroy nulls the view fields and replaces the layout with an empty one.
 */
package com.prilabex.once.activity.me.vip;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;

public class MorePhotoActivity extends OnceBaseActivity implements View.OnClickListener{
    private LinearLayout backLL;
    private TextView beVipTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_vip_more_photo);
        // Must follow setContentView; otherwise findViewById finds no views and the listener calls
        // fail.
        init();
    }

    /**
     * initialization UI
     * 初始化UI
     */
    private void init(){
        logTd("init", "init");
        backLL = (LinearLayout)findViewById(R.id.back_ll);
        backLL.setOnClickListener(this);

        beVipTV = (TextView)findViewById(R.id.be_vip_tv);
        beVipTV.setOnClickListener(this);

    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_ll:
                finish();
                break;
            case R.id.be_vip_tv:
                Intent intent = new Intent(MorePhotoActivity.this, ChargeActivity.class);
                startActivity(intent);
                // Finishing here means the back key in ChargeActivity skips this screen.
                finish();
                break;
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            startTDPage();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        try {
            // If super.onStop throws, stopTDPage is skipped and the error is silently ignored.
            super.onStop();
            stopTDPage();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        backLL=null;
        beVipTV=null;
        setContentView(R.layout.activity_empty);
    }

    private void startTDPage() {
        try {
            super.startTDPage(MorePhotoActivity.this,
                    "MorePhotoActivity");
        } catch (Exception e) {
        }
    }

    private void stopTDPage() {
        try {
            super.stopTDPage(MorePhotoActivity.this,
                    "MorePhotoActivity");
        } catch (Exception e) {
        }
    }

    private void logTd(String eventid, String label) {
        try {
            super.logTd(MorePhotoActivity.this, eventid, label);
        } catch (Exception e) {
            // A null message is skipped rather than logged.
            if (null != e.getMessage()) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }

}
