/*
 * Turns a raw text resource into a province, city and district picker made of three side-by-side
 * dropdowns. readAddress fills addressMap in file order and fills addressStringCode with joined
 * names mapped to joined codes. The constructor must read the data before it picks the first
 * province, because selectProvince and show look everything up in these maps. The province, city
 * and district fields hold the shared current choice: selectProvince and selectCity cascade it
 * down to the first child, show refills all three spinners from it, and onItemSelected updates it
 * from user picks.
 */
package com.prilabex.once.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.prilabex.once.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 省、市、区选择<br>
 * 地区数据在 res/raw/address_data.txt：每行 "编码 名称"，省码以 0000 结尾、市码以 00 结尾，
 * 市跟在所属省之后，区跟在所属市之后。
 */
public class AddressView extends LinearLayout implements AdapterView.OnItemSelectedListener {

    /** "省-市-区" -> "省码-市码-区码" */
    public Map<String, String> addressStringCode = new HashMap<String, String>();

    /** 省 -> 市 -> 区 */
    private Map<String, Map<String, List<String>>> addressMap = new LinkedHashMap<String, Map<String, List<String>>>();

    /**
     * All three spinners use this view as their listener, and onItemSelected tells them apart by
     * identity.
     */
    private Spinner provinceSP;
    private Spinner citySP;
    private Spinner districtSP;

    private String province;
    private String city;
    private String district;

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        readAddress();
        provinceSP = addSpinner();
        citySP = addSpinner();
        districtSP = addSpinner();
        // Because addressMap is a LinkedHashMap, this is the first province in the data. The data
        // needs at least one province with a city and a district, or next() and get(0) throw.
        String first = addressMap.keySet().iterator().next();
        selectProvince(first);
        show();
    }

    private Spinner addSpinner() {
        Spinner spinner = new Spinner(getContext(), Spinner.MODE_DROPDOWN);
        spinner.setOnItemSelectedListener(this);
        // A width of 0 with weight 1 splits the row into three equal columns.
        addView(spinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return spinner;
    }

    private void readAddress() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    getResources().openRawResource(R.raw.address_data), "UTF-8"));
            String line;
            String provinceName = null, provinceCode = null, cityName = null, cityCode = null;
            while ((line = reader.readLine()) != null) {
                // The line is split into at most two parts, so a name containing spaces stays
                // whole; a blank or one-token line is skipped.
                String[] item = line.trim().split("\\s+", 2);
                if (item.length < 2) {
                    continue;
                }
                String code = item[0];
                String name = item[1];
                // The "0000" test must come before the "00" test, because every code ending in
                // 0000 also ends in 00.
                if (code.endsWith("0000")) {
                    provinceName = name;
                    provinceCode = code;
                    addressMap.put(name, new LinkedHashMap<String, List<String>>());
                } else if (code.endsWith("00")) {
                    cityName = name;
                    cityCode = code;
                    // Cities attach to the most recently read province and districts to the most
                    // recent city, so the file's ordering rule is what builds the tree.
                    addressMap.get(provinceName).put(name, new ArrayList<String>());
                } else {
                    addressMap.get(provinceName).get(cityName).add(name);
                    // For example, districts under province A and city B give the key "A-B-C" and
                    // the value "provinceCode-cityCode-districtCode".
                    addressStringCode.put(provinceName + "-" + cityName + "-" + name,
                            provinceCode + "-" + cityCode + "-" + code);
                }
            }
            reader.close();
        } catch (Exception e) {
            Log.e("AddressView", "address data: " + e);
        }
    }

    /**
     * 设置地址（如定位所得），不在地区数据中的地址不设置
     */
    public void setAddress(String province, String city, String district) {
        // Only a triple that exists in the data is accepted, so show can always find its city and
        // district lists. The spinners change only when show is called afterwards.
        if (addressStringCode.containsKey(province + "-" + city + "-" + district)) {
            this.province = province;
            this.city = city;
            this.district = district;
        }
    }

    /**
     * 按当前地址显示选择框
     */
    public void show() {
        fill(provinceSP, new ArrayList<String>(addressMap.keySet()), province);
        // The city list comes from the current province's map and the district list from the
        // current city, so the three fields must agree with each other.
        fill(citySP, new ArrayList<String>(addressMap.get(province).keySet()), city);
        fill(districtSP, addressMap.get(province).get(city), district);
    }

    /**
     * @return "省-市-区"
     */
    public String getAddressStr() {
        return province + "-" + city + "-" + district;
    }

    private void fill(Spinner spinner, List<String> items, String selected) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Items are selected by name, and each list comes from the same map as the current name.
        spinner.setSelection(items.indexOf(selected));
    }

    private void selectProvince(String name) {
        province = name;
        // Choosing a province resets the city to its first city, and through selectCity the
        // district to that city's first district.
        selectCity(addressMap.get(province).keySet().iterator().next());
    }

    private void selectCity(String name) {
        city = name;
        district = addressMap.get(province).get(city).get(0);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String name = (String) parent.getItemAtPosition(position);
        // Re-reporting the name that is already current does nothing, so the setSelection calls
        // inside show don't start another refill.
        if (parent == provinceSP && !name.equals(province)) {
            selectProvince(name);
            show();
        } else if (parent == citySP && !name.equals(city)) {
            selectCity(name);
            show();
        } else if (parent == districtSP) {
            // Nothing depends on the district, so no spinner needs refilling.
            district = name;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
