/*
 * Edits the "appear" field by choosing a province, city and district in an AddressView. On save it
 * looks up the chosen address in the view's address-to-code map. The result holds a
 * space-separated display string and the final segment of the dash-separated code. Layout, back
 * handling and result delivery come from DataFieldActivity.
 */
package com.prilabex.once.activity.data;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.prilabex.once.R;
import com.prilabex.once.view.AddressView;

/**
 * 出没地编辑<br>
 * 省、市、区选择，返回 "place"（显示的地址）与 "code"（区的地区码，即地址码的最后一段）
 */
public class DataAppearActivity extends DataFieldActivity {

    private AddressView addressView;

    @Override
    protected int layout() {
        return R.layout.activity_data_appear;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addressView = (AddressView) findViewById(R.id.addressview);
    }

    @Override
    protected void save() {
        String address = addressView.getAddressStr();
        String addressCode = addressView.addressStringCode.get(address);
        // No mapping means no complete address was chosen. The user gets a toast and stays on the
        // page.
        if (addressCode == null) {
            Toast.makeText(this, getResources().getString(R.string.data_address_empty_text), Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: address "a-b-c" mapped to "1-12-123" returns place "a b c" and code "123".
        String[] codes = addressCode.split("-");
        Intent intent = new Intent();
        intent.putExtra("place", address.replace("-", " "));
        intent.putExtra("code", codes[codes.length - 1]);
        saved(intent);
    }
}
