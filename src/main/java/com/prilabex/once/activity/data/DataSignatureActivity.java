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
 * 签名编辑<br>
 * 传入并返回 "signature"
 */
public class DataSignatureActivity extends OnceBaseActivity implements View.OnClickListener {

    private EditText signatureET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_signature);
        LinearLayout backLL = (LinearLayout) findViewById(R.id.back_ll);
        backLL.setOnClickListener(this);
        TextView saveTV = (TextView) findViewById(R.id.save_tv);
        saveTV.setOnClickListener(this);
        signatureET = (EditText) findViewById(R.id.signature_et);
        String signature = getIntent().getStringExtra("signature");
        if (signature != null) {
            signatureET.setText(signature);
            signatureET.setSelection(signature.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ll:
                finish();
                break;
            case R.id.save_tv:
                String signature = signatureET.getText().toString().trim();
                if ("".equals(signature)) {
                    Toast.makeText(this, getResources().getString(R.string.data_signature_empty_text), Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent();
                intent.putExtra("signature", signature);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTDPage(this, "DataSignatureActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTDPage(this, "DataSignatureActivity");
    }
}
