/*
 * Runs a two-step, chat-style form that asks for the user's birthday and then a home address, and
 * sends both to the server. onCreateView reads the stored head-image key and sex from the local
 * user table. init then builds the views, seeds the chat with a greeting and starts a location
 * lookup whose reverse-geocoded result prefills the AddressView. The send button has two states,
 * keyed on birthdaySend: the first tap posts the birthday and, a second later, swaps the date
 * picker for the address picker; later taps post the address and call submitData. On a successful
 * update the local user row is rewritten, the chat-done flag is set and doNext continues the flow.
 */
package com.prilabex.once.activity.entrance;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.prilabex.once.R;
import com.prilabex.once.common.BaseHttpClient;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.LocationCallback;
import com.prilabex.once.common.OnceBDLocation;
import com.prilabex.once.common.UpdateInfoResult;
import com.prilabex.once.common.Util;
import com.prilabex.once.common.chat.ChatMessage;
import com.prilabex.once.common.chat.ChatQAdapter;
import com.prilabex.once.view.AddressView;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 生日与地址设置
 */

public class BirthdayAssistantFragment extends BaseEntranceFragment
        implements EntranceActivity.LoginActivityContent, DatePicker.OnDateChangedListener,
        View.OnClickListener {
    private TextView sendTV;

    private ListView dialogueLV;

    /**
     * Adapter over chatMessageList; messages are appended through addMessage and need
     * notifyDataSetChanged before the list redraws.
     */
    private ChatQAdapter chatAdapter;
    private List<ChatMessage> chatMessageList;
    /**
     * Derived from sex in init (0 means true). It picks the send button colour and is passed into
     * every ChatMessage built here.
     */
    private boolean female = true;
    private String iconUrlKey;
    private int sex;

    private TextView constellationTV;

    private DatePicker birthdayDP;

    /**
     * Calendar-style month, 1 to 12; it is the DatePicker's zero-based month plus one.
     */
    private int birthdayYear;
    private int birthdayMonth;
    private int birthdayDay;

    private ImageView reLocationIV;

    private TextView addressTV;

    private String constellation;

    /**
     * True until the first send tap. After that tap every press goes to the address-and-submit
     * branch of onClick.
     */
    private boolean birthdaySend = true;

    /**
     * Filled by the reverse-geocode callback and kept across relocations, so a failed lookup
     * leaves the previous values in place.
     */
    private String locationProvince;
    private String locationCity;
    private String locationArea;

    private Geocoder geocoder;

    private AddressView addressView;

    private LinearLayout addressLL;

    /**
     * Built in submitData and read in its async callback, so it must hold the same values the
     * server request was made with.
     */
    private ContentValues values;

    private String birthdayStr;

    private Resources resources;

    /**
     * The fragment is offered only while Util.haveChatedWithQ is false; the success path of
     * submitData calls Util.chatedWithQ, which pairs with this check.
     */
    public boolean shouldDisplay(Context context) {
        return !Util.haveChatedWithQ(context);
    }

    /**
     * Returns 203 whatever the argument; EntranceActivity compares against 203 to choose the
     * no-action-bar theme.
     */
    @Override
    public int getTag(String tag) {
        return 203;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // resources must be set before init, because getConstellation and the initial greeting
        // both read strings from it.
        resources = activity.getResources();
        View view = inflater.inflate(R.layout.fragment_birthday, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.titlebar);
        toolbar.setTitle("");
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        // Only the first row is used (the loop breaks at once). If maps is null, sex stays 0 and
        // iconUrlKey stays null, so the form falls back to the female styling.
        List<Map<String, String>> maps = DatabaseUtil.getInfoOfUser(activity, Util.getUserId(activity), null, null);
        if (maps != null) {
            for (Map<String, String> tempMap : maps) {
                iconUrlKey = tempMap.get("headImgKey");
                sex = Util.str2int(tempMap.get("sex"));
                break;
            }
        }
        init(view);
        return view;
    }

    private void init(View view) {
        logTd("init", "init");
        // Must run before the send button colour and the greeting message are built, since both
        // read female.
        female = sex == 0;
        constellationTV = (TextView) view.findViewById(R.id.constellation_tv);
        birthdayDP = (DatePicker) view.findViewById(R.id.birthday_dp);
        Calendar c = Calendar.getInstance();
        birthdayYear = c.get(Calendar.YEAR);
        // Defaults to today. For example, if today is the 5th of March, the fields become year, 3
        // and 5, and the picker is given month 2.
        birthdayMonth = c.get(Calendar.MONTH) + 1;
        birthdayDay = c.get(Calendar.DAY_OF_MONTH);
        // DatePicker months are zero-based, hence the minus one; passing this as the listener
        // routes every change through onDateChanged.
        birthdayDP.init(birthdayYear, birthdayMonth - 1, birthdayDay, this);
        // Fills the constellation label for the default date. It needs constellationTV, found just
        // above, because getConstellation writes into it.
        getConstellation(birthdayMonth, birthdayDay);
        constellationTV = (TextView) view.findViewById(R.id.constellation_tv);
        addressLL = (LinearLayout) view.findViewById(R.id.address_ll);
        addressTV = (TextView) view.findViewById(R.id.address_tv);
        addressView = (AddressView) view.findViewById(R.id.addressview);
        reLocationIV = (ImageView) view.findViewById(R.id.re_location_iv);
        reLocationIV.setOnClickListener(this);
        sendTV = (TextView) view.findViewById(R.id.birthday_send_tv);
        sendTV.setBackgroundColor(female ? resources.getColor(R.color.color_page_red)
                : resources.getColor(R.color.color_info_send_blue));
        sendTV.setOnClickListener(this);
        dialogueLV = (ListView) view.findViewById(R.id.birthday_lv);
        dialogueLV.setCacheColorHint(0);
        chatMessageList = getInitialDialogue();
        chatAdapter = new ChatQAdapter(activity, chatMessageList, iconUrlKey);
        dialogueLV.setAdapter(chatAdapter);
        geocoder = new Geocoder(activity.getApplicationContext());
        // Starts the first location lookup; the reload icon in onClick repeats it.
        locationMyPlace();
    }

    /**
     * 获取位置，并逆地址编码为文字
     */
    private void locationMyPlace() {
        OnceBDLocation bdLocation = new OnceBDLocation(activity.getApplicationContext());
        // The callback only forwards the fix to getPlace, which does the network reverse
        // geocoding.
        bdLocation.startLocation(0, new LocationCallback() {
            @Override
            public void location(BDLocation location) {
                getPlace(location);
            }
        });
    }

    /**
     * 地址编码
     *
     * @param location 地址
     */
    private void getPlace(BDLocation location) {
        // Reverse-geocoding request built from the fix's latitude and longitude and asking for a
        // JSON response.
        final String url = "http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&callback=&location="
                + location.getLatitude() + "," + location.getLongitude() + "&output=json&pois=1";
        BaseHttpClient client = new BaseHttpClient(new BaseHttpClient.HttpCallBack() {
            @Override
            public void callBack(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A status of 0 means success. Any other status, or a parse error caught
                    // below, shows the failure text and leaves the location fields unchanged.
                    if (jsonObject.getInt("status") == 0) {
                        JSONObject object = jsonObject.getJSONObject("result");
                        String addressstr = object.getString("formatted_address");
                        JSONObject addremap = object.getJSONObject("addressComponent");
                        locationProvince = addremap.getString("province");
                        locationCity = addremap.getString("city");
                        locationArea = addremap.getString("district");
                        addressTV.setText(addressstr);
                    } else {
                        addressTV.setText(resources.getString(R.string.info_location_failed_text));
                    }
                } catch (Exception e) {
                    addressTV.setText(resources.getString(R.string.info_location_failed_text));
                }
                // The AddressView is prefilled only when all three parts are non-empty, which
                // covers municipalities or areas that return an empty district.
                if (locationProvince != null && !"".equals(locationProvince)
                        && locationCity != null && !"".equals(locationCity)
                        && locationArea != null && !"".equals(locationArea)) {
                    addressView.setAddress(locationProvince, locationCity, locationArea);
                }
                // The picker is shown even when geocoding failed, so the user can always choose an
                // address by hand.
                addressView.show();
            }
        });
        client.exec(url);
    }

    /**
     * Starts the chat with one greeting. If building it throws, the list is returned empty rather
     * than null.
     */
    private List<ChatMessage> getInitialDialogue() {
        logTd("getInitialDialogue", "getInitialDialogue");
        List<ChatMessage> chatMessages = new ArrayList<>();
        try {
            String text = resources.getString(R.string.info_q_greet_text);
            // The first argument is true for messages built from info_q strings and false for
            // those built from info_user strings.
            ChatMessage message = new ChatMessage(true, female, 401, text.getBytes("UTF-8"), "",
                    "", UUID.randomUUID().toString());
            chatMessages.add(message);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("getInitialDialogue", e.getMessage());
                logTd("getInitialDialogue", "exception:" + e.getMessage());
            }
        }
        return chatMessages;
    }

    /**
     * Keeps the birthday fields in the same 1-based form as init and refreshes the constellation
     * label on every change.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        birthdayYear = year;
        birthdayMonth = monthOfYear + 1;
        birthdayDay = dayOfMonth;
        getConstellation(birthdayMonth, birthdayDay);
    }

    /**
     * 根据时间判断星座
     *
     * @param birthDayMonth 月
     * @param birthDayDay   日
     */
    private void getConstellation(int birthDayMonth, int birthDayDay) {
        // Each month splits at a fixed cutoff day into two signs. For example, month 1 and day 20
        // falls below 21 and gives Capricorn, while day 21 gives Aquarius. A month outside 1 to 12
        // leaves both constellation and the label unchanged.
        switch (birthDayMonth) {
            case 1:
                if (birthDayDay >= 21) {
                    constellation = resources.getString(R.string.info_constellation_aquarius);
                } else {
                    constellation = resources.getString(R.string.info_constellation_capricorn);
                }
                constellationTV.setText(constellation);
                break;
            case 2:
                if (birthDayDay >= 20) {
                    constellation = resources.getString(R.string.info_constellation_pisces);
                } else {
                    constellation = resources.getString(R.string.info_constellation_aquarius);
                }
                constellationTV.setText(constellation);
                break;
            case 3:
                if (birthDayDay >= 21) {
                    constellation = resources.getString(R.string.info_constellation_aries);
                } else {
                    constellation = resources.getString(R.string.info_constellation_pisces);
                }
                constellationTV.setText(constellation);
                break;
            case 4:
                if (birthDayDay >= 21) {
                    constellation = resources.getString(R.string.info_constellation_taurus);
                } else {
                    constellation = resources.getString(R.string.info_constellation_aries);
                }
                constellationTV.setText(constellation);
                break;
            case 5:
                if (birthDayDay >= 22) {
                    constellation = resources.getString(R.string.info_constellation_gemini);
                } else {
                    constellation = resources.getString(R.string.info_constellation_taurus);
                }
                constellationTV.setText(constellation);
                break;
            case 6:
                if (birthDayDay >= 22) {
                    constellation = resources.getString(R.string.info_constellation_cancer);
                } else {
                    constellation = resources.getString(R.string.info_constellation_gemini);
                }
                constellationTV.setText(constellation);
                break;
            case 7:
                if (birthDayDay >= 23) {
                    constellation = resources.getString(R.string.info_constellation_leo);
                } else {
                    constellation = resources.getString(R.string.info_constellation_cancer);
                }
                constellationTV.setText(constellation);
                break;
            case 8:
                if (birthDayDay >= 24) {
                    constellation = resources.getString(R.string.info_constellation_virgo);
                } else {
                    constellation = resources.getString(R.string.info_constellation_leo);
                }
                constellationTV.setText(constellation);
                break;
            case 9:
                if (birthDayDay >= 24) {
                    constellation = resources.getString(R.string.info_constellation_libra);
                } else {
                    constellation = resources.getString(R.string.info_constellation_virgo);
                }
                constellationTV.setText(constellation);
                break;
            case 10:
                if (birthDayDay >= 24) {
                    constellation = resources.getString(R.string.info_constellation_scorpio);
                } else {
                    constellation = resources.getString(R.string.info_constellation_libra);
                }
                constellationTV.setText(constellation);
                break;
            case 11:
                if (birthDayDay >= 23) {
                    constellation = resources.getString(R.string.info_constellation_sagittarius);
                } else {
                    constellation = resources.getString(R.string.info_constellation_scorpio);
                }
                constellationTV.setText(constellation);
                break;
            case 12:
                // December days from 22 on map back to Capricorn, the same sign as January days
                // before the 21st.
                if (birthDayDay >= 22) {
                    constellation = resources.getString(R.string.info_constellation_capricorn);
                } else {
                    constellation = resources.getString(R.string.info_constellation_sagittarius);
                }
                constellationTV.setText(constellation);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the reload icon and the two-phase send button. The button is disabled on every tap
     * so that a double tap cannot send twice while work is pending.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.re_location_iv:
                reLocationIV.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.refresh));
                locationMyPlace();
                break;
            case R.id.birthday_send_tv:
                // First phase: birthdaySend is cleared before sending, so the next enabled tap
                // takes the address branch.
                if (birthdaySend) {
                    birthdaySend = false;
                    sendTV.setEnabled(false);
                    sendBirthday();
                } else {
                    // Second phase: the address message is added before the upload. If the server
                    // rejects the upload, the button is re-enabled and a retry appends another
                    // address message.
                    sendTV.setEnabled(false);
                    sendAddress();
                    submitData();
                }
                break;
        }
    }

    /**
     * 提交信息到服务器
     */
    private void submitData() {
        // Needs birthdayStr from sendBirthday and a chosen address in addressView; any exception
        // is caught and logged, and no request is sent.
        try {
            Log.e("submitData", "submitData");
            // Looks up the dash-joined code of the chosen address. If the lookup gives null, split
            // throws and the catch below handles it.
            String addresscode = addressView.addressStringCode.get(addressView.getAddressStr());
            String[] codes = addresscode.split("-");
            // Only the last dash-separated segment goes to the server; for example, "a-b-c" sends
            // "c". The full code is stored locally as addressCode.
            String code = codes[codes.length - 1];
            JSONObject json = new JSONObject();
            json.put("address", code);
            json.put("birthday", birthdayStr);
            values = new ContentValues();
            values.put("birthday", birthdayStr);
            values.put("addressCode", addresscode);
            // The stored display string has its dashes replaced by spaces, whereas sendAddress
            // drops them entirely for the chat text.
            values.put("addressString", addressView.getAddressStr().replace("-", " "));
            DataService dataService = new DataService(activity);
            dataService.updateMutilInfo(json.toString(), dataService.new
                    ServiceCallback<UpdateInfoResult>() {
                @Override
                public void onFinished(UpdateInfoResult result) {
                    super.onFinished(result);
                    // A non-zero error code shows a toast and re-enables the button so the user
                    // can resubmit. A zero code persists values locally and marks the chat done
                    // before doNext.
                    if (result.getErrCode() != 0) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.once_error_happen)
                                , Toast.LENGTH_SHORT).show();
                        logTd("submitData", "exception:" + result.getErrMsg());
                        sendTV.setEnabled(true);
                    } else {
                        DatabaseUtil.updateInfoOfUser(activity, values, Util.getUserId(activity));
                        Util.chatedWithQ(activity, "true");
                        doNext();
                    }
                }
            });
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("submitData", e.getMessage());
                logTd("submitData", "exception:" + e.getMessage());
            }
        }
    }

    /**
     * 发送地址
     */
    private void sendAddress() {
        try {
            logTd("sendAddress", "sendAddress");
            String text = resources.getString(R.string.info_user_greet_address_text);
            String addressres = addressView.getAddressStr();
            // String.replace swaps every "A" in the template, so the address text must not depend
            // on other capital A letters in that string.
            String address = addressres.replace("-", "");
            text = text.replace("A", address);
            ChatMessage message = new ChatMessage(false, female, 401, text.getBytes("UTF-8"), "",
                    "", UUID.randomUUID().toString());
            chatAdapter.addMessage(message);
            chatAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("sendAddress", e.getMessage());
                logTd("sendAddress", "exception:" + e.getMessage());
            }
        }
    }

    /**
     * 发送生日
     */
    private void sendBirthday() {
        logTd("sendBirthday", "sendBirthday");
        // The template's Y, M and D placeholders are replaced in that order. String.replace
        // replaces every occurrence, and the inserted digits contain no letters for later
        // replacements to hit.
        String text = resources.getString(R.string.info_user_greet_birthday_text);
        text = text.replace("Y", birthdayYear + "");
        text = text.replace("M", birthdayMonth + "");
        text = text.replace("D", birthdayDay + "");
        // Month and day are not zero-padded; for example, the 7th of March 1995 becomes
        // "1995-3-7", the form submitData sends and stores.
        birthdayStr = birthdayYear + "-" + birthdayMonth + "-" + birthdayDay;
        try {
            ChatMessage message = new ChatMessage(false, female, 401, text.getBytes("UTF-8"), "",
                    "", UUID.randomUUID().toString());
            chatAdapter.addMessage(message);
            chatAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("sendBirthday1", e.getMessage());
                logTd("sendBirthday", "exception:" + e.getMessage());
            }
        }
        // After a one-second delay on the main thread, the date views are hidden, the address
        // views are shown, the button is re-enabled and the follow-up reply is added.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    constellationTV.setVisibility(View.GONE);
                    birthdayDP.setVisibility(View.GONE);
                    addressLL.setVisibility(View.VISIBLE);
                    addressView.setVisibility(View.VISIBLE);
                    sendTV.setEnabled(true);
                    String text2 = resources.getString(R.string.info_q_reply_text);
                    ChatMessage message2 = new ChatMessage(true, female, 401, text2.getBytes("UTF-8"), "",
                            "", UUID.randomUUID().toString());
                    chatAdapter.addMessage(message2);
                    chatAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        Log.e("sendBirthday2", e.getMessage());
                        logTd("sendBirthday", "exception2:" + e.getMessage());
                    }
                }
            }
        }, 1000);
    }

    /**
     * Reports an analytics event through TCAgent. Failures are only logged at debug level, so
     * tracking never interrupts the form.
     */
    private void logTd(String id, String label) {
        try {
            TCAgent.onEvent(getActivity().getApplicationContext(), id, label);
        } catch (Exception e1) {
            if (e1.getMessage() != null) {
                Log.d("tdLog", e1.getMessage());
            }
        }
    }
}
