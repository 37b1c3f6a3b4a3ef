/*
 * Runs a one-to-one chat screen for the user handed in through the launching intent. At startup it
 * fetches the conversation's unread messages from DataService and writes them to the local
 * database through DatabaseUtil. It then reads stored rows back in pages into chatMessageList,
 * which ChatAdapter renders. Pull-to-refresh prepends older pages, and an action.chat.page.refresh
 * broadcast pulls in newly arrived messages. Each outgoing text, question, answer, voice or photo
 * message is appended to the list, saved locally under a random client message id and sent; on
 * success the stored row is overwritten with the server's copy. The fields chatDetail, messageTime
 * and messageNum are shared by all these paths: chatDetail must exist before any send, messageTime
 * decides where time rows go, and messageNum is the offset of the next older page.
 */
package com.prilabex.once.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.activity.me.vip.ChargeActivity;
import com.prilabex.once.common.Answer;
import com.prilabex.once.common.AnswerList;
import com.prilabex.once.common.BaseHttpClient;
import com.prilabex.once.common.ChatDetail;
import com.prilabex.once.common.ChatIDs;
import com.prilabex.once.common.ChatList;
import com.prilabex.once.common.ChatListView;
import com.prilabex.once.common.ChatWithHotUsers;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.FriendUserInfo;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.common.Message;
import com.prilabex.once.common.MessageGet;
import com.prilabex.once.common.MessageList;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.Quesation;
import com.prilabex.once.common.QuesationList;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.common.chat.ChatAdapter;
import com.prilabex.once.common.chat.ChatMessage;
import com.prilabex.once.common.voice.SpeexRecorder;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Acts as the click listener for every button registered in init, dispatched by view id in
 * onClick, and as the swipe layout's refresh listener, whose onRefresh loads older stored
 * messages.
 */
