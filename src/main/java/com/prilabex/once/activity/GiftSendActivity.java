/*
 * Lets the user pick a gift and a count for one friend, then sends it as a chat message paid for
 * with stored coins. init binds the views and starts two loads: friend details, read from the
 * local database or else fetched from the server, and the gift list from the server. Gift clicks
 * and the count watcher keep price, giftItemId, totalPrice and the shown total in step. sendGift
 * checks the shown total, the greeting text and the coin balance, then giftSend stores the message
 * locally and sends it. On success it lowers the stored balance, rewrites the local message row,
 * broadcasts refreshes and returns the server reply as the result.
 */
package com.prilabex.once.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.activity.me.CoinActivity;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.FriendUserInfo;
import com.prilabex.once.common.Gift;
import com.prilabex.once.common.GiftList;
import com.prilabex.once.common.HorizontalGiftSendAdapter;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.common.Message;
import com.prilabex.once.common.MessageGet;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.common.ViewClickAnimation;
import com.prilabex.once.view.HorizontalListView;
import com.prilabex.once.view.ViewLoadingDialog;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 赠送礼物界面
 */
public class GiftSendActivity extends OnceBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    private Resources resources;
    private DataService dataService;
    private LinearLayout backLL;
    private HorizontalListView giftHLV;
    private HorizontalGiftSendAdapter giftSendAdapter;
    private List<Gift> giftLists;
    /**
     * Item id of the selected gift; stays -1 until the gift list arrives, and is sent as attr1.
     */
    private int giftItemId = -1;
    private SimpleDraweeView friendIconSDV;
    private TextView friendNickNameTV;
    private TextView friendSignatureTV;
    private EditText giftNumET;
    private TextView giftPriceTotalTV;
    private EditText discourseET;
    /**
     * Coin cost of the current gift and count; replaced by the first gift's price once the list
     * loads, and subtracted from the stored balance after a successful send.
     */
    private int totalPrice = 100;
    private TextView sendTV;
    private String friendHeadKey;
    private String friendNickName;
    private String friendSignature;
    /**
     * Unit price of the selected gift, multiplied by the typed count in the watcher and in
     * onItemClick.
     */
    private int price;
    private int friendId;
    private UserInfo myInfo;
    /**
     * Coin balance read from the local user row on the background thread; sendGift compares the
     * total against it.
     */
    private int myCoinTotal;
    private boolean greeted;
    private boolean isAddFriend;
    private Dialog dialog;
    /**
     * Icon width in pixels; 0 means the image address gets no width parameter.
     */
    private int img_w = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the extra is missing; used both for the local lookup and as the message
        // recipient.
        friendId = getIntent().getIntExtra("friendId", -1);
        greeted = getIntent().getBooleanExtra("greeted", false);
        // Selects messageType 7 instead of 3 in giftSend.
        isAddFriend = getIntent().getBooleanExtra("isAddFriend", false);
        setContentView(R.layout.activity_gift_send);
        init();
    }

    private void init(){
        logTd("init", "init");
        resources = getResources();
        img_w = 0;
        // A failed dimension lookup leaves img_w at 0, so avatars load without a width parameter.
        try {
            if (resources != null){
                img_w = (int) resources.getDimension(R.dimen.x44);
            }
        }catch (Exception e){
            img_w = 0;
        }
        dataService = new DataService(this);

        backLL = (LinearLayout) findViewById(R.id.back_nearby_ll);
        backLL.setOnClickListener(this);

        giftHLV = (HorizontalListView) findViewById(R.id.gift_hlv);

        friendIconSDV = (SimpleDraweeView) findViewById(R.id.icon_sdv);
        friendNickNameTV = (TextView) findViewById(R.id.nick_name_tv);
        friendSignatureTV = (TextView) findViewById(R.id.signature_tv);

        //显示好友信息
        getUserInfo();

        //展示礼物信息
        giftInfo();

        giftNumET = (EditText) findViewById(R.id.gift_num_et);
        giftPriceTotalTV = (TextView) findViewById(R.id.gift_price_total_tv);

        giftNumET.addTextChangedListener(textWatcher);

        discourseET = (EditText) findViewById(R.id.discourse_et);
        // Prefills a default greeting, so sendGift's empty-text check only fails if the user
        // clears it.
        discourseET.setText(resources.getString(R.string.once_gift_discourse_text));

        sendTV = (TextView) findViewById(R.id.send_tv);
        sendTV.setOnClickListener(this);
    }

    private void giftInfo(){
        logTd("giftInfo", "giftInfo");
        // Only a list the server sent is used. The first gift starts out selected, and its unit price is
        // shown as the total for an empty or single count.
        dataService.gift(0, dataService.new ServiceCallback<GiftList>(){
            @Override
            public void onFinished(GiftList list) {
                super.onFinished(list);
                if (list.getErrCode() == 0){
                    giftLists = list.getGiftList();
                    // The first gift becomes the default choice, so a send without clicking a gift
                    // still carries an item id and price.
                    price = giftLists.get(0).getPrice();
                    giftItemId = giftLists.get(0).getItemId();
                    totalPrice = price;
                    giftPriceTotalTV.setText(price + "");
                    giftSendAdapter = new HorizontalGiftSendAdapter(GiftSendActivity.this, giftLists);
                    giftHLV.setAdapter(giftSendAdapter);
                    giftHLV.setOnItemClickListener(GiftSendActivity.this);
                }
            }
        });
    }

    private void getUserInfo(){
        logTd("getUserInfo", "getUserInfo");
        // The database reads run off the main thread; the view updates and any network fallback
        // happen in onPostExecute on the main thread.
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... params) {

                myInfo = DatabaseUtil.getUser(GiftSendActivity.this,
                        Util.getUserId(GiftSendActivity.this), null, null);
                if (myInfo != null){
                    myCoinTotal = myInfo.getCoinTotal();
                }
                boolean nativeinfo = false;
                // Only the first returned row is used; the loop breaks after copying it, and
                // nativeinfo records that a local row existed.
                List<Map<String, String>> list = DatabaseUtil.getInfoOfUser(GiftSendActivity.this, friendId, null, null);
                if (list != null){
                    for (Map<String, String> map : list){
                        friendHeadKey = map.get("headImgKey");
                        friendNickName = map.get("nickName");
                        friendSignature = map.get("signature");
                        nativeinfo = true;
                        break;
                    }
                }
                return nativeinfo;
            }

            @Override
            protected void onPostExecute(Boolean nativeinfo) {
                try {
                    super.onPostExecute(nativeinfo);
                    if (!nativeinfo){
                        // No local row: the friend is fetched from the server, shown, and saved
                        // through saveUser, so later opens take the local branch.
                        dataService.getFriendInfo(friendId + "", dataService.new ServiceCallback<FriendUserInfo>() {
                            @Override
                            public void onFinished(FriendUserInfo friendUserInfo) {
                                super.onFinished(friendUserInfo);
                                if (friendUserInfo.getErrCode() != 0){
                                    return;
                                }
                                UserInfo userInfo = friendUserInfo.getUserInfo();
                                String path = "http://images.example/" + userInfo.getHeadImgKey();
                                // The indexOf check stops a second width parameter being added;
                                // with img_w = 88 the key gets "?imageView2/2/w/88" appended.
                                if (img_w > 0 && path.indexOf("imageView2") < 0){
                                    path = path + "?imageView2/2/w/" + img_w;
                                }
                                friendIconSDV.setImageURI(Uri.parse(path));
                                friendNickNameTV.setText(userInfo.getNickName());
                                friendSignatureTV.setText(userInfo.getSignature());

                                LoginInfo loginInfo = new LoginInfo();
                                loginInfo.setUserInfo(userInfo);
                                DatabaseUtil.saveUser(GiftSendActivity.this, loginInfo);
                            }
                        });
                    }else{

                        String path = "http://images.example/" + friendHeadKey;
                        if (img_w > 0 && path.indexOf("imageView2") < 0){
                            path = path + "?imageView2/2/w/" + img_w;
                        }
                        friendIconSDV.setImageURI(Uri.parse(path));
                        friendNickNameTV.setText(friendNickName);
                        friendSignatureTV.setText(friendSignature);
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null){
                        logTd("getUserInfo", "exception:" + e.getMessage());
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_nearby_ll:
                finish();
                break;
            case R.id.send_tv:

                // The animation is only played on the button; sendGift runs right away.
                ViewClickAnimation.playClickAnimation(sendTV);
                sendGift();
                break;
        }
    }

    /**
     * Multiplies the typed count by the given price and returns it as text; an empty field gives
     * "0". Example: count "3" and price 20 give "60".
     */
    private String getTotalPrice(int price){
        logTd("getTotalPrice", "getTotalPrice");
        return "".equals(giftNumET.getText().toString()) ? "0" : (Integer.parseInt(giftNumET.getText().toString()) * price) + "";
    }

    private void sendGift(){
        logTd("sendGift", "sendGift");

        // The checks read the shown total, not totalPrice; the two match because every update
        // writes both.
        if (Integer.parseInt(giftPriceTotalTV.getText().toString()) == 0){
            Toast.makeText(GiftSendActivity.this, resources.getString(R.string.once_gift_num_no_text), Toast.LENGTH_SHORT).show();
        }else if ("".equals(discourseET.getText().toString())){
            Toast.makeText(GiftSendActivity.this, resources.getString(R.string.issue_mood_no_text), Toast.LENGTH_SHORT).show();
        }else if (Integer.parseInt(giftPriceTotalTV.getText().toString()) > myCoinTotal){
            AlertDialog.Builder builder = new AlertDialog.Builder(GiftSendActivity.this);
            builder.setTitle(resources.getString(R.string.once_gift_gold_not_enough_text));
            builder.setMessage(resources.getString(R.string.once_gift_gold_recharge_text));
            builder.setNegativeButton(resources.getText(R.string.once_share_cancle_text), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(resources.getString(R.string.once_gold_recharge_text), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(GiftSendActivity.this, CoinActivity.class);
                    i.putExtra("info", new Gson().toJson(myInfo));
                    startActivity(i);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }else{
            // The loading dialog is kept in a field so the send callback can dismiss it on both
            // success and error.
            dialog = new ViewLoadingDialog(this);
            dialog.show();
            giftSend();
        }
    }

    private void giftSend(){
        logTd("giftSend", "giftSend");
        Message msg = new Message();

        // A random client id lets the local row saved below be found again and updated from the
        // server reply.
        msg.setClientMessageId(UUID.randomUUID().toString());
        msg.setToUserId(friendId);
        msg.setMessageType(isAddFriend ? 7 : 3);
        msg.setMessageContent(discourseET.getText().toString());
        msg.setClientType(1);
        msg.setAttr1(giftItemId + "");
        // The count is sent as typed in the field, not recomputed from totalPrice.
        msg.setAttr2(giftNumET.getText().toString());
        msg.setAttr3("gift");

        //存在本地数据库
        DatabaseUtil.saveMessage(GiftSendActivity.this, Util.getUserId(GiftSendActivity.this), msg);

        dataService.messageSend(new Gson().toJson(msg), dataService.new ServiceCallback<MessageGet>() {
            @Override
            public void onFinished(MessageGet msgGet) {
                super.onFinished(msgGet);
                if (msgGet.getErrCode() == 0){//发送成功返回

                    //更改自己保存的金币数
                    ContentValues values = new ContentValues();
                    // The amount deducted from the stored balance is totalPrice as last set by the
                    // gift list, the count watcher or a gift click. "action.info.edit" then tells other screens
                    // the balance changed.
                    values.put("coinTotal", (myCoinTotal - totalPrice));
                    DatabaseUtil.updateInfoOfUser(GiftSendActivity.this, values, Util.getUserId(GiftSendActivity.this));
                    Intent act = new Intent("action.info.edit");
                    sendBroadcast(act);

                    //返回后更改之前存储的消息
                    Message msg = msgGet.getMessageDetail();

                    ContentValues cv = new ContentValues();

                    cv.put("clientMessageId", msg.getClientMessageId());
                    cv.put("messageType", msg.getMessageType());
                    cv.put("messageContent", msg.getMessageContent());
                    cv.put("attr1", msg.getAttr1());
                    cv.put("attr2", msg.getAttr2());
                    cv.put("attr3", msg.getAttr3());
                    cv.put("messageId", msg.getMessageId());
                    cv.put("conversationId", msg.getConversationId());
                    cv.put("fromUserId", msg.getFromUserId());
                    cv.put("createTime", msg.getCreateTime());
                    cv.put("createTimeStamp", msg.getCreateTimeStamp());
                    // The row is matched by the client id echoed back by the server and filled
                    // with server-assigned ids and timestamps.
                    DatabaseUtil.updateMessage(GiftSendActivity.this, cv, msg.getClientMessageId());
                    DatabaseUtil.saveChat(GiftSendActivity.this, Util.getUserId(GiftSendActivity.this), msgGet.getChatDetail());

                    // Dismissed only if still showing, so a dialog that was already closed is not
                    // dismissed again.
                    if (dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Toast.makeText(GiftSendActivity.this, resources.getString(R.string.once_friend_gift_sended_text), Toast.LENGTH_SHORT).show();

                    //刷新列表action
                    Intent intent = new Intent();
                    intent.setAction("action.info.refresh");
                    sendBroadcast(intent);

                    // The caller receives the whole server reply as JSON under "messageGet" before
                    // the screen closes.
                    Intent i = new Intent();
                    i.putExtra("messageGet", new Gson().toJson(msgGet));
                    setResult(RESULT_OK, i);
                    finish();
                }else{
                    if (dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Toast.makeText(GiftSendActivity.this, resources.getString(R.string.once_message_send_error), Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        logTd("onItemClick", "onItemClick");

        // Marks the clicked gift as selected and redraws the strip so the highlight moves.
        giftSendAdapter.setCurrentPosition(position);
        giftSendAdapter.notifyDataSetChanged();
        price = giftSendAdapter.getList().get(position).getPrice();
        giftItemId = giftSendAdapter.getList().get(position).getItemId();
        // Recomputes with the current count; with count 2 and a gift of price 30, total and
        // display become 60.
        String total = getTotalPrice(price);
        totalPrice = Integer.parseInt(total);
        giftPriceTotalTV.setText(total);
    }

    /**
     * Runs after each edit of the count field and rewrites totalPrice and the shown total; with
     * price 50, typing "4" gives 200, and clearing the field gives 0.
     */
    private TextWatcher textWatcher = new TextWatcher(){

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!"".equals(s.toString())){
                int num = Integer.parseInt(s.toString());
                totalPrice = price * num;
                giftPriceTotalTV.setText(totalPrice + "");
            }else{
                totalPrice = price * 0;
                giftPriceTotalTV.setText(totalPrice + "");
            }
        }

    };

    /**
     * Exceptions from the lifecycle call and page tracking are swallowed, so tracking errors
     * cannot close the screen.
     */
    @Override
    protected void onStart() {
        try{
            super.onStart();
            startTDPage();
        }catch(Exception e){}
    }

    @Override
    protected void onStop() {
        try{
            super.onStop();
            stopTDPage();
        }catch(Exception e){}
    }

    private void startTDPage(){
        try{
            super.startTDPage(this, "GiftSendActivity");
        }catch(Exception e){}
    }

    private void stopTDPage(){
        try{
            super.stopTDPage(this, "GiftSendActivity");
        }catch(Exception e){}
    }

    /**
     * Wraps the base class event log; failures go to the debug log only when they have a message.
     */
    private void logTd(String eventid, String label){
        try{
            super.logTd(this, eventid, label);
        }catch(Exception e){
            if (e.getMessage() != null){
                Log.d("tdLog", e.getMessage());
            }
        }
    }
}
