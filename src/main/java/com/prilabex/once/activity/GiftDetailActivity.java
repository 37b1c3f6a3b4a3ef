/*
 * Shows one gift's details: a name in the title, the count and message from the intent, and the
 * icon, unit and name fetched from the server by gift id. transferInfo must run before init,
 * because init writes the nickname, count and message it collected into the views. A received gift
 * takes its name from user info JSON in the intent, otherwise the current user's own profile in
 * the local database is used.
 */
package com.prilabex.once.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.Gift;
import com.prilabex.once.common.SingleGift;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.view.LineTextview;

import java.util.List;
import java.util.Map;

/**
 * 礼物详情
 */
public class GiftDetailActivity extends OnceBaseActivity implements View.OnClickListener {

    /**
     * Chooses where the nickname comes from: the intent for true, the local database for false.
     */
    private boolean isGiftReceived;             // 礼物是否为接受到的
    private String headKey;                     // 头像
    private String nickName;                    // 昵称
    private String giftId;                      // 礼物Id
    private String giftNum;                     // 礼物数量
    private String content;                     // 赠送语

    private LinearLayout backDataLL;

    private Resources resources = null;

    private SimpleDraweeView giftSdv;          // 礼物图标
    private LineTextview contentTV;            // 赠送语内容
    private TextView giftUnitTV;               // 礼物单位
    private TextView giftTypeTV;               // 礼物名称
    private int img_w = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        transferInfo();

        setContentView(R.layout.activity_gift_detail);
        init();
    }

    /**
     * 传递过来的信息
     */
    private void transferInfo() {
        Intent intent = this.getIntent();
        isGiftReceived = intent.getBooleanExtra("received", false);
        if (isGiftReceived) {
            // The "info" extra is decoded from JSON into a UserInfo.
            UserInfo userInfo = new Gson().fromJson(intent.getStringExtra("info"), UserInfo.class);
            headKey = userInfo.getHeadImgKey();
            nickName = userInfo.getNickName();
        } else {
            // Looks up the logged-in user's own record by their stored user id.
            List<Map<String, String>> mapList = DatabaseUtil.getInfoOfUser(GiftDetailActivity.this,
                    Util.getUserId(this), null, null);
            if (mapList != null) {
                // Only the first row is used; a null or empty result leaves headKey and nickName
                // null, and the null nickname is then joined into the title text as "null".
                for (Map<String, String> map : mapList) {
                    headKey = map.get("headImgKey");
                    nickName = map.get("nickName");
                    break;
                }
            }
        }

        // All three arrive as strings and are shown or sent as-is.
        giftId = intent.getStringExtra("giftId");
        giftNum = intent.getStringExtra("giftNum");
        content = intent.getStringExtra("content");
    }

    /**
     * 初始化
     */
    private void init() {
        resources = this.getResources();
        try {
            if (resources != null) {
                // Width in pixels for resizing the icon; missing resources or a failed lookup
                // leave 0, which means no resize.
                img_w = (int) resources.getDimension(R.dimen.x44);
            }
        } catch (Exception ex) {
            img_w = 0;
        }
        backDataLL = (LinearLayout) this.findViewById(R.id.back_ll);
        backDataLL.setOnClickListener(this);

        TextView whosGiftTV = (TextView) this.findViewById(R.id.whos_gift_tv);
        TextView giftNumTV = (TextView) this.findViewById(R.id.gift_num_tv);     // 礼物数量
        contentTV = (LineTextview) this.findViewById(R.id.content_tv);

        giftSdv = (SimpleDraweeView) this.findViewById(R.id.gift_sdv);
        giftUnitTV = (TextView) this.findViewById(R.id.gift_unit_tv);
        giftTypeTV = (TextView) this.findViewById(R.id.gift_type_tv);

        // The nickname is joined with a localized suffix to form the title.
        whosGiftTV.setText(nickName + resources.getString(R.string.socially_gift_of_who_text));
        giftNumTV.setText(giftNum);
        contentTV.setText(content);

        DataService dataService = new DataService(this);

        // Asynchronous: the icon, unit and name views are filled only when the server returns
        // error code 0, and otherwise keep their layout defaults.
        dataService.singleGift(giftId, dataService.new ServiceCallback<SingleGift>() {
            @Override
            public void onFinished(SingleGift singleGift) {
                super.onFinished(singleGift);
                if (singleGift.getErrCode() == 0) {
                    Gift gift = singleGift.getGiftInfo();
                    String pathUrl = "http://cdn.images.example/" + gift.getIcon();
                    // Adds a resize query only when a width is known and the address does not
                    // already contain one, e.g. width 60 appends "?imageView2/2/w/60".
                    if ((img_w > 0) && pathUrl.indexOf("imageView2") < 0) {
                        pathUrl = pathUrl +"?imageView2/2/w/"+img_w;
                    }
                    giftSdv.setImageURI(Uri.parse(pathUrl));
                    giftUnitTV.setText(gift.getUnit());
                    giftTypeTV.setText(gift.getName());
                }
            }
        });
    }

    /**
     * @param v 点击事件处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // 返回按钮
            case R.id.back_ll:
                this.finish();
                break;
            default:
                break;
        }
    }
}