public class StrangerChatActivity extends OnceBaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private DataService dataService;                                                                // 用于与服务器交互的网络服务类

    /**
     * Stays null until initQiniu runs, and initQiniu is called only where the send bar is made
     * visible. The voice and photo upload callbacks call put on it, so they rely on that bar
     * having been shown first.
     */
    private UploadManager uploadManager;                                                        // 用于七牛图片、语音上传

    /**
     * friendInfo comes from the "friend_info" intent extra and is null when the extra is absent,
     * because Gson returns null for null input. Some reads are guarded and others, such as the
     * ChargeActivity launches, are not.
     */
    private UserInfo friendInfo,                                                                // 当前聊天对象信息
            hotChatUser;

    private SwipeRefreshLayout swipeRefreshLayout;                                              // 下拉刷新

    private ChatListView chatLV;                                                                // 聊天ListView

    private EditText messageET;                                                                 // 消息输入框

    private TextView friendNickNameTV;
    private LinearLayout backDataLL;                                                            // 返回上页

    /**
     * addLL is the attachment panel with the camera, photo and gift buttons; messageSendLL is the
     * input bar, hidden until a path in checkUserStatus or datingProcess makes it visible;
     * quesationListLL sits inside the question panel quesationLL.
     */
    private LinearLayout addLL,
            messageSendLL,
            quesationListLL,
            sendGiftAddFriendLL;

    /**
     * addOrTextIV and messageSendIV swap places: textWatcher shows the send icon while the input
     * has text and the plus/keyboard icon while it is empty.
     */
    private ImageView addOrTextIV,
            microphoneIV,
            messageSendIV,
            voiceOrTextIV,
            cameraIV,
            photoIV,
            giftIV;

    private Button voiceBtn;                                                                    // 语音按钮

    private TextView sendGiftAddFriendTV,
            chatWithVIPTV;

    private AnimationDrawable microphoneAnimationDrawable;                                      // 语音图片动画

    private Resources resources;                                                                // 多语言

    /**
     * True while the attachment panel is hidden and addOrTextIV shows the plus icon. A click on
     * that icon flips it, and touching the input or pressing the voice toggle resets it to true.
     */
    private boolean addIsAdd = true;                                                            // Button类型

    /**
     * True while the text input is visible and the hold-to-talk button is hidden; false in voice
     * mode. A click on voice_or_text_iv toggles it, and the add button forces it back to true.
     */
    private boolean voiceIsVoice = true;                                                        // messageET EditText的显示状态

    /**
     * Start row of the first page that messageList reads, passed as "offset,20". It is only read
     * here, so the first page always starts at 0.
     */
    private int offset = 0;                                                                     // 聊天消息List数据库起始位置

    /**
     * Every row on screen in display order: real messages, type-8 rows built from a time string,
     * and type-99 rows built from a prompt string. Senders and refreshUI append to it, while
     * onRefresh replaces it with a new list that has older rows in front.
     */
    private List<ChatMessage> chatMessageList = new ArrayList<>();                              // 聊天内容List

    private List<Answer> answers;

    private ChatAdapter chatAdapter;

    private List<Quesation> quesations;

    /**
     * Formats the current time for the time rows created locally when a message is sent; rows
     * loaded from the database use the stored createTime text instead.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    // 时间轴显示时间

    /**
     * createTimeStamp of the first row the database returned in the latest load, which is the row
     * appended last. setMessageReaded sends it to the server as the read mark.
     */
    private String lastMessageTime;                                                             // 聊天最后一条消息时间

    private String headKey;                                                                     // 自己头像Key

    /**
     * Set in checkUserStatus and replaced by later server replies. Almost every send, load and
     * refresh method dereferences it, so it has to be assigned before they run.
     */
    private ChatDetail chatDetail;

    /**
     * sex is the own user's stored sex, where 0 makes rows female. messageNum counts rows taken
     * from the database or sent and is the offset for onRefresh. conversationId is the intent
     * value, -1 when absent. messageImageW and messageImageH are the pixel size of the last image
     * compressImage encoded.
     */
    private int sex,
            messageNum,
            conversationId,
            hotChatCount,
            messageImageW,
            messageImageH;

    /**
     * Seconds timestamp of the last message appended to the list, starting at 0. A time row is
     * added before a message whose stamp minus 600 exceeds it. Example: with messageTime 1000, a
     * message at 1700 gives 1100 > 1000 and gets a time row, while one at 1500 gives 900 and does
     * not.
     */
    private double messageTime;

    private LinearLayout quesationLL;
    private ListView quesationLV;

    /**
     * Read from the first stored row of the own user in getMyInfo.
     */
    private boolean isVip;

    /**
     * The hot-user dialog from createDialog. Its dismiss button and its back-key handler close it,
     * and onStop dismisses it if it is still showing.
     */
    private Dialog hotDialog;

    /**
     * Reset to false after a text message is sent successfully.
     */
    private boolean keyFlag = false;

    /**
     * photoPath is the camera output file made by photoTake and reset to null if that fails;
     * photoUri is the gallery result as a string; voiceKey is a fresh UUID per recording that
     * names the .spx file and is its upload key; quesationId is the question getAnswerList asks
     * about.
     */
    private String photoPath = null,
            photoUri,
            voiceKey,
            quesationId;

    private String voicePath;

    /**
     * recorderStartTime is in milliseconds. recorderTime is the recording length in whole seconds,
     * computed in voiceSend and sent as the voice message's attr1.
     */
    private long recorderStartTime, recorderTime;

    private SpeexRecorder recorderInstance = null;

    /**
     * Filled in the background by getHotChatUserInfo and rendered by HotUserAdapter in the
     * hot-user dialog.
     */
    private List<UserInfo> hotChatUsers = new ArrayList<>();

    private HotUserAdapter adapter;

    private List<NearbyItemInfo> infos = new ArrayList<>();

    /**
     * Index of the hot user whose profile is being fetched. The server callback in checkInfo reads
     * it to know which list slot to replace and which index to check next.
     */
    private int checkIndex = -1;

    /**
     * Registered in init for action.chat.page.refresh and unregistered in onDestroy. Each
     * broadcast starts addMessage, which pulls the current conversation's new messages from the
     * server.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            addMessage();
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Runs after every edit of messageET, including the setText("") that follows a successful
        // send, so clearing the input brings back the plus icon.
        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();

            if (str == null || "".equals(str)) {
                messageSendIV.setVisibility(View.GONE);

                addOrTextIV.setVisibility(View.VISIBLE);
            } else {
                addOrTextIV.setVisibility(View.GONE);

                messageSendIV.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Set during a background load when any appended message has type 3. The matching
     * onPostExecute then sends action.info.edit once for the whole batch.
     */
    private boolean isGift = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // -1 when the extra is missing; checkUserStatus treats -1 together with a friend flag as a
        // chat with no conversation yet.
        conversationId = intent.getIntExtra("conversationId", -1);

        // The layout is inflated after this parse, and init reads friendInfo for the title, so
        // both must come before init.
        friendInfo = new Gson().fromJson(intent.getStringExtra("friend_info"), UserInfo.class);

        // 设置布局
        setContentView(R.layout.activity_stranger_chat);
        // 初始化
        init();
    }

    /**
     * 初始化组件
     */
    private void init() {
        // Wires every view and listener, then ends with checkUserStatus, which needs the views and
        // dataService that are created here.
        logTd("init", "init");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.chat.page.refresh");
        // Paired with unregisterReceiver in onDestroy; registering it a second time without
        // unregistering would deliver each broadcast twice.
        registerReceiver(refreshReceiver, intentFilter);
        resources = getResources();
        dataService = new DataService(this);
        // 返回上页
        backDataLL = (LinearLayout) findViewById(R.id.back_ll);
        backDataLL.setOnClickListener(this);
        // 下拉刷新控件
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // 聊天ListView
        chatLV = (ChatListView) findViewById(R.id.chat_lv);
        // A cache color hint of 0 makes the list draw its rows over a transparent background
        // rather than a solid scrolling cache color.
        chatLV.setCacheColorHint(0);
        // 问题显示布局
        quesationLL = (LinearLayout) findViewById(R.id.quesation_ll);
        // 问题ListView
        quesationLV = (ListView) findViewById(R.id.quesation_lv);
        quesationLV.setCacheColorHint(0);
        // 匹配聊天对象昵称
        friendNickNameTV = (TextView) findViewById(R.id.nick_name_tv);
        // friendInfo may be null when the intent carried no friend_info, so the title falls back
        // to an empty string.
        friendNickNameTV.setText(friendInfo == null ? "" : friendInfo.getNickName());
        // 按钮显示布局
        addLL = (LinearLayout) findViewById(R.id.add_ll);

        messageET = (EditText) findViewById(R.id.message_et);
        // Touching the input closes the attachment panel and restores the plus icon. Returning
        // false leaves the touch to EditText, so focus, cursor placement and the keyboard still
        // work.
        messageET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                addIsAdd = true;

                addOrTextIV.setImageResource(R.drawable.btn_plus_3);

                addLL.setVisibility(View.GONE);

                return false;
            }
        });
        messageET.addTextChangedListener(textWatcher);
        // 语音图片
        microphoneIV = (ImageView) findViewById(R.id.microphone_iv);
        // 默认语音静态图片
        microphoneIV.setImageResource(R.drawable.microphone_back_list);
        // 获取语音图片动画
        microphoneAnimationDrawable = (AnimationDrawable) microphoneIV.getDrawable();
        // 实例化按压控件对象
        voiceBtn = (Button) findViewById(R.id.voice_btn);
        // 按压录音功能实现
        voiceBtn.setOnTouchListener(new View.OnTouchListener() {
            // Only ACTION_DOWN and ACTION_UP are handled: pressing starts the animation and a new
            // recording, and releasing stops both and sends. Returning false lets the button keep
            // its normal pressed handling.
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // 按下
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    microphoneIV.setVisibility(View.VISIBLE);

                    // The drawable was cast to AnimationDrawable just above, so
                    // microphone_back_list has to be an animation list for this start call to
                    // work.
                    microphoneAnimationDrawable.start();

                    voiceBtn.setText(resources.getString(R.string.once_message_voice_pressed_text));

                    voiceRecording();
                    // 松开
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    microphoneIV.setVisibility(View.GONE);

                    microphoneAnimationDrawable.stop();

                    voiceBtn.setText(resources.getString(R.string.once_message_voice_normal_text));

                    voiceSend();
                }

                return false;
            }
        });

        // 按钮显示布局
        addOrTextIV = (ImageView) findViewById(R.id.add_or_text_iv);
        // The touch listener and textWatcher set up above use addOrTextIV and messageSendIV. They
        // only run on later input, after these lookups are done.
        addOrTextIV.setOnClickListener(this);
        // 发送消息按钮
        messageSendIV = (ImageView) findViewById(R.id.message_send_iv);
        messageSendIV.setOnClickListener(this);
        // 语音按钮按压事件
        voiceOrTextIV = (ImageView) findViewById(R.id.voice_or_text_iv);
        voiceOrTextIV.setOnClickListener(this);
        // 问答列表布局
        quesationListLL = (LinearLayout) findViewById(R.id.quesation_list_ll);
        // 赠送礼物加好友布局
        sendGiftAddFriendLL = (LinearLayout) findViewById(R.id.send_gift_add_friend_ll);
        // 赠送礼物加好友文本
        sendGiftAddFriendTV = (TextView) findViewById(R.id.send_gift_add_friend_tv);
        sendGiftAddFriendTV.setOnClickListener(this);
        // 发送消息布局
        messageSendLL = (LinearLayout) findViewById(R.id.message_send_ll);
        // “会员可以聊天”文本
        chatWithVIPTV = (TextView) findViewById(R.id.chat_with_vip_tv);
        chatWithVIPTV.setOnClickListener(this);
        // 发送照片摄像头按钮
        cameraIV = (ImageView) findViewById(R.id.camera_iv);
        cameraIV.setOnClickListener(this);
        // 发送照片图片按钮
        photoIV = (ImageView) findViewById(R.id.photo_iv);
        photoIV.setOnClickListener(this);
        // 发送礼物按钮
        giftIV = (ImageView) findViewById(R.id.gift_iv);
        giftIV.setOnClickListener(this);
        // Called last because it uses dataService, the chat list view and the send bar found
        // above.
        checkUserStatus();
    }

    /**
     * 获取当前聊天对象及聊天状态
     */
    private void checkUserStatus() {
        // 获取自己头像key
        getMyInfo();
        // 聊天内容Adapter
        chatAdapter = new ChatAdapter(this, chatMessageList, friendInfo,
                (friendInfo == null ? "" : "http://cdn.chatapp.example/" + friendInfo.getHeadImgKey()),
                "http://cdn.chatapp.example/" + headKey, (friendInfo == null ? 1 : friendInfo.getSex()));
        // getMyInfo runs first because the adapter is built with a head URL made from headKey.
        // When friendInfo is null the friend's URL is empty and the sex passed is 1.
        chatLV.setAdapter(chatAdapter);

        // A friend with no conversation id goes straight to sending: chatDetail holds only the
        // target user id, no history is fetched and the uploader is set up. Every other case
        // fetches unread messages for conversationId, which may still be -1.
        if (conversationId == -1 && friendInfo != null && friendInfo.isFriend()) {
            chatDetail = new ChatDetail();
            chatDetail.setChatObjId(friendInfo.getUserId());

            messageSendLL.setVisibility(View.VISIBLE);

            initQiniu();
        } else {
            dataService.getUnreadMessageList(conversationId,
                    dataService.new ServiceCallback<MessageList>() {
                        public void onFinished(MessageList messageList) {
                            super.onFinished(messageList);
                            if (messageList.getErrCode() == 0) {
                                // From here on chatDetail comes from the server and carries the
                                // conversation id that messageList and the read marking need.
                                chatDetail = messageList.getChatDetail();

                                // In hot status the send bar stays hidden at first and a dialog of
                                // hot users is shown instead; otherwise the bar and uploader are
                                // enabled at once. In either case messageList then loads history,
                                // and its datingProcess call can show the bar later.
                                if (chatDetail.isHotStatus()) {
                                    // Sends 0 as the friend id when friendInfo is null.
                                    dataService.hotList((friendInfo != null ? friendInfo.getUserId() : 0),
                                            conversationId, dataService.new ServiceCallback<ChatWithHotUsers>() {
                                                @Override
                                                public void onFinished(ChatWithHotUsers chatWithHotUsers) {
                                                    super.onFinished(chatWithHotUsers);
                                                    if (chatWithHotUsers.getErrCode() == 0) {
                                                        hotChatCount = chatWithHotUsers.getChatCount();

                                                        // createDialog has to run before getHotChatUserInfo
                                                        // because it creates the adapter that checkInfo
                                                        // notifies once the list is filled.
                                                        hotDialog = createDialog(StrangerChatActivity.this);
                                                        hotDialog.show();

                                                        List<ChatWithHotUsers.UserId> userIds = chatWithHotUsers.getHotList();

                                                        getHotChatUserInfo(userIds);
                                                    } else {
                                                        Log.e("once", chatWithHotUsers.getErrMsg());
                                                        logTd("checkUserStatus", "error:" + chatWithHotUsers.getErrMsg());
                                                    }
                                                }
                                            });
                                } else {
                                    messageSendLL.setVisibility(View.VISIBLE);

                                    initQiniu();
                                }

                                // Stored history is loaded only after a successful response,
                                // because messageList reads chatDetail's conversation id. The
                                // unread messages are stored first so that it shows them too.
                                DatabaseUtil.saveMessageList(StrangerChatActivity.this,
                                        Util.getUserId(StrangerChatActivity.this), messageList.getMessageList());
                                messageList();
                            } else {
                                // On a failed fetch chatDetail becomes an empty object instead of
                                // staying null, no history is loaded and the server's error text
                                // is shown as a toast.
                                chatDetail = new ChatDetail();

                                Toast.makeText(StrangerChatActivity.this,
                                        messageList.getErrMsg(), Toast.LENGTH_SHORT).show();
                                logTd("checkUserStatus", "error:" + messageList.getErrMsg());
                            }
                        }
                    });
        }
    }

    /**
     * Builds the hot-user dialog from dialog_hot_user: a header text, a close button, a charge
     * link and a grid of hotChatUsers. The returned Dialog uses the loadingDialog style and is
     * sized from dimens x293 and y234.
     */
    private Dialog createDialog(final Context context) {
        logTd("createDialog", "createDialog");

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_hot_user, null);

        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.hot_user_rl);

        TextView explosionSameNumTV = (TextView) v.findViewById(R.id.chat_with_hot_num_tv);
        explosionSameNumTV.setText(context.getResources().
                getString(R.string.socially_chat_with_hot_num_text));

        ImageView dismissIV = (ImageView) v.findViewById(R.id.dismiss_iv);

        dismissIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hotDialog is the field assigned from this method's return value, so this closes
                // the same dialog the button sits in.
                hotDialog.dismiss();
            }
        });

        TextView chargeVipTV = (TextView) v.findViewById(R.id.charge_vip_tv);

        chargeVipTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens ChargeActivity with the friend's id and finishes this screen, so returning
                // from the charge screen does not come back to this chat.
                Intent intent = new Intent(StrangerChatActivity.this, ChargeActivity.class);
                intent.putExtra("friendId", friendInfo.getUserId());
                startActivity(intent);
                finish();
            }
        });

        GridView hotChatUserGridView = (GridView) v.findViewById(R.id.gridview);

        // Kept in the adapter field so that checkInfo can refresh the grid after the hot users are
        // loaded.
        adapter = new HotUserAdapter(context);
        hotChatUserGridView.setAdapter(adapter);

        Dialog loadingDialog = new Dialog(context, R.style.loadingDialog);

        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        // Because the dialog is not cancelable, the back key would not close it by itself; this
        // listener dismisses hotDialog on the key-down event. Returning false passes the key on to
        // default handling.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (hotDialog != null && hotDialog.isShowing()) {
                        hotDialog.dismiss();
                    }
                }

                return false;
            }
        });

        // Only the RelativeLayout found inside the inflated view becomes the content, at a fixed
        // pixel size read from the two dimension resources.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                (int) context.getResources().getDimension(R.dimen.x293),
                (int) context.getResources().getDimension(R.dimen.y234)));

        return loadingDialog;
    }

    /**
     * Fills hotChatUsers for the dialog in two stages. In the background each id becomes a
     * UserInfo filled from the first locally stored row for that user, if any. Back on the main
     * thread checkInfo walks the list by index: a user with no stored head key is fetched from the
     * server, saved locally and replaced in the list, and the walk continues only from that
     * request's callback. The requests therefore run one at a time, and the grid is refreshed when
     * the index reaches the list size. A reply with a non-zero errCode ends the walk at that
     * index.
     */
    private void getHotChatUserInfo(final List<ChatWithHotUsers.UserId> userIds) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (ChatWithHotUsers.UserId id : userIds) {
                    UserInfo userInfo = new UserInfo();
                    userInfo.setUserId(id.getUserId());
                    List<Map<String, String>> user = DatabaseUtil.getInfoOfUser(StrangerChatActivity.this,
                            id.getUserId(), null, null);
                    if (user != null) {
                        // Only the first stored row is used; the break leaves the loop after one
                        // pass.
                        for (Map<String, String> map : user) {
                            userInfo.setNickName(map.get("nickName"));
                            userInfo.setHeadImgKey(map.get("headImgKey"));
                            userInfo.setIsVip(Boolean.parseBoolean(map.get("isVip")));
                            break;
                        }
                    }

                    hotChatUsers.add(userInfo);
                }

                return null;
            }

            protected void onPostExecute(final Void result) {
                super.onPostExecute(result);
                // Starts the sequential walk at index 0 on the main thread, where the DataService
                // callbacks and the adapter refresh take place.
                checkInfo(0);
            }

            private void checkInfo(final int index) {
                // End of the walk. With an empty list this is reached at once and the grid is
                // refreshed with no items.
                if (index == hotChatUsers.size()) {
                    adapter.notifyDataSetChanged();
                } else {
                    String headKey = hotChatUsers.get(index).getHeadImgKey();
                    // A null head key marks a user with no local profile, which is fetched from
                    // the server; users with a key are skipped straight to the next index.
                    if (headKey == null) {
                        checkIndex = index;
                        dataService.getFriendInfo("" + hotChatUsers.get(index).getUserId(),
                                dataService.new ServiceCallback<FriendUserInfo>() {
                                    public void onFinished(FriendUserInfo friendUserInfo) {
                                        super.onFinished(friendUserInfo);
                                        if (friendUserInfo.getErrCode() == 0) {
                                            LoginInfo loginInfo = new LoginInfo();
                                            UserInfo userInfo = friendUserInfo.getUserInfo();
                                            loginInfo.setUserInfo(userInfo);
                                            DatabaseUtil.saveUser(StrangerChatActivity.this, loginInfo);

                                            // The server's UserInfo replaces the placeholder that
                                            // held only the id, and the next index is checked only
                                            // after that.
                                            hotChatUsers.set(checkIndex, userInfo);

                                            int i = checkIndex + 1;
                                            checkInfo(i);
                                        }
                                    }
                                });
                    } else {
                        checkInfo(index + 1);
                    }
                }
            }
        }.execute();
    }

    /**
     * 初始化七牛
     */
    private void initQiniu() {
        // Builds a new upload manager each time it is called: chunks of 256 × 1024 = 262144 bytes,
        // a put threshold of 524288 bytes, a 10 second connect timeout, a 60 second response
        // timeout and zone0. A second call replaces the earlier manager.
        logTd("initQiniu", "initQiniu");

        Configuration configuration = new Configuration.Builder()
                .chunkSize(256 * 1024)
                .putThreshhold(512 * 1024)
                .connectTimeout(10)
                .responseTimeout(60)
                .zone(Zone.zone0)
                .build();

        uploadManager = new UploadManager(configuration);
    }

    /**
     * 获取自己信息（为了得到头像key）
     */
    private void getMyInfo() {
        // Loads the own user's head key, sex and VIP flag from the local database. Nothing changes
        // when no rows are stored, so headKey stays null.
        logTd("getMyInfo", "getMyInfo");

        // Only the first stored row is read. sex then sets the female flag of every row built on
        // this screen, true only when sex is 0.
        List<Map<String, String>> users = DatabaseUtil.getInfoOfUser(StrangerChatActivity.this, Util.getUserId(StrangerChatActivity.this), null, null);

        if (users != null) {
            for (Map<String, String> map : users) {
                headKey = map.get("headImgKey");
                sex = Util.str2int(map.get("sex"));
                isVip = Util.str2boolean(map.get("isVip"));
                break;
            }
        }
    }

    /**
     * Loads one page of 20 stored rows for the conversation and turns them into display rows in
     * the background, then refreshes the list on the main thread. The database rows are walked
     * from the last index to index 0, so index 0 becomes the newest row on screen. Afterwards it
     * may add a status prompt, marks the conversation read and checks the hot status.
     */
    private void messageList() {
        logTd("messageList", "messageList");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Cleared before the loop so that the broadcast in onPostExecute reflects only
                // this page.
                isGift = false;
                List<Message> messages = DatabaseUtil.getMessageList(StrangerChatActivity.this,
                        Util.getUserId(StrangerChatActivity.this), chatDetail.getConversationId(), offset + ",20");
                if (messages != null && messages.size() > 0) {
                    // Records how many rows were taken, so the first onRefresh asks for rows
                    // starting after this page.
                    messageNum = messages.size();

                    int i, myID = Util.getUserId(StrangerChatActivity.this);

                    for (i = messages.size() - 1; i >= 0; i--) {
                        // Timestamps are stored as text and parsed as seconds. Since messageTime
                        // begins at 0, the first row of a fresh screen gets a time row whenever
                        // its stamp is above 600.
                        if (Double.compare(Double.parseDouble(messages.get(i).getCreateTimeStamp())
                                - 600.0, messageTime) > 0) {
                            try {
                                // A time row of type 8 built from the stored createTime text,
                                // carrying the message's own attributes and client id.
                                ChatMessage chatMessage = new ChatMessage(false, false, 8,
                                        messages.get(i).getCreateTime().getBytes("UTF-8"), messages.get(i).getAttr1(),
                                        messages.get(i).getAttr2(), messages.get(i).getClientMessageId());
                                chatMessageList.add(chatMessage);
                            } catch (Exception ex) {
                                if (ex.getMessage() != null) {
                                    Log.e("messageList1", ex.getMessage());
                                    logTd("messageList", "exception1:" + ex.getMessage());
                                }
                            }
                        }

                        if (!isGift) {
                            if (3 == messages.get(i).getMessageType()) {
                                isGift = true;
                            }
                        }

                        boolean isReceived;
                        // Rows sent by the logged-in user are drawn as outgoing and all others as
                        // received.
                        if (messages.get(i).getFromUserId() == myID) {
                            isReceived = false;
                        } else {
                            isReceived = true;
                        }

                        boolean female;

                        if (sex == 0) {
                            female = true;
                        } else {
                            female = false;
                        }

                        try {
                            ChatMessage chatMessage = new ChatMessage(isReceived, female, messages.get(i).getMessageType(),
                                    messages.get(i).getMessageContent().getBytes("UTF-8"), messages.get(i).getAttr1(),
                                    messages.get(i).getAttr2(), messages.get(i).getClientMessageId());
                            chatMessageList.add(chatMessage);
                        } catch (Exception ex) {
                            if (ex.getMessage() != null) {
                                Log.e("messageList2", ex.getMessage());
                                logTd("messageList", "exception2:" + ex.getMessage());
                            }
                        }

                        // Moved forward after every row, so the next row is compared with the one
                        // just before it.
                        messageTime = Double.parseDouble(messages.get(i).getCreateTimeStamp());
                    }

                    // Index 0 is the row appended last, so this is the newest loaded timestamp.
                    lastMessageTime = messages.get(0).getCreateTimeStamp();

                    // When the newest row has type 6, 4 or 5, a type-99 prompt row is added. For
                    // the user's own message the text depends on whether status is 5; for the
                    // other side's message a prompt is added only when status is 4.
                    if (messages.get(0).getMessageType() == 6 ||
                            messages.get(0).getMessageType() == 4 ||
                            messages.get(0).getMessageType() == 5) {
                        if (messages.get(0).getFromUserId() == myID) {
                            try {
                                String systemStr;

                                if (chatDetail.getStatus() == 5) {
                                    systemStr = getResources().
                                            getString(R.string.once_message_type_wait_send_gift_add_friend_text);
                                } else {
                                    systemStr = getResources().
                                            getString(R.string.once_message_type_wait_reply_text);
                                }

                                ChatMessage chatMessage = new ChatMessage(false, false, 99,
                                        systemStr.getBytes("UTF-8"), "", "", UUID.randomUUID().toString());
                                chatMessageList.add(chatMessage);
                            } catch (Exception ex) {
                                if (ex.getMessage() != null) {
                                    Log.e("messageList3", ex.getMessage());
                                    logTd("messageList", "exception3:" + ex.getMessage());
                                }
                            }
                        } else {
                            if (chatDetail.getStatus() == 4) {
                                try {
                                    String systemStr = getResources().
                                            getString(R.string.once_message_type_wait_receive_gift_add_friend_text);

                                    ChatMessage chatMessage = new ChatMessage(false, false, 99,
                                            systemStr.getBytes("UTF-8"), "", "", UUID.randomUUID().toString());
                                    chatMessageList.add(chatMessage);
                                } catch (Exception ex) {
                                    if (ex.getMessage() != null) {
                                        Log.e("messageList3", ex.getMessage());
                                        logTd("messageList", "exception3:" + ex.getMessage());
                                    }
                                }
                            }
                        }
                    }
                }

                return null;
            }

            protected void onPostExecute(final Void result) {
                try {
                    super.onPostExecute(result);

                    // action.info.edit is sent at most once per load, and only when a type-3 row
                    // was found.
                    if (isGift) {
                        Intent intent = new Intent("action.info.edit");
                        sendBroadcast(intent);
                    }

                    chatAdapter.setChatMessageList(chatMessageList);
                    chatAdapter.notifyDataSetChanged();
                    chatLV.setSelection(chatLV.getBottom());

                    // Runs after the list is shown and relies on lastMessageTime, which the
                    // background step has just set.
                    setMessageReaded(chatDetail);

                    // Last, because the status loaded with chatDetail can change which bars are
                    // visible.
                    datingProcess();
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        logTd("messageList", "exception:" + ex.getMessage());
                    }
                }
            }
        }.execute();
    }

    private void datingProcess() {
        // In hot status the VIP prompt and the send bar are both forced visible, the bar with its
        // uploader; other statuses change nothing here.
        if (chatDetail.isHotStatus()) {
            if (chatWithVIPTV.getVisibility() == View.GONE) {
                chatWithVIPTV.setVisibility(View.VISIBLE);
            }

            if (messageSendLL.getVisibility() == View.GONE) {
                messageSendLL.setVisibility(View.VISIBLE);

                // The visibility check means the uploader is created only when the bar changes
                // from hidden to visible, not on every call.
                initQiniu();
            }
        }
    }

    /**
     * Marks the conversation read. With a positive badge and a read mark that is not the empty
     * string, the server is told first, and on success the local chat row's badge is set to 0 and
     * action.info.refresh is broadcast. With a badge of 0 only the local reset and broadcast take
     * place. A null chatDetail or a negative badge does nothing.
     */
    private void setMessageReaded(final ChatDetail chatDetail) {
        logTd("setMessageReaded", "setMessageReaded");

        if (chatDetail != null && chatDetail.getBadge() > 0 && !"".equals(lastMessageTime)) {
            dataService.setMessageReaded(chatDetail.getConversationId(), lastMessageTime,
                    dataService.new ServiceCallback<DataService.ResponseError>() {
                        public void onFinished(DataService.ResponseError responseError) {
                            super.onFinished(responseError);
                            if (responseError.getErrCode() == 0) {
                                ContentValues values = new ContentValues();
                                values.put("badge", 0);
                                // The local chat row is found by the chat partner's user id, not
                                // by the conversation id.
                                DatabaseUtil.updateChat(StrangerChatActivity.this, values, chatDetail.getChatObjId());

                                Intent intent = new Intent();
                                intent.setAction("action.info.refresh");
                                sendBroadcast(intent);
                            } else {
                                Log.e("once", responseError.getErrMsg());
                                logTd("setMessageReaded", "exception:" + responseError.getErrMsg());
                            }
                        }
                    });
        } else if (chatDetail != null && chatDetail.getBadge() == 0) {
            // No server request is needed here; the stored badge is written as 0 again and
            // listeners are still told to refresh.
            ContentValues values = new ContentValues();
            values.put("badge", 0);
            DatabaseUtil.updateChat(StrangerChatActivity.this, values, chatDetail.getChatObjId());

            Intent intent = new Intent();
            intent.setAction("action.info.refresh");
            sendBroadcast(intent);
        }
    }

    /**
     * Gives a list inside a scrolling layout a height that fits all its rows. It sums each row's
     * measured height; if that fails or sums to 0, it uses dimen y30 times count plus 1. Dividers
     * are then added: three rows of 40 px with a 1 px divider give 120 + 2 × 1 = 122. With the
     * fallback at 30 px, three rows give 30 × 4 = 120 before dividers. When both results are 0 the
     * height is left unchanged.
     */
    private void setPullLvHeight(ListView pull, BaseAdapter adapter) {
        int defaultHeight, totalHeight = 0;

        try {
            int len = adapter.getCount();

            for (int i = 0; i < len; i++) {
                // Each row is inflated fresh with no recycled view, so every item is measured from
                // scratch.
                View listItem = adapter.getView(i, null, pull);
                // measure(0, 0) passes UNSPECIFIED specs for both sizes, so each row reports its
                // natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
        } catch (Exception ex) {
            totalHeight = 0;
        }

        if (totalHeight == 0) {
            try {
                defaultHeight = (resources != null ? (int) resources.getDimension(R.dimen.y30) : 0);
            } catch (Exception ex) {
                defaultHeight = 0;
            }

            if (defaultHeight > 0) {
                totalHeight = defaultHeight * (adapter.getCount() + 1);
            }
        }

        if (totalHeight != 0) {
            ViewGroup.LayoutParams params = pull.getLayoutParams();
            // pull.getCount() matches the adapter count because setAdapter ran before this call.
            params.height = totalHeight
                    + (pull.getDividerHeight() * (pull.getCount() - 1));
            pull.setLayoutParams(params);
        }
    }

    /**
     * Fetches the answers for quesationId. A non-empty list opens the answer picker; an empty list
     * marked as the last one shows the question panel with its list area hidden; an error or a
     * null list changes nothing.
     */
    private void getAnswerList() {
        logTd("getAnswerList", "getAnswerList");

        dataService.answerList(quesationId, dataService.new ServiceCallback<AnswerList>() {
            @Override
            public void onFinished(AnswerList answerList) {
                super.onFinished(answerList);
                if (answerList.getErrCode() == 0) {
                    answers = answerList.getAnswerList();

                    if (answers != null) {
                        if (answers.size() > 0) {
                            fillingAnswerList();
                        } else if (answers.size() == 0 && answerList.getIsLastOne() == 1) {
                            quesationLL.setVisibility(View.VISIBLE);
                            quesationListLL.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the answer list in the question panel and sizes it to fit. Picking an answer sends it
     * as a type-5 message with the answer id in attr1. The row and a prompt row appear at once,
     * the message is saved locally and sent, and a successful reply closes the panel and takes the
     * server's chat detail.
     */
    private void fillingAnswerList() {
        logTd("fillingAnswerList", "fillingAnswerList");

        quesationLL.setVisibility(View.VISIBLE);

        AnswerAdapter answerAdapter = new AnswerAdapter();
        quesationLV.setAdapter(answerAdapter);

        setPullLvHeight(quesationLV, answerAdapter);

        quesationLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // The position indexes the answers field, which is the list the adapter was built
                // from.
                final Answer answer = answers.get(position);

                final Message message = new Message();
                message.setClientMessageId(UUID.randomUUID().toString());
                message.setToUserId(chatDetail.getChatObjId());
                message.setMessageType(5);
                message.setMessageContent(answer.getAnswerContent());
                message.setClientType(1);
                message.setAttr1("" + answer.getAnswerId());
                message.setAttr2("");
                message.setAttr3("reply");

                // Counted at once so that onRefresh offsets skip the row saved below.
                messageNum = messageNum + 1;

                // Current time is taken in whole seconds, the same unit as messageTime, and
                // compared with a 600 second gap.
                if (Double.compare(((System.currentTimeMillis()) / 1000L)
                                - 600L, messageTime) > 0) {
                    try {
                        ChatMessage chatMessage = new ChatMessage(false, false, 8,
                                format.format(new Date(System.currentTimeMillis())).getBytes("UTF-8"), "",
                                "", UUID.randomUUID().toString());
                        chatMessageList.add(chatMessage);
                    } catch (Exception ex) {
                        if (ex.getMessage() != null) {
                            Log.e("fillingQuesationList1", ex.getMessage());
                            logTd("fillingQuesationList", "exception1:" + ex.getMessage());
                        }
                    }
                }

                boolean female;

                if (sex == 0) {
                    female = true;
                } else {
                    female = false;
                }

                try {
                    ChatMessage chatMessage = new ChatMessage(false, female, message.getMessageType(),
                            message.getMessageContent().getBytes("UTF-8"), message.getAttr1(), message.getAttr2(),
                            message.getClientMessageId());
                    chatMessageList.add(chatMessage);
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        Log.e("fillingQuesationList2", ex.getMessage());
                        logTd("fillingQuesationList", "exception2:" + ex.getMessage());
                    }
                }

                // Set to the local send time, so the next message's time row is measured from this
                // send.
                messageTime = ((System.currentTimeMillis()) / 1000L);

                try {
                    String systemStr;

                    // The prompt after an answer depends on status 5; the question picker tests
                    // status 4 for its own prompt.
                    if (chatDetail.getStatus() == 5) {
                        systemStr = getResources().
                                getString(R.string.once_message_type_wait_send_gift_add_friend_text);
                    } else {
                        systemStr = getResources().
                                getString(R.string.once_message_type_wait_reply_text);
                    }

                    ChatMessage chatMessage = new ChatMessage(false, false, 99,
                            systemStr.getBytes("UTF-8"), "", "", UUID.randomUUID().toString());
                    chatMessageList.add(chatMessage);
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        Log.e("fillingQuesationList3", ex.getMessage());
                        logTd("fillingQuesationList", "exception3:" + ex.getMessage());
                    }
                }

                chatAdapter.setChatMessageList(chatMessageList);
                chatAdapter.notifyDataSetChanged();
                chatLV.setSelection(chatLV.getBottom());

                // Saved before sending, so the row exists when the success handler updates it by
                // client message id.
                DatabaseUtil.saveMessage(StrangerChatActivity.this, Util.getUserId(StrangerChatActivity.this), message);

                dataService.messageSend(
                        new Gson().toJson(message),
                        dataService.new ServiceCallback<MessageGet>() {
                            public void onFinished(MessageGet messageGet) {
                                super.onFinished(messageGet);
                                if (messageGet.getErrCode() == 0) {
                                    quesationLL.setVisibility(View.GONE);

                                    // The server's chat detail replaces the local one, so
                                    // datingProcess below and later sends use the new status.
                                    chatDetail = messageGet.getChatDetail();

                                    Message message = messageGet.getMessageDetail();

                                    ContentValues cv = new ContentValues();
                                    cv.put("clientMessageId", message.getClientMessageId());
                                    cv.put("messageType", message.getMessageType());
                                    cv.put("messageContent", message.getMessageContent());
                                    cv.put("attr1", message.getAttr1());
                                    cv.put("attr2", message.getAttr2());
                                    cv.put("attr3", message.getAttr3());
                                    cv.put("messageId", message.getMessageId());
                                    cv.put("conversationId", message.getConversationId());
                                    cv.put("fromUserId", message.getFromUserId());
                                    cv.put("createTime", message.getCreateTime());
                                    cv.put("createTimeStamp", message.getCreateTimeStamp());
                                    // The server echoes the client message id, which finds the
                                    // pending local row; that row then receives the server's ids,
                                    // conversation and times.
                                    DatabaseUtil.updateMessage(StrangerChatActivity.this, cv, message.getClientMessageId());

                                    DatabaseUtil.saveChat(StrangerChatActivity.this,
                                            Util.getUserId(StrangerChatActivity.this), chatDetail);

                                    Intent intent = new Intent();
                                    intent.setAction("action.info.refresh");
                                    sendBroadcast(intent);

                                    // The reply may move the chat into hot status, which
                                    // datingProcess reacts to.
                                    datingProcess();
                                } else {
                                    // The sent row stays on screen and in the local database even
                                    // though the send failed.
                                    Toast.makeText(StrangerChatActivity.this,
                                            resources.getString(R.string.once_message_send_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
    }

    /**
     * 获取该会话问题列表
     */
    private void getQuesationList() {
        // Fetches the questions for the current conversation and handles the result the same way
        // as the answer fetch: a non-empty list opens the picker, an empty last list shows the
        // panel without its list area, and anything else changes nothing.
        logTd("getQuesationList", "getQuesationList");

        dataService.quesationList(chatDetail.getConversationId(),
                dataService.new ServiceCallback<QuesationList>() {
                    @Override
                    public void onFinished(QuesationList quesationList) {
                        super.onFinished(quesationList);
                        if (quesationList.getErrCode() == 0) {
                            quesations = quesationList.getQuestionList();

                            if (quesations != null) {
                                if (quesations.size() > 0) {
                                    fillingQuesationList();
                                } else if (quesations.size() == 0 && quesationList.getIsLastOne() == 1) {
                                    quesationLL.setVisibility(View.VISIBLE);
                                    quesationListLL.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 填充问题列表
     */
    private void fillingQuesationList() {
        // Shows the question list and sizes it to fit. Picking a question sends it as a type-4
        // message with the question id in attr1, appends the row and a prompt row, saves the
        // message, and on success closes the panel and stores the server's copy, like the answer
        // picker.
        logTd("fillingQuesationList", "fillingQuesationList");

        quesationLL.setVisibility(View.VISIBLE);

        QuesationAdapter quesationAdapter = new QuesationAdapter();
        quesationLV.setAdapter(quesationAdapter);

        setPullLvHeight(quesationLV, quesationAdapter);

        quesationLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // The position indexes the quesations field, which backs the adapter built above.
                final Quesation quesation = quesations.get(position);

                final Message message = new Message();
                message.setClientMessageId(UUID.randomUUID().toString());
                message.setToUserId(chatDetail.getChatObjId());
                message.setMessageType(4);
                message.setMessageContent(quesation.getQuestionContent());
                message.setClientType(1);
                message.setAttr1("" + quesation.getQuestionId());
                message.setAttr2("");
                message.setAttr3("reply");

                messageNum = messageNum + 1;

                if (Double.compare(((System.currentTimeMillis()) / 1000L)
                        - 600L, messageTime) > 0) {
                    try {
                        ChatMessage chatMessage = new ChatMessage(false, false, 8,
                                format.format(new Date(System.currentTimeMillis())).getBytes("UTF-8"), "",
                                "", UUID.randomUUID().toString());
                        chatMessageList.add(chatMessage);
                    } catch (Exception ex) {
                        if (ex.getMessage() != null) {
                            Log.e("fillingQuesationList1", ex.getMessage());
                            logTd("fillingQuesationList", "exception1:" + ex.getMessage());
                        }
                    }
                }

                boolean female;

                if (sex == 0) {
                    female = true;
                } else {
                    female = false;
                }

                try {
                    ChatMessage chatMessage = new ChatMessage(false, female, message.getMessageType(),
                            message.getMessageContent().getBytes("UTF-8"), message.getAttr1(), message.getAttr2(),
                            message.getClientMessageId());
                    chatMessageList.add(chatMessage);
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        Log.e("fillingQuesationList2", ex.getMessage());
                        logTd("fillingQuesationList", "exception2:" + ex.getMessage());
                    }
                }

                messageTime = ((System.currentTimeMillis()) / 1000L);

                try {
                    String systemStr;

                    // Here status 4 selects the waiting-for-gift prompt; any other status shows
                    // the waiting-for-reply prompt.
                    if (chatDetail.getStatus() == 4) {
                        systemStr = getResources().
                                getString(R.string.once_message_type_wait_receive_gift_add_friend_text);
                    } else {
                        systemStr = getResources().
                                getString(R.string.once_message_type_wait_reply_text);
                    }

                    ChatMessage chatMessage = new ChatMessage(false, false, 99,
                            systemStr.getBytes("UTF-8"), "", "", UUID.randomUUID().toString());
                    chatMessageList.add(chatMessage);
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        Log.e("fillingQuesationList3", ex.getMessage());
                        logTd("fillingQuesationList", "exception3:" + ex.getMessage());
                    }
                }

                chatAdapter.setChatMessageList(chatMessageList);
                chatAdapter.notifyDataSetChanged();
                chatLV.setSelection(chatLV.getBottom());

                // Saved before the network call so the success handler can update the row by its
                // client message id.
                DatabaseUtil.saveMessage(StrangerChatActivity.this, Util.getUserId(StrangerChatActivity.this), message);

                dataService.messageSend(
                        new Gson().toJson(message),
                        dataService.new ServiceCallback<MessageGet>() {
                            public void onFinished(MessageGet messageGet) {
                                super.onFinished(messageGet);
                                if (messageGet.getErrCode() == 0) {
                                    quesationLL.setVisibility(View.GONE);

                                    // The server's chat detail becomes current before
                                    // datingProcess runs below.
                                    chatDetail = messageGet.getChatDetail();

                                    Message message = messageGet.getMessageDetail();

                                    ContentValues cv = new ContentValues();
                                    cv.put("clientMessageId", message.getClientMessageId());
                                    cv.put("messageType", message.getMessageType());
                                    cv.put("messageContent", message.getMessageContent());
                                    cv.put("attr1", message.getAttr1());
                                    cv.put("attr2", message.getAttr2());
                                    cv.put("attr3", message.getAttr3());
                                    cv.put("messageId", message.getMessageId());
                                    cv.put("conversationId", message.getConversationId());
                                    cv.put("fromUserId", message.getFromUserId());
                                    cv.put("createTime", message.getCreateTime());
                                    cv.put("createTimeStamp", message.getCreateTimeStamp());
                                    DatabaseUtil.updateMessage(StrangerChatActivity.this, cv, message.getClientMessageId());

                                    DatabaseUtil.saveChat(StrangerChatActivity.this,
                                            Util.getUserId(StrangerChatActivity.this), chatDetail);

                                    Intent intent = new Intent();
                                    intent.setAction("action.info.refresh");
                                    sendBroadcast(intent);

                                    datingProcess();
                                } else {
                                    Toast.makeText(StrangerChatActivity.this,
                                            resources.getString(R.string.once_message_send_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
    }

    /**
     * 添加聊天消息
     */
    private void addMessage() {
        // Runs on each chat refresh broadcast. It fetches the user's chat list and, for each entry
        // whose conversation id matches the open one, loads that conversation's unread messages.
        // An error in the list request is only logged.
        logTd("addMessage", "addMessage");
        dataService.getChatList(dataService.new ServiceCallback<ChatList>() {
            public void onFinished(ChatList chatList) {
                super.onFinished(chatList);
                if (chatList.getErrCode() == 0) {
                    List<ChatIDs> chatIDs = chatList.getChatList();

                    if (chatIDs != null && chatIDs.size() > 0) {
                        for (int i = 0; i < chatIDs.size(); i++) {
                            // Entries for other conversations are ignored; this screen only pulls
                            // its own messages.
                            if (chatIDs.get(i).getConversationId() == chatDetail.getConversationId()) {
                                updateMessage(chatIDs.get(i).getConversationId());
                            }
                        }
                    }
                } else {
                    Log.e("once", chatList.getErrMsg());
                    logTd("addMessage", "error:" + chatList.getErrMsg());
                }
            }
        });
    }

    /**
     * Fetches unread messages for the given conversation and replaces chatDetail even when none
     * arrive. New messages are counted into messageNum, stored, and then shown by refreshUI, which
     * reads them back from the database.
     */
    private void updateMessage(int conversationId) {
        logTd("updateMessage", "updateMessage");

        dataService.getUnreadMessageList(conversationId, dataService.new ServiceCallback<MessageList>() {
            public void onFinished(MessageList messageList) {
                super.onFinished(messageList);
                if (messageList.getErrCode() == 0) {
                    chatDetail = messageList.getChatDetail();

                    int messageSize = messageList.getMessageList().size();

                    if (messageSize > 0) {
                        // Counting them keeps onRefresh offsets past the rows that are about to be
                        // displayed.
                        messageNum = messageNum + messageSize;

                        // refreshUI reads the new messages back from the local database.
                        DatabaseUtil.saveMessageList(StrangerChatActivity.this,
                                Util.getUserId(StrangerChatActivity.this), messageList.getMessageList());

                        refreshUI(messageSize);
                    }
                } else {
                    Log.e("once", messageList.getErrMsg());
                    logTd("updateMessage", "error:" + messageList.getErrMsg());
                }
            }
        });
    }

    /**
     * Appends the newest unReadNum stored rows that are not already on screen, working in the
     * background and refreshing on the main thread. Rows are requested as "0,n" and walked from
     * the last index to index 0, like messageList. A row is skipped when its client id matches one
     * of the last five display rows, which covers messages this screen has already sent and shown.
     */
    private void refreshUI(int unReadNum) {
        new AsyncTask<Integer, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Integer... params) {
                boolean refresh = false;

                // Cleared per batch so that the broadcast below reflects only these rows.
                isGift = false;

                List<Message> messages = DatabaseUtil.getMessage(StrangerChatActivity.this,
                        Util.getUserId(StrangerChatActivity.this),
                        chatDetail.getConversationId(), "0," + params[0]);
                if (messages != null && messages.size() > 0) {
                    int i, j, myID = Util.getUserId(StrangerChatActivity.this);

                    int length;

                    for (i = messages.size() - 1; i >= 0; i--) {
                        boolean isHas = false;

                        if (Double.compare(Double.parseDouble(messages.get(i).getCreateTimeStamp())
                                - 600.0, messageTime) > 0) {
                            try {
                                ChatMessage chatMessage = new ChatMessage(false, false, 8,
                                        messages.get(i).getCreateTime().getBytes("UTF-8"), messages.get(i).getAttr1(),
                                        messages.get(i).getAttr2(), messages.get(i).getClientMessageId());
                                chatMessageList.add(chatMessage);
                            } catch (Exception ex) {
                                if (ex.getMessage() != null) {
                                    Log.e("messageList1", ex.getMessage());
                                    logTd("messageList", "exception1:" + ex.getMessage());
                                }
                            }
                        }

                        // 只在最近5条消息中查重
                        if (chatMessageList.size() - 5 < 0) {
                            // Example: with 3 rows on screen the search covers indexes 2 to 0;
                            // with 12 rows it covers indexes 11 to 7.
                            length = 0;
                        } else {
                            length = chatMessageList.size() - 5;
                        }

                        for (j = chatMessageList.size() - 1; j >= length; j--) {
                            // Only the newest five rows of the on-screen list are searched for the
                            // same client message id, and a match skips the message. A match
                            // further back is not looked for. Time rows carry the id of the
                            // message they stand before, so they are not matched.
                            if (chatMessageList.get(j).messageType != 8
                                    && messages.get(i).getClientMessageId().equals(chatMessageList.get(j).clientMessageId)) {
                                isHas = true;
                                break;
                            }
                        }

                        if (!isHas) {
                            if (!isGift) {
                                if (3 == messages.get(i).getMessageType()) {
                                    isGift = true;
                                }
                            }

                            boolean isReceived;
                            if (messages.get(i).getFromUserId() == myID) {
                                isReceived = false;
                            } else {
                                isReceived = true;
                            }

                            boolean female;

                            if (sex == 0) {
                                female = true;
                            } else {
                                female = false;
                            }

                            try {
                                ChatMessage chatMessage = new ChatMessage(isReceived, female, messages.get(i).getMessageType(),
                                        messages.get(i).getMessageContent().getBytes("UTF-8"), messages.get(i).getAttr1(),
                                        messages.get(i).getAttr2(), messages.get(i).getClientMessageId());
                                chatMessageList.add(chatMessage);
                            } catch (Exception ex) {
                                if (ex.getMessage() != null) {
                                    Log.e("messageList2", ex.getMessage());
                                    logTd("messageList", "exception2:" + ex.getMessage());
                                }
                            }

                            // Updated only for rows actually added, so skipped duplicates do not
                            // move the time gap.
                            messageTime = Double.parseDouble(messages.get(i).getCreateTimeStamp());
                        }
                    }

                    // True whenever the database returned rows, even if every one was a duplicate,
                    // so the list is still refreshed and read marking still runs.
                    refresh = true;

                    lastMessageTime = messages.get(0).getCreateTimeStamp();

                    // Unlike messageList, this path only adds the waiting-for-reply prompt, and
                    // only when the newest row is the user's own message of type 6, 4 or 5.
                    if ((messages.get(0).getMessageType() == 6 ||
                            messages.get(0).getMessageType() == 4 ||
                            messages.get(0).getMessageType() == 5)
                            && messages.get(0).getFromUserId() == myID) {
                        try {
                            ChatMessage chatMessage = new ChatMessage(false, false, 99,
                                    getResources().getString(R.string.once_message_type_wait_reply_text).getBytes("UTF-8"), "", "",
                                    UUID.randomUUID().toString());
                            chatMessageList.add(chatMessage);
                        } catch (Exception ex) {
                            if (ex.getMessage() != null) {
                                Log.e("refreshUI", ex.getMessage());
                                logTd("refreshUI", "refreshUI:" + ex.getMessage());
                            }
                        }
                    }
                }

                return refresh;
            }

            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);

                // Nothing is refreshed when the database returned no rows.
                if (result) {
                    if (isGift) {
                        Intent intent = new Intent("action.info.edit");
                        sendBroadcast(intent);
                    }

                    try {
                        chatAdapter.setChatMessageList(chatMessageList);
                        chatAdapter.notifyDataSetChanged();
                        chatLV.setSelection(chatLV.getBottom());

                        setMessageReaded(chatDetail);

                        datingProcess();
                    } catch (Exception ex) {
                        if (ex.getMessage() != null) {
                            logTd("messageList", "exception:" + ex.getMessage());
                        }
                    }
                }
            }
        }.execute(unReadNum);
    }

    /**
     * Dispatches clicks by view id. Back and the VIP text both finish the screen; the gift text
     * and gift icon both open the gift screen, differing in the isAddFriend flag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ll:
                finish();
                break;
            case R.id.send_gift_add_friend_tv:
                giftSend(true);
                break;
            // Switches between text and voice input and always closes the attachment panel first.
            // Voice mode hides the keyboard and the input; text mode shows the input, focuses it
            // and opens the keyboard.
            case R.id.voice_or_text_iv:
                addIsAdd = true;

                addOrTextIV.setImageResource(R.drawable.btn_plus_3);

                addLL.setVisibility(View.GONE);

                if (voiceIsVoice) {
                    voiceIsVoice = false;

                    hideKeyboard(voiceOrTextIV);

                    voiceOrTextIV.setImageResource(R.drawable.btn_keyboard_3);

                    messageET.setVisibility(View.GONE);

                    voiceBtn.setVisibility(View.VISIBLE);
                } else {
                    voiceIsVoice = true;

                    messageET.setVisibility(View.VISIBLE);

                    voiceBtn.setVisibility(View.GONE);

                    messageET.requestFocus();

                    showKeyboard(messageET);

                    voiceOrTextIV.setImageResource(R.drawable.btn_voice_3);
                }
                break;
            // Always returns to text mode first, then toggles the attachment panel. Opening it
            // hides the keyboard and shows the panel 100 ms later instead of in the same step;
            // closing it hides the panel and reopens the keyboard.
            case R.id.add_or_text_iv:
                voiceIsVoice = true;

                messageET.setVisibility(View.VISIBLE);

                voiceBtn.setVisibility(View.GONE);

                messageET.requestFocus();

                voiceOrTextIV.setImageResource(R.drawable.btn_voice_3);

                if (addIsAdd) {
                    addIsAdd = false;

                    addOrTextIV.setImageResource(R.drawable.btn_keyboard_3);

                    hideKeyboard(addOrTextIV);

                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    addLL.setVisibility(View.VISIBLE);
                                }
                            }, 100);
                } else {
                    addIsAdd = true;

                    addOrTextIV.setImageResource(R.drawable.btn_plus_3);

                    addLL.setVisibility(View.GONE);

                    showKeyboard(messageET);
                }
                break;
            case R.id.message_send_iv:
                friendMessageSend();
                break;
            case R.id.camera_iv:
                photoTake();
                break;
            case R.id.photo_iv:
                photoSend();
                break;
            case R.id.gift_iv:
                giftSend(false);
                break;
            case R.id.chat_with_vip_tv:
                Intent intent = new Intent(StrangerChatActivity.this, ChargeActivity.class);
                intent.putExtra("friendId", friendInfo.getUserId());
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Prepares an empty JPEG in the once_cache folder, named after the current time, and opens a
     * camera app that writes into it. The path is kept in photoPath for request 444. Any exception
     * clears photoPath, and onActivityResult then ignores the camera result.
     */
    private void photoTake() {
        logTd("photoTake", "photoTake");
        try {
            // create folder
            File appDir = new File(Util.getStorageDirectory() + "/once_cache");

            if (!appDir.exists()) {
                // mkdir makes only the last folder level, so the storage directory itself has to
                // exist already.
                appDir.mkdir();
            }

            String fileName = Util.getCurrTime() + ".jpg";
            File outputImage = new File(appDir, fileName);

            if (outputImage.exists()) {
                outputImage.delete();
            }

            outputImage.createNewFile();

            photoPath = outputImage.getAbsolutePath();

            Uri imgUri = Uri.fromFile(outputImage);

            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // "output" is the key camera apps read for the target file URI, the same string as
            // MediaStore.EXTRA_OUTPUT.
            intent.putExtra("output", imgUri);

            // The request is only started when some installed activity can handle the capture
            // intent; otherwise nothing happens and photoPath stays set.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 444);
            }
        } catch (Exception e) {
            photoPath = null;
            if (e.getMessage() != null) {
                Log.e("dispatchTakePict:", e.getMessage());
            }
        }
    }

    /**
     * Opens a picker for any image type; the chosen content URI comes back under request 333.
     */
    private void photoSend() {
        logTd("photoSend", "photoSend");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 333);
    }

    /**
     * Opens GiftSendActivity for the chat partner with the add-friend flag of the button that was
     * tapped. The result comes back as request 222 and is handled in onActivityResult.
     */
    private void giftSend(boolean isAddFriend) {
        logTd("giftSend", "giftSend");

        Intent giftIntent = new Intent(this, GiftSendActivity.class);
        giftIntent.putExtra("friendId", chatDetail.getChatObjId());
        giftIntent.putExtra("isAddFriend", isAddFriend);
        giftIntent.putExtra("greeted", true);
        startActivityForResult(giftIntent, 222);
    }

    /**
     * Sends a type-7 message with attr3 "add" and shows nothing locally. On success it closes the
     * question panel, shows the send bar and copies the returned chat detail fields into the
     * stored chat row, keyed by the current partner id.
     */
    private void addFriend() {
        logTd("addFriend", "addFriend");

        Message message = new Message();
        message.setClientMessageId(UUID.randomUUID().toString());
        message.setToUserId(chatDetail.getChatObjId());
        message.setMessageType(7);
        message.setMessageContent("");
        message.setAttr1("");
        message.setAttr2("");
        message.setAttr3("add");

        dataService.messageSend(
                new Gson().toJson(message),
                dataService.new ServiceCallback<MessageGet>() {
                    public void onFinished(MessageGet messageGet) {
                        super.onFinished(messageGet);
                        if (messageGet.getErrCode() == 0) {
                            quesationLL.setVisibility(View.GONE);
                            messageSendLL.setVisibility(View.VISIBLE);

                            ChatDetail detail = messageGet.getChatDetail();

                            ContentValues cv = new ContentValues();
                            cv.put("chatObjId", detail.getChatObjId());
                            cv.put("conversationId", detail.getConversationId());
                            // The stored time is in milliseconds, while message timestamps on this
                            // screen are in seconds.
                            cv.put("isLaunch", detail.isLaunch());
                            cv.put("friendStatus", detail.getFriendStatus());
                            cv.put("badge", detail.getBadge());
                            cv.put("status", detail.getStatus());
                            cv.put("time", System.currentTimeMillis());
                            // chatDetail itself is not replaced here; only the database row gets
                            // the new values.
                            DatabaseUtil.updateChat(StrangerChatActivity.this, cv, chatDetail.getChatObjId());

                            Intent intent = new Intent();
                            intent.setAction("action.info.refresh");
                            sendBroadcast(intent);
                        }
                    }
                });
    }

    /**
     * Starts a new recording on each press. It ensures the voice cache folder exists, picks a new
     * UUID for the file name and upload key, and runs a SpeexRecorder on its own thread. When the
     * folder cannot be created, nothing is recorded and voiceSend later works with the previous
     * recorder, if any.
     */
    private void voiceRecording() {
        logTd("voiceRecording", "voiceRecording");

        String out_file_path = Util.getStorageDirectory().getPath() + "/once_cache/voice";

        File dir = new File(out_file_path);
        if (!dir.exists() && !dir.mkdirs()) {
            logTd("voiceRecording", "can not mkdirs");
        } else {
            voiceKey = UUID.randomUUID().toString();
            voicePath = out_file_path + "/" + voiceKey + ".spx";
            recorderInstance = new SpeexRecorder(voicePath);
            Thread th = new Thread(recorderInstance);
            th.start();

            recorderStartTime = System.currentTimeMillis();
            // Start time is taken just before recording is switched on, so voiceSend measures from
            // this moment.
            recorderInstance.setRecording(true);
        }
    }

    /**
     * Stops the recording and sends it when it lasted at least one whole second. It first asks the
     * server for an upload token, uploads the .spx file under voiceKey, and on success hands a
     * type-2 message to messageShowAndSave. A failed token request or upload is only logged.
     */
    private void voiceSend() {
        logTd("voiceSend", "voiceSend");

        if (recorderInstance != null) {
            // Integer division truncates: 2500 ms gives 2 seconds and 900 ms gives 0, so presses
            // shorter than one second send nothing.
            recorderTime = ((System.currentTimeMillis() - recorderStartTime) / 1000L);

            recorderInstance.setRecording(false);

            if (recorderTime != 0) {
                BaseHttpClient client = new BaseHttpClient(
                        new BaseHttpClient.HttpCallBack() {
                            public void callBack(String string) {
                                JSONObject jsonObject;
                                try {
                                    jsonObject = new JSONObject(string);
                                    if (jsonObject.getInt("errCode") == 0) {
                                        Map<String, String> map = new HashMap<>();
                                        // Custom upload variable that marks this file as imageType
                                        // 4.
                                        map.put("x:imageType", "4");

                                        uploadManager.put(voicePath, voiceKey, jsonObject.getString("token"),
                                                new UpCompletionHandler() {
                                                    @Override
                                                    public void complete(String key, ResponseInfo info, JSONObject res) {
                                                        if (info.isOK()) {
                                                            Message message = new Message();
                                                            message.setClientMessageId(UUID.randomUUID().toString());
                                                            message.setToUserId(chatDetail.getChatObjId());
                                                            message.setMessageType(2);
                                                            message.setMessageContent(key);
                                                            message.setClientType(1);
                                                            // The duration in seconds travels with the message
                                                            // in attr1.
                                                            message.setAttr1("" + recorderTime);
                                                            message.setAttr2("");
                                                            message.setAttr3("voice");

                                                            messageShowAndSave(message);
                                                        } else {
                                                            Log.e("once", "voice upload failed");
                                                            logTd("voiceSend", "voice upload failed");
                                                        }
                                                    }
                                                }, new UploadOptions(map, null, false, null, null));
                                    } else {
                                        Log.e("once", "token get failed");
                                        logTd("voiceSend", "token get failed");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                // The token endpoint is called with the stored access token appended as a query
                // parameter.
                client.exec("https://api.chatapp.example/v12/common/qiniu_token?access-token="
                        + Util.getAccessToken(this));
            }
        }
    }

    /**
     * 实现获取键盘输入，并将其隐藏
     */
    private void hideKeyboard(View view) {
        // Needs any view in the window, since only its window token is used.
        logTd("hideKeyboard", "hideKeyboard");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 隐藏键盘
    }

    /**
     * Flag 0 asks for the keyboard with no extra behavior; the view should already have focus.
     */
    private void showKeyboard(View view) {
        logTd("showKeyboard", "showKeyboard");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0); // 开启键盘
    }

    /**
     * Pairs with the registerReceiver call in init.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
    }

    /**
     * Sends the input text as a type-0 message. The row is shown and saved at once and the input
     * is cleared only after the server accepts it. On failure the text stays in the input, a
     * returned chat detail is applied, and a toast appears.
     */
    private void friendMessageSend() {
        logTd("friendMessageSend", "friendMessageSend");
        final Message message = new Message();
        message.setClientMessageId(UUID.randomUUID().toString());
        message.setToUserId(chatDetail.getChatObjId());
        message.setMessageType(0);
        message.setMessageContent(messageET.getText().toString());
        message.setClientType(1);
        message.setAttr1("");
        message.setAttr2("");
        message.setAttr3("text");

        // Counted before sending so onRefresh offsets include the row saved below.
        messageNum = messageNum + 1;

        if (Double.compare(((System.currentTimeMillis()) / 1000L)
                - 600L, messageTime) > 0) {
            try {
                ChatMessage chatMessage = new ChatMessage(false, false, 8,
                        format.format(new Date(System.currentTimeMillis())).getBytes("UTF-8"), "",
                        "", UUID.randomUUID().toString());
                chatMessageList.add(chatMessage);
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    Log.e("friendMessageSend", ex.getMessage());
                    logTd("friendMessageSend", "exception1:" + ex.getMessage());
                }
            }
        }

        boolean female;

        if (sex == 0) {
            female = true;
        } else {
            female = false;
        }

        try {
            ChatMessage chatMessage = new ChatMessage(false, female, message.getMessageType(),
                    message.getMessageContent().getBytes("UTF-8"), message.getAttr1(), message.getAttr2(),
                    message.getClientMessageId());
            chatMessageList.add(chatMessage);
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                logTd("friendMessageSend", "exception2:" + ex.getMessage());
            }
        }

        messageTime = ((System.currentTimeMillis()) / 1000L);

        chatAdapter.setChatMessageList(chatMessageList);
        chatAdapter.notifyDataSetChanged();
        chatLV.setSelection(chatLV.getBottom());

        DatabaseUtil.saveMessage(StrangerChatActivity.this, Util.getUserId(StrangerChatActivity.this), message);

        dataService.messageSend(
                new Gson().toJson(message),
                dataService.new ServiceCallback<MessageGet>() {
                    public void onFinished(MessageGet messageGet) {
                        super.onFinished(messageGet);
                        if (messageGet.getErrCode() == 0) {
                            // Clearing the text fires textWatcher, which hides the send icon
                            // again.
                            messageET.setText("");

                            keyFlag = false;

                            Message message = messageGet.getMessageDetail();

                            ContentValues cv = new ContentValues();
                            cv.put("clientMessageId", message.getClientMessageId());
                            cv.put("messageType", message.getMessageType());
                            cv.put("messageContent", message.getMessageContent());
                            cv.put("attr1", message.getAttr1());
                            cv.put("attr2", message.getAttr2());
                            cv.put("attr3", message.getAttr3());
                            cv.put("messageId", message.getMessageId());
                            cv.put("conversationId", message.getConversationId());
                            cv.put("fromUserId", message.getFromUserId());
                            cv.put("createTime", message.getCreateTime());
                            cv.put("createTimeStamp", message.getCreateTimeStamp());
                            DatabaseUtil.updateMessage(StrangerChatActivity.this, cv, message.getClientMessageId());

                            // The server's chat detail is stored in the database, but the
                            // chatDetail field keeps its old value on this path.
                            DatabaseUtil.saveChat(StrangerChatActivity.this,
                                    Util.getUserId(StrangerChatActivity.this), messageGet.getChatDetail());

                            Intent intent = new Intent();
                            intent.setAction("action.info.refresh");
                            sendBroadcast(intent);
                        } else {
                            // A failed send can still carry a new chat state, such as hot status,
                            // which is applied so datingProcess can update the bars.
                            if (messageGet.getChatDetail() != null) {
                                chatDetail = messageGet.getChatDetail();

                                datingProcess();
                            }

                            Toast.makeText(StrangerChatActivity.this,
                                    resources.getString(R.string.once_message_send_error),
                                    Toast.LENGTH_SHORT).show();

                            logTd("friendMessageSend", "error:" + messageGet.getErrMsg());
                        }
                    }
                });
    }

    /**
     * Only RESULT_OK results are handled. 222 is the gift screen, 333 the gallery pick and 444 the
     * camera shot; the last two go through MessagePhotoCheckActivity, which comes back as 666 or
     * 555 before the upload starts.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 222) {
                // A gift result closes the question panel whether or not it carries a message.
                if (quesationLL.getVisibility() == View.VISIBLE) {
                    quesationLL.setVisibility(View.GONE);
                }

                if (data != null) {
                    // The gift screen returns its send result as MessageGet JSON; its chat detail
                    // replaces the current one before any row is added.
                    MessageGet messageGet = new Gson().fromJson(data.getStringExtra("messageGet"), MessageGet.class);

                    chatDetail = messageGet.getChatDetail();

                    Message message = messageGet.getMessageDetail();

                    // The gift message is already sent, so it is only displayed here and not saved
                    // or sent again.
                    if (message != null) {
                        messageNum = messageNum + 1;

                        if (Double.compare(((System.currentTimeMillis()) / 1000L)
                                - 600L, messageTime) > 0) {
                            ChatMessage chatMessage = new ChatMessage(false, false, 8,
                                    format.format(new Date(System.currentTimeMillis())).getBytes(), "", "",
                                    UUID.randomUUID().toString());
                            chatMessageList.add(chatMessage);
                        }

                        boolean female;

                        if (sex == 0) {
                            female = true;
                        } else {
                            female = false;
                        }

                        ChatMessage chatMessage = new ChatMessage(false, female, message.getMessageType(),
                                message.getMessageContent().getBytes(), message.getAttr1(), message.getAttr2(),
                                message.getClientMessageId());
                        chatMessageList.add(chatMessage);

                        messageTime = ((System.currentTimeMillis()) / 1000L);

                        chatAdapter.setChatMessageList(chatMessageList);
                        chatAdapter.notifyDataSetChanged();
                        chatLV.setSelection(chatLV.getBottom());

                        datingProcess();
                    }
                }
            } else if (requestCode == 333) {
                if (data != null) {
                    // Kept as a string in photoUri, because galleryPhotoSendAndShow opens it
                    // later, after the check screen returns.
                    photoUri = data.getData().toString();

                    Intent intent = new Intent(StrangerChatActivity.this, MessagePhotoCheckActivity.class);
                    intent.putExtra("imageType", 333);
                    intent.putExtra("file_path", photoUri);
                    startActivityForResult(intent, 666);
                }
            } else if (requestCode == 444) {
                // photoPath is empty when photoTake failed, and then the camera result is dropped.
                if (!Util.isEmpty(photoPath)) {
                    Intent intent = new Intent(StrangerChatActivity.this, MessagePhotoCheckActivity.class);

                    intent.putExtra("imageType", 444);
                    intent.putExtra("file_path", photoPath);
                    startActivityForResult(intent, 555);
                }
            } else if (requestCode == 555) {
                // 555 follows a camera photo checked on the preview screen, and 666 a gallery
                // photo.
                photoSendAndShow();
            } else if (requestCode == 666) {
                galleryPhotoSendAndShow();
            }
        }
    }

    /**
     * Uploads the gallery image at photoUri. It gets a token, decodes the image, shrinks and
     * compresses it, uploads it under a random key with imageType 3, and on success sends a type-1
     * message whose content is the uploaded key. Any exception is logged under this method's name
     * and nothing is sent.
     */
    private void galleryPhotoSendAndShow() {
        logTd("galleryPhotoSendAndShow", "galleryPhotoSendAndShow");
        BaseHttpClient client = new BaseHttpClient(
                new BaseHttpClient.HttpCallBack() {
                    public void callBack(String string) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(string);
                            if (jsonObject.getInt("errCode") == 0) {
                                ContentResolver cr = getContentResolver();
                                Map<String, String> map = new HashMap<>();
                                map.put("x:imageType", "3");

                                String iconName = UUID.randomUUID().toString();

                                InputStream in = cr.openInputStream(Uri.parse(photoUri));
                                Bitmap picked = BitmapFactory.decodeStream(in);
                                in.close();
                                // resizeImage runs before put, and the compressImage call inside
                                // it sets messageImageW and messageImageH to the size of the bytes
                                // being uploaded.
                                uploadManager.put(resizeImage(picked), iconName,
                                        jsonObject.getString("token"),
                                        new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                                if (info.isOK()) {
                                                    Message message = new Message();
                                                    message.setClientMessageId(UUID.randomUUID().toString());
                                                    message.setToUserId(chatDetail.getChatObjId());
                                                    message.setMessageType(1);
                                                    message.setMessageContent(key);
                                                    message.setClientType(1);
                                                    // Width and height of the uploaded bitmap travel as
                                                    // attr1 and attr2 so the receiver knows the image
                                                    // size.
                                                    message.setAttr1("" + messageImageW);
                                                    message.setAttr2("" + messageImageH);
                                                    message.setAttr3("pic");

                                                    messageShowAndSave(message);
                                                } else {
                                                    Log.e("once", "head iamge upload failed");
                                                    logTd("galleryPhotoSendAndShow", "exception:head iamge upload failed");
                                                }
                                            }
                                        }, new UploadOptions(map, null, false, null, null));
                            } else {
                                Log.e("once", "token get failed");
                                logTd("galleryPhotoSendAndShow", "exception:token get failed");
                            }
                        } catch (Exception e) {
                            if (e.getMessage() != null) {
                                logTd("galleryPhotoSendAndShow", "exception:" + e.getMessage());
                            }
                        }
                    }
                });
        client.exec("https://api.chatapp.example/v12/common/qiniu_token?access-token="
                + Util.getAccessToken(this));
    }

    /**
     * Uploads the camera file at photoPath the same way as the gallery path: token, decode, resize
     * and compress, upload with imageType 3, then a type-1 message. The file is deleted once the
     * upload finishes, whether it succeeded or not.
     */
    private void photoSendAndShow() {
        logTd("photoSendAndShow", "photoSendAndShow");
        BaseHttpClient client = new BaseHttpClient(new BaseHttpClient.HttpCallBack() {
            public void callBack(String string) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(string);
                    if (jsonObject.getInt("errCode") == 0) {
                        Map<String, String> map = new HashMap<>();
                        map.put("x:imageType", "3");

                        String issueName = UUID.randomUUID().toString();

                        uploadManager.put(resizeImage(Util.decodeFile(photoPath)), issueName,
                                jsonObject.getString("token"),
                                new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key, ResponseInfo info, JSONObject res) {
                                        if (info.isOK()) {
                                            Message message = new Message();
                                            message.setClientMessageId(UUID.randomUUID().toString());
                                            message.setToUserId(chatDetail.getChatObjId());
                                            message.setMessageType(1);
                                            message.setMessageContent(key);
                                            message.setClientType(1);
                                            message.setAttr1("" + messageImageW);
                                            message.setAttr2("" + messageImageH);
                                            message.setAttr3("pic");

                                            messageShowAndSave(message);
                                        } else {
                                            Log.e("once", "issue iamge upload failed");
                                            logTd("photoSendAndShow", "exception:issue iamge upload failed");
                                        }

                                        // Runs in the completion handler, so the local file is
                                        // removed only after the uploader has finished with it.
                                        File file = new File(photoPath);
                                        file.delete();
                                    }
                                }, new UploadOptions(map, null, false, null, null));
                    } else {
                        Log.e("once", "token get failed");
                        logTd("photoSendAndShow", "exception:token get failed");
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        logTd("photoSendAndShow", "exception:" + e.getMessage());
                    }
                }
            }
        });
        client.exec("https://api.chatapp.example/v12/common/qiniu_token?access-token="
                + Util.getAccessToken(this));
    }

    /**
     * Shared by the voice and photo paths after their upload. It shows the message, possibly after
     * a time row, saves it locally and sends it. A success writes the server's copy over the
     * stored row; a failure applies any returned chat detail and shows a toast.
     */
    private void messageShowAndSave(final Message message) {
        logTd("messageShowAndSave", "messageShowAndSave");
        messageNum = messageNum + 1;
        // Same 600 second gap rule as the other senders, using the current time in seconds.
        if (Double.compare(((System.currentTimeMillis()) / 1000L)
                - 600L, messageTime) > 0) {
            ChatMessage chatMessage = new ChatMessage(false, false, 8,
                    format.format(new Date(System.currentTimeMillis())).getBytes(), "", "",
                    UUID.randomUUID().toString());
            chatMessageList.add(chatMessage);
        }

        boolean female;

        if (sex == 0) {
            female = true;
        } else {
            female = false;
        }

        ChatMessage chatMessage = new ChatMessage(false, female, message.getMessageType(),
                message.getMessageContent().getBytes(), message.getAttr1(), message.getAttr2(),
                message.getClientMessageId());
        chatMessageList.add(chatMessage);

        messageTime = ((System.currentTimeMillis()) / 1000L);

        chatAdapter.setChatMessageList(chatMessageList);
        chatAdapter.notifyDataSetChanged();
        chatLV.setSelection(chatLV.getBottom());

        // Saved before sending, so updateMessage below finds the row by client message id.
        DatabaseUtil.saveMessage(StrangerChatActivity.this, Util.getUserId(StrangerChatActivity.this), message);

        dataService.messageSend(
                new Gson().toJson(message),
                dataService.new ServiceCallback<MessageGet>() {
                    public void onFinished(MessageGet messageGet) {
                        super.onFinished(messageGet);
                        if (messageGet.getErrCode() == 0) {
                            Message message = messageGet.getMessageDetail();

                            ContentValues cv = new ContentValues();
                            cv.put("clientMessageId", message.getClientMessageId());
                            cv.put("messageType", message.getMessageType());
                            cv.put("messageContent", message.getMessageContent());
                            cv.put("attr1", message.getAttr1());
                            cv.put("attr2", message.getAttr2());
                            cv.put("attr3", message.getAttr3());
                            cv.put("messageId", message.getMessageId());
                            cv.put("conversationId", message.getConversationId());
                            cv.put("fromUserId", message.getFromUserId());
                            cv.put("createTime", message.getCreateTime());
                            cv.put("createTimeStamp", message.getCreateTimeStamp());
                            DatabaseUtil.updateMessage(StrangerChatActivity.this, cv, message.getClientMessageId());

                            DatabaseUtil.saveChat(StrangerChatActivity.this,
                                    Util.getUserId(StrangerChatActivity.this), messageGet.getChatDetail());

                            Intent intent = new Intent();
                            intent.setAction("action.info.refresh");
                            sendBroadcast(intent);
                        } else {
                            if (messageGet.getChatDetail() != null) {
                                chatDetail = messageGet.getChatDetail();

                                datingProcess();
                            }

                            Toast.makeText(StrangerChatActivity.this,
                                    resources.getString(R.string.once_message_send_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Shrinks a bitmap so a landscape image is at most 480 wide or a portrait one at most 800
     * tall, then JPEG-compresses it. Example: 1920 × 1080 gives a scale of 480 / 1920 = 0.25 and
     * 480 × 270; 600 × 1200 gives 800 / 1200 ≈ 0.667 and 400 × 800. A square image matches neither
     * branch and keeps its size.
     */
    public byte[] resizeImage(Bitmap bitmap) throws Exception {
        logTd("resizeImage", "resizeImage");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ww = 480f;// 这里设置宽度为480f
        float hh = 800f;// 这里设置高度为800f
        float be = 1;

        if (width > height && width > ww) {
            be = ww / width;
        } else if (height > width && height > hh) {
            be = hh / height;
        }

        Bitmap bitmap2;

        if (be != 1) {
            Matrix matrix = new Matrix();
            matrix.postScale(be, be); //长和宽放大缩小的比例
            // Filtering is on, so the scaled copy is smoothed rather than sampled from the nearest
            // pixels.
            bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        } else {
            bitmap2 = bitmap;
        }

        return compressImage(bitmap2);
    }

    public byte[] compressImage(Bitmap image) throws Exception {
        logTd("compressImage", "compressImage");
        // Recorded before encoding; the photo senders send these values as the message's width and
        // height.
        messageImageW = image.getWidth();
        messageImageH = image.getHeight();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // Because options is lowered after each compress, the first pass of the loop encodes at
        // 100 again; the later passes go 90, 80 and so on.
        int options = 100;
        // Integer division means the loop runs while the output is at least 101 × 1024 = 103424
        // bytes.
        while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb
            baos.reset(); // 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos); // 这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;// 每次都减少10
        }

        return baos.toByteArray();
    }

    /**
     * Loads up to 10 older stored rows from offset messageNum and puts them in front of the
     * current rows. Example: with messageNum 20 the query is "20,10", and a full page makes
     * messageNum 30. Time rows for this page use their own timer that starts at 0, so the first
     * older row always gets one. The spinner is stopped in every case, and the list is refreshed
     * without scrolling.
     */
    @Override
    public void onRefresh() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean refresh = false;

                List<Message> messages = DatabaseUtil.getMessage(StrangerChatActivity.this,
                        Util.getUserId(StrangerChatActivity.this),
                        chatDetail.getConversationId(),
                        messageNum + ",10");
                if (messages != null && messages.size() > 0) {
                    List<ChatMessage> moreMessageList = new ArrayList<>();

                    int i, myID;
                    double moreMessageTime = 0.0;

                    // Grown at once so the next pull continues after this page.
                    messageNum = messageNum + messages.size();

                    myID = Util.getUserId(StrangerChatActivity.this);

                    for (i = messages.size() - 1; i >= 0; i--) {
                        if (Double.compare(Double.parseDouble(messages.get(i).getCreateTimeStamp())
                                - 600.0, moreMessageTime) > 0) {
                            try {
                                // These time rows get a random id instead of the message's id.
                                ChatMessage chatMessage = new ChatMessage(false, false, 8,
                                        messages.get(i).getCreateTime().getBytes("UTF-8"), messages.get(i).getAttr1(),
                                        messages.get(i).getAttr2(), UUID.randomUUID().toString());
                                moreMessageList.add(chatMessage);
                            } catch (Exception ex) {
                                if (ex.getMessage() != null) {
                                    Log.e("messageList1", ex.getMessage());
                                    logTd("messageList", "exception1:" + ex.getMessage());
                                }
                            }
                        }

                        boolean isReceived;
                        if (messages.get(i).getFromUserId() == myID) {
                            isReceived = false;
                        } else {
                            isReceived = true;
                        }

                        boolean female;

                        if (sex == 0) {
                            female = true;
                        } else {
                            female = false;
                        }

                        try {
                            ChatMessage chatMessage = new ChatMessage(isReceived, female, messages.get(i).getMessageType(),
                                    messages.get(i).getMessageContent().getBytes("UTF-8"), messages.get(i).getAttr1(),
                                    messages.get(i).getAttr2(), messages.get(i).getClientMessageId());
                            moreMessageList.add(chatMessage);
                        } catch (Exception ex) {
                            if (ex.getMessage() != null) {
                                Log.e("messageList2", ex.getMessage());
                                logTd("messageList", "exception2:" + ex.getMessage());
                            }
                        }

                        moreMessageTime = Double.parseDouble(messages.get(i).getCreateTimeStamp());
                    }

                    // The older rows go first and the current rows follow in a new list that
                    // replaces chatMessageList.
                    moreMessageList.addAll(chatMessageList);
                    chatMessageList = moreMessageList;
                    refresh = true;
                }

                return refresh;
            }

            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);
                // Stops the spinner whether or not any rows were found.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                if (result) {
                    chatAdapter.setChatMessageList(chatMessageList);
                    chatAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Any exception from the base class start or the page tracking is discarded.
     */
    @Override
    protected void onStart() {
        try {
            super.onStart();
            startTDPage();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            stopTDPage();

            // Also closes the hot-user dialog so it is not left showing while the screen is
            // stopped.
            if (hotDialog != null && hotDialog.isShowing()) {
                hotDialog.dismiss();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Passes this screen's name to the base class's startTDPage and discards any exception;
     * stopTDPage below does the same on stop.
     */
    private void startTDPage() {
        try {
            super.startTDPage(this, "StrangerChatActivity");
        } catch (Exception ex) {
        }
    }

    private void stopTDPage() {
        try {
            super.stopTDPage(this, "StrangerChatActivity");
        } catch (Exception ex) {
        }
    }

    /**
     * Forwards an event id and label to the base class's logTd. A failure is only written to the
     * debug log under tdLog, so logging never stops the caller.
     */
    private void logTd(String eventid, String label) {
        try {
            super.logTd(this, eventid, label);
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                Log.d("tdLog", ex.getMessage());
            }
        }
    }

    /**
     * Backed directly by the quesations field, so that list has to be set before the adapter is
     * attached; rows reuse their view holder through the view tag.
     */
    public class QuesationAdapter extends BaseAdapter {
        public int getCount() {
            return quesations.size();
        }

        public Object getItem(int position) {
            return quesations.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            QuesationViewHolder quesationViewHolder;

            if (view == null) {
                view = LayoutInflater.from(StrangerChatActivity.this).inflate(R.layout.quesation_item, null);

                quesationViewHolder = new QuesationViewHolder(view);
                view.setTag(quesationViewHolder);
            } else {
                quesationViewHolder = (QuesationViewHolder) view.getTag();
            }

            quesationViewHolder.quesationTV.setText(quesations.get(position).getQuestionContent());

            return view;
        }
    }

    public class QuesationViewHolder {
        TextView quesationTV;

        public QuesationViewHolder(View view) {
            quesationTV = (TextView) view.findViewById(R.id.quesation_tv);
        }
    }

    /**
     * Same layout and text view as the question rows, but backed by the answers field.
     */
    public class AnswerAdapter extends BaseAdapter {
        public int getCount() {
            return answers.size();
        }

        public Object getItem(int position) {
            return answers.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            AnswerViewHolder answerViewHolder;

            if (view == null) {
                view = LayoutInflater.from(StrangerChatActivity.this).inflate(R.layout.quesation_item, null);

                answerViewHolder = new AnswerViewHolder(view);
                view.setTag(answerViewHolder);
            } else {
                answerViewHolder = (AnswerViewHolder) view.getTag();
            }

            answerViewHolder.answerTV.setText(answers.get(position).getAnswerContent());

            return view;
        }
    }

    public class AnswerViewHolder {
        TextView answerTV;

        public AnswerViewHolder(View view) {
            answerTV = (TextView) view.findViewById(R.id.quesation_tv);
        }
    }

    /**
     * Backed by hotChatUsers, so calling notifyDataSetChanged after checkInfo finishes shows the
     * loaded profiles.
     */
    public class HotUserAdapter extends BaseAdapter {
        LayoutInflater inflater;
        int currentPosition = -1;

        public HotUserAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return hotChatUsers.size();
        }

        @Override
        public Object getItem(int i) {
            return hotChatUsers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            HotHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.hot_user_item, null);

                holder = new HotHolder(view);
                view.setTag(holder);
            } else {
                holder = (HotHolder) view.getTag();
            }

            // The image width comes from dimen x52 in pixels. If it cannot be read or is 0, the
            // head image URL is used without the width parameter.
            int img_w = 0;
            try {
                Resources rs = view.getResources();
                img_w = (rs != null ? (int) rs.getDimension(R.dimen.x52) : 0);
            } catch (Exception ex) {
                img_w = 0;
            }

            if (img_w == 0) {
                holder.friendIconSDV.setImageURI(Uri.parse("http://cdn.chatapp.example/" +
                        hotChatUsers.get(i).getHeadImgKey()));
            } else {
                // Appends the pixel width as an image-view query so a smaller image is asked for.
                holder.friendIconSDV.setImageURI(Uri.parse("http://cdn.chatapp.example/" +
                        hotChatUsers.get(i).getHeadImgKey() + "?imageView2/2/w/" + img_w));
            }

            // Only the nickname and head image are set here; the VIP image view found by the
            // holder is not changed.
            holder.nickNameTV.setText(hotChatUsers.get(i).getNickName());

            return view;
        }

        public class HotHolder {
            TextView nickNameTV;
            ImageView isVipIV;
            SimpleDraweeView friendIconSDV;

            public HotHolder(View view) {
                friendIconSDV = (SimpleDraweeView) view.findViewById(R.id.friend_icon_iv);
                isVipIV = (ImageView) view.findViewById(R.id.friend_is_vip_iv);
                nickNameTV = (TextView) view.findViewById(R.id.friend_nickname_tv);
            }
        }
    }
}
