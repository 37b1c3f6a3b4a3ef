package com.prilabex.once.activity.data;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;

/**
 * 昵称编辑<br>
 * 传入并返回 "nickname"
 */
public class DataNickNameActivity extends OnceBaseActivity implements View.OnClickListener {

    private EditText nickNameET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_nickname);
        LinearLayout backLL = (LinearLayout) findViewById(R.id.back_ll);
        backLL.setOnClickListener(this);
        TextView saveTV = (TextView) findViewById(R.id.save_tv);
        saveTV.setOnClickListener(this);
        nickNameET = (EditText) findViewById(R.id.nickname_et);
        String nickName = getIntent().getStringExtra("nickname");
        if (nickName != null) {
            nickNameET.setText(nickName);
            nickNameET.setSelection(nickName.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ll:
                finish();
                break;
            case R.id.save_tv:
                String nickName = nickNameET.getText().toString().trim();
                if ("".equals(nickName)) {
                    Toast.makeText(this, getResources().getString(R.string.data_nickname_empty_text), Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent();
                intent.putExtra("nickname", nickName);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTDPage(this, "DataNickNameActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTDPage(this, "DataNickNameActivity");
    }
}
