package com.prilabex.once.activity.data;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.view.AddressView;

/**
 * 出没地编辑<br>
 * 省、市、区选择，返回 "place"（显示的地址）与 "code"（区的地区码，即地址码的最后一段）
 */
public class DataAppearActivity extends OnceBaseActivity implements View.OnClickListener {

    private AddressView addressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_appear);
        LinearLayout backLL = (LinearLayout) findViewById(R.id.back_ll);
        backLL.setOnClickListener(this);
        TextView saveTV = (TextView) findViewById(R.id.save_tv);
        saveTV.setOnClickListener(this);
        addressView = (AddressView) findViewById(R.id.addressview);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ll:
                finish();
                break;
            case R.id.save_tv:
                String address = addressView.getAddressStr();
                String addressCode = addressView.addressStringCode.get(address);
                if (addressCode == null) {
                    Toast.makeText(this, getResources().getString(R.string.data_address_empty_text), Toast.LENGTH_SHORT).show();
                    break;
                }
                String[] codes = addressCode.split("-");
                Intent intent = new Intent();
                intent.putExtra("place", address.replace("-", " "));
                intent.putExtra("code", codes[codes.length - 1]);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTDPage(this, "DataAppearActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTDPage(this, "DataAppearActivity");
    }
}
