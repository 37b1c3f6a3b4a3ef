/*
 * Shared base for single-field profile editors. A subclass supplies its layout and a save routine.
 * onCreate inflates the layout and wires the back and save buttons. Save either returns a result
 * through saved() or keeps the user on the page. Each editor page is also reported to analytics
 * between onStart and onStop under its own class name.
 */
package com.prilabex.once.activity.data;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;

/**
 * 资料单项编辑页（昵称、签名、出没地、生日）的共同部分：返回；“保存”交给 save()，结果以 RESULT_OK 交回
 */
public abstract class DataFieldActivity extends OnceBaseActivity implements View.OnClickListener {

    /** 本页布局，含 back_ll 与 save_tv */
    protected abstract int layout();

    /** 保存：用 saved() 交回结果，或提示后留在本页 */
    protected abstract void save();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must contain back_ll and save_tv, or the lookups below return null
        // and setting their listeners fails.
        setContentView(layout());
        LinearLayout backLL = (LinearLayout) findViewById(R.id.back_ll);
        backLL.setOnClickListener(this);
        TextView saveTV = (TextView) findViewById(R.id.save_tv);
        saveTV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ll:
                // Closing without setResult leaves the caller with the default cancelled result
                // and no data.
                finish();
                break;
            case R.id.save_tv:
                save();
                break;
        }
    }

    // 交回结果并关闭本页
    protected void saved(Intent intent) {
        // The result must be set before finish, or the caller would not receive RESULT_OK and the
        // extras.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Uses the runtime subclass name, so each editor is tracked as its own page.
        startTDPage(this, getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTDPage(this, getClass().getSimpleName());
    }
}
