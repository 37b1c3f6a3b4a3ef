package com.prilabex.once.socially.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.activity.StrangerChatActivity;
import com.prilabex.once.common.BlackInfo;
import com.prilabex.once.common.BlackList;
import com.prilabex.once.common.ChatDetail;
import com.prilabex.once.common.ChatIDs;
import com.prilabex.once.common.ChatList;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.FriendUserInfo;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.common.Message;
import com.prilabex.once.common.MessageList;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.view.ViewLoadingDialog;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This fragment shows the chat list. It first syncs the blacklist, then fetches conversations from
 * the server and stores them, then builds rows from the local database and filters out blacklisted
 * partners.
 */
public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    // 消息列表
    private ListView messageLV;
    private Resources resources;

    private View view;

    private ContentValues selectionArgs;
    private int myID;

    private DataService dataService;

    private MessageAdapter messageAdapter;
    private List<ChatDetail> chatDetails;

    List<Message> Messages;

    private Dialog dialog;

    private Activity mActivity;

    private int badgeNum = 0;

    private boolean needRefresh = false;

    /**
     * This is set from outside. It takes effect on the next onCreateView that reuses the cached
     * view.
     */
    public void needRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    private SwipeRefreshLayout swipeRefreshLayout;

    private List<BlackList> blackLists;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        resources = getResources();

        // mActivity is set in onAttach, which runs before onCreateView.
        myID = Util.getUserId(mActivity);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.info.refresh");
        intentFilter.addAction("action.black.about");
        // The receiver is registered with each new view and unregistered in onDetach, which also
        // clears the view and mActivity afterwards.
        if (view == null) {
            mActivity.registerReceiver(refreshReceiver, intentFilter);
        }

        dataService = new DataService(mActivity);

        // The view is inflated and initialised only once. Later calls reuse it and reload the
        // blacklist only when needRefresh was set, clearing the flag so it is acted on once.
        if (view == null) {
            view = inflater.inflate(R.layout.content_message, container, false);

            init(view);
        } else {
            if (needRefresh) {
                needRefresh = false;

                checkBlickList();
            }
        }

        return view;
    }

    private void init(View v) {
        logTd("init", "init");

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipelayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        messageLV = (ListView) v.findViewById(R.id.message_lv);
        messageLV.setCacheColorHint(0);
        messageLV.setOnItemClickListener(this);
        messageLV.setOnItemLongClickListener(this);

        if (dialog == null) {
            dialog = new ViewLoadingDialog(mActivity);
        }
        dialog.show();

        checkBlickList();
    }

    private void checkBlickList() {
        // Every stored user is first reset to "false". The server list then marks only current
        // entries "true", so a user taken off the blacklist loses the flag. The flag is stored as
        // a string and read back with Util.str2boolean.
        ContentValues contentValues = new ContentValues();
        contentValues.put("isBlack", "false");
        DatabaseUtil.updateMutilUser(mActivity, contentValues, null, null);

        dataService.blackList(dataService.new ServiceCallback<BlackInfo>() {
            @Override
            public void onFinished(BlackInfo blackInfo) {
                super.onFinished(blackInfo);

                if (blackInfo.getErrCode() == 0) {
                    blackLists = blackInfo.getBlackList();
                    if (blackLists != null && blackLists.size() > 0) {
                        for (BlackList blackList : blackLists) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("isBlack", "true");
                            DatabaseUtil.updateInfoOfUser(mActivity, contentValues, blackList.getUserId());
                        }
                    }
                }

                // This runs whatever the blacklist result was, so the chat list still loads when
                // the blacklist request returns an error.
                checkChatList();
            }
        });
    }

    private void getUserList() {
        logTd("getUserList", "getUserList");

        // The load fills its own lists, which replace the adapter's only in onPostExecute.
        final List<Message> messages = new ArrayList<>();
        final HashMap<Integer, Object> infos = new HashMap<>();

        new AsyncTask<Void, Void, List<ChatDetail>>() {
            @Override
            protected List<ChatDetail> doInBackground(Void... voids) {
                List<ChatDetail> chatDetails = DatabaseUtil.getChatList(mActivity, myID, null);
                if (chatDetails != null && chatDetails.size() > 0) {
                    if (blackLists != null) {
                        // Kept entries are copied to a side list and copied back into the same
                        // instance. This avoids removing by index while looping, which would skip
                        // the element after each removal.
                        List<ChatDetail> temporary = new ArrayList<>();
                        for (int i = 0; i < chatDetails.size(); i++) {
                            boolean isBlack = false;
                            for (BlackList blackList : blackLists) {
                                if (blackList.getUserId() == chatDetails.get(i).getChatObjId()) {
                                    isBlack = true;
                                    break;
                                }
                            }

                            if (!isBlack) {
                                temporary.add(chatDetails.get(i));
                            }
                        }

                        chatDetails.clear();
                        chatDetails.addAll(temporary);
                    }

                    selectionArgs = new ContentValues();

                    // The total is reset before summing so repeated loads do not add up. For
                    // example, badges 2, 0 and 3 give 5, which is broadcast as "num".
                    badgeNum = 0;

                    for (int i = 0; i < chatDetails.size(); i++) {
                        badgeNum += chatDetails.get(i).getBadge();

                        // The same ContentValues is reused for each chat. put replaces the
                        // "userId" key each time, so each query filters on the current chat
                        // partner only.
                        selectionArgs.put("userId", chatDetails.get(i).getChatObjId() + "");

                        List<Map<String, String>> mapUserInfo = DatabaseUtil.getMutilInfoOfUser(mActivity,
                                selectionArgs, null, null);
                        if (mapUserInfo != null) {
                            for (Map<String, String> map : mapUserInfo) {
                                int uid = Util.str2int(map.get("userId"));
                                String headKey = map.get("headImgKey");
                                String nickName = map.get("nickName");
                                int friendState = Util.str2int(map.get("friendStatus"));
                                int sex = Util.str2int(map.get("sex"));
                                int age = Util.str2int(map.get("age"));
                                String address = map.get("addressString");
                                boolean isVip = Util.str2boolean(map.get("isVip"));
                                boolean isBlack = Util.str2boolean(map.get("isBlack"));
                                String signature = map.get("signature");

                                UserInfo userInfo = new UserInfo();
                                userInfo.setUserId(uid);
                                userInfo.setNickName(nickName);
                                userInfo.setHeadImgKey(headKey);
                                userInfo.setFriendStatus(friendState);
                                userInfo.setSex(sex);
                                userInfo.setAge(age);
                                userInfo.setAddressString(address);
                                userInfo.setIsVip(isVip);
                                userInfo.setIsBlack(isBlack);
                                userInfo.setSignature(signature);

                                infos.put(uid, userInfo);
                            }
                        }

                        // Messages gets one entry for each chat, in chat order, an empty message for a
                        // chat with none stored. The adapter relies on that order.
                        List<Message> objMessageCursor = DatabaseUtil.getMessage(mActivity, myID,
                                chatDetails.get(i).getConversationId(), "0,1");
                        if (objMessageCursor != null && objMessageCursor.size() > 0) {
                            for (Message mess : objMessageCursor) {
                                messages.add(mess);
                            }
                        } else {
                            messages.add(new Message());
                        }
                    }

                }
                return chatDetails;
            }

            @Override
            protected void onPostExecute(List<ChatDetail> details) {
                super.onPostExecute(details);

                chatDetails = details;
                Messages = messages;
                userInfos.putAll(infos);

                // Whichever started this load, the pull-to-refresh indicator or the initial
                // loading dialog, is cleared here.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // A new adapter is set for each load, which resets the list position.
                messageAdapter = new MessageAdapter();
                messageLV.setAdapter(messageAdapter);

                Intent intent = new Intent("action.badge.message.show");
                intent.putExtra("num", badgeNum);
                // mActivity is null after onDetach, so the badge broadcast is skipped once the
                // fragment has left its activity.
                if (mActivity != null) {
                    mActivity.sendBroadcast(intent);
                }
            }
        }.execute();
    }

    private HashMap<Integer, Object> userInfos = new HashMap<>();

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.info.refresh".equals(intent.getAction())) {
                // onReceive runs on the main thread, so this Handler posts back to it. The reload
                // starts 500 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getUserList();
                    }
                }, 500);
            } else if ("action.black.about".equals(intent.getAction())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkBlickList();
                    }
                }, 500);
            }
        }
    };

    // 消息适配
    public class MessageAdapter extends BaseAdapter {
        /**
         * A width of 0 means no resize suffix is added to avatar URLs.
         */
        private int img_w = 0;

        public MessageAdapter() {
            try {
                Resources res = mActivity.getResources();
                if (res != null) {
                    img_w = (int) res.getDimension(R.dimen.x46);
                }
            } catch (Exception e) {
                img_w = 0;
            }
        }

        @Override
        public int getCount() {
            // A null list shows as an empty list rather than failing.
            return chatDetails == null ? 0 : chatDetails.size();
        }

        @Override
        public Object getItem(int position) {
            return chatDetails == null ? null : chatDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MessageViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.chat_message_item, null);
                holder = new MessageViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (MessageViewHolder) convertView.getTag();
            }

            // userInfos caches profiles by user id. On a miss the profile is fetched, saved
            // locally, cached, and the list is redrawn so this row can show it. Until the reply
            // arrives, each redraw of the row sends another request.
            if (userInfos.containsKey(chatDetails.get(position).getChatObjId())) {
                UserInfo userInfo = (UserInfo) userInfos.get(chatDetails.get(position).getChatObjId());
                String icon = "http://cdn.images.example/" + userInfo.getHeadImgKey();
                // The resize query is added only when a width was read and the URL does not
                // already carry one. For example, with img_w 92 the suffix is
                // "?imageView2/2/w/92".
                if (img_w > 0 && icon.indexOf("imageView2") < 0) {
                    icon += "?imageView2/2/w/" + img_w;
                }
                holder.iconSDV.setImageURI(Uri.parse(icon));

                holder.nickNameTV.setText(userInfo.getNickName());
            } else {
                dataService.getFriendInfo(chatDetails.get(position).getChatObjId() + "", dataService.new ServiceCallback<FriendUserInfo>() {
                    @Override
                    public void onFinished(FriendUserInfo friendUserInfo) {
                        super.onFinished(friendUserInfo);

                        if (friendUserInfo.getErrCode() == 0) {
                            LoginInfo loginInfo = new LoginInfo();
                            UserInfo userInfo = friendUserInfo.getUserInfo();
                            // The blacklist flag is set from the in-memory list before the user is
                            // saved, so the stored row matches the current blacklist.
                            if (blackLists != null) {
                                for (BlackList blackList : blackLists) {
                                    if (blackList.getUserId() == userInfo.getUserId()) {
                                        userInfo.setIsBlack(true);
                                        break;
                                    }
                                }
                            }
                            loginInfo.setUserInfo(userInfo);
                            DatabaseUtil.saveUser(mActivity, loginInfo);

                            userInfos.put(userInfo.getUserId(), userInfo);

                            messageAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            // Recycled rows keep the state of their last use, so the badge is hidden first and
            // shown only for a non-zero count.
            holder.badgeTV.setVisibility(View.GONE);
            if (chatDetails.get(position).getBadge() != 0) {
                holder.badgeTV.setVisibility(View.VISIBLE);
                holder.badgeTV.setText("" + chatDetails.get(position).getBadge());
            }

            // This is reset for the same reason: a recycled row may still show a banner from
            // another chat.
            holder.messageTypeLL.setVisibility(View.GONE);

            // Messages is read by the same position as chatDetails, so the two lists must stay in
            // step. getUserList adds each chat's messages in chat order after the blacklist
            // filter, and a delete removes the same index from both.
            if (Messages.get(position).getMessageType() == 6
                    && Messages.get(position).getFromUserId() != myID) {
                holder.messageTypeLL.setVisibility(View.VISIBLE);
                holder.messageTypeLL.setBackgroundResource(R.drawable.message_type_greet);
                holder.messageTypeIV.setBackgroundResource(R.drawable.icon_message_greet);
                holder.messageTypeContentTV.setTextColor(resources.getColor(R.color.color_wright));
                holder.messageTypeContentTV.setText(resources.getString(R.string.once_message_type_greet_text));
            }

            // This applies only to messages sent by this user, so it never overlaps the incoming
            // greeting case above. Chat status 4 or 5 selects a gift-related prompt; any other
            // status shows the waiting-for-reply text.
            if ((Messages.get(position).getMessageType() == 6
                    || Messages.get(position).getMessageType() == 4
                    || Messages.get(position).getMessageType() == 5)
                    && Messages.get(position).getFromUserId() == myID) {
                String messageContent = "";
                switch (chatDetails.get(position).getStatus()) {
                    case 4:
                        messageContent = getResources().getString(R.string.once_message_type_wait_receive_gift_add_friend_text);
                        break;
                    case 5:
                        messageContent = getResources().getString(R.string.once_message_type_wait_send_gift_add_friend_text);
                        break;
                    default:
                        messageContent = getResources().getString(R.string.once_message_type_wait_reply_text);
                        break;
                }

                holder.messageTypeLL.setVisibility(View.VISIBLE);
                holder.messageTypeLL.setBackgroundResource(R.drawable.message_type_wait_reply);
                holder.messageTypeIV.setBackgroundResource(R.drawable.icon_message_wait_reply);
                holder.messageTypeContentTV.setTextColor(resources.getColor(R.color.color_page_red));
                holder.messageTypeContentTV.setText(messageContent);
            }

            // Types 1, 2, 3 and 7 show a fixed label instead of their content. Every other type
            // shows the raw message text.
            switch (Messages.get(position).getMessageType()) {
                case 1:
                    holder.lastMessageContentTV.setText(resources.getString(R.string.once_friend_message_pic_text));
                    break;
                case 2:
                    holder.lastMessageContentTV.setText(resources.getString(R.string.once_friend_message_voice_text));
                    break;
                case 3:
                    holder.lastMessageContentTV.setText(resources.getString(R.string.once_friend_message_gift_text));
                    break;
                case 7:
                    holder.lastMessageContentTV.setText(resources.getString(R.string.once_friend_message_added_text));
                    break;
                default:
                    holder.lastMessageContentTV.setText(Messages.get(position).getMessageContent());
                    break;
            }

            holder.timeTV.setText(Messages.get(position).getCreateTime());


            // The marker is shown only when friendStatus is 0.
            holder.isFriendIV.setVisibility(chatDetails.get(position).getFriendStatus() == 0 ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }

    public class MessageViewHolder {
        // 头像+昵称+类型信息+图片+时间
        SimpleDraweeView iconSDV;
        TextView nickNameTV;
        TextView lastMessageContentTV;
        TextView timeTV;
        LinearLayout messageTypeLL;
        ImageView messageTypeIV;
        TextView messageTypeContentTV;
        ImageView isFriendIV;
        TextView badgeTV;

        public MessageViewHolder(View view) {
            this.iconSDV = (SimpleDraweeView) view.findViewById(R.id.icon_sdv);
            this.nickNameTV = (TextView) view.findViewById(R.id.nick_name_tv);
            this.lastMessageContentTV = (TextView) view.findViewById(R.id.message_content_tv);
            this.timeTV = (TextView) view.findViewById(R.id.time_tv);
            this.messageTypeLL = (LinearLayout) view.findViewById(R.id.message_type_ll);
            this.messageTypeIV = (ImageView) view.findViewById(R.id.message_type_iv);
            this.messageTypeContentTV = (TextView) view.findViewById(R.id.message_type_content_tv);
            this.isFriendIV = (ImageView) view.findViewById(R.id.is_friend_iv);
            this.badgeTV = (TextView) view.findViewById(R.id.badge_tv);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
            // The fragment keeps its inflated view across onCreateView calls. A view can have only
            // one parent, so it is detached here before it is returned again.
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

        } catch (Exception ex) {
            String strMessage = ex.getMessage();
            if (strMessage != null) {
                logTd("onDetach", "onDestroyView:" + strMessage);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();

            // This guard covers a detach without a prior attach.
            if (mActivity != null) {
                mActivity.unregisterReceiver(refreshReceiver);
            }
            view = null;
            mActivity = null;
        } catch (Exception ex) {
            String strMessage = ex.getMessage();
            if (strMessage != null) {
                logTd("onDetach", "exception:" + strMessage);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        logTd("onItemClick", "onItemClick");

        Intent intent = new Intent(mActivity, StrangerChatActivity.class);
        intent.putExtra("conversationId", chatDetails.get(position).getConversationId());

        // If the partner is not cached yet, Gson turns the null into the string "null".
        String friendInfo = new Gson().toJson(userInfos.get(chatDetails.get(position).getChatObjId()));
        intent.putExtra("friend_info", friendInfo);

        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long l) {
        Resources resources = mActivity.getResources();

        //对 AlertDialog进行简单的配置即可
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(resources.getString(R.string.socially_chat_delete_title_text));
        dialog.setMessage(resources.getString(R.string.socially_chat_delete_text));
        dialog.setNegativeButton(resources.getText(R.string.once_share_cancle_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.setPositiveButton(resources.getString(R.string.once_sure_text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The chat and its messages are deleted from the database before the in-memory
                // lists, using the conversation at this position.
                DatabaseUtil.deleteChat(mActivity, myID, chatDetails.get(position));
                DatabaseUtil.deleteMessageList(mActivity, myID, chatDetails.get(position).getConversationId());

                // Both lists drop the same index so that later positions still pair each chat with
                // its own last message.
                Messages.remove(position);
                chatDetails.remove(position);

                messageAdapter.notifyDataSetChanged();
            }
        });

        dialog.create().show();
        return true;
    }

    // 服务器获取聊天列表
    private void checkChatList() {
        dataService.getChatList(dataService.new ServiceCallback<ChatList>() {
            @Override
            public void onFinished(ChatList chatList) {
                super.onFinished(chatList);

                if (chatList.getErrCode() == 0) {
                    // An empty server list still reloads the local list, which clears the loading
                    // dialog and the refresh indicator.
                    List<ChatIDs> ChatIDs = chatList.getChatList();
                    if (ChatIDs != null && ChatIDs.size() > 0) {
                        saveMessageInfo(ChatIDs);
                    } else {
                        getUserList();
                    }
                } else {
                    // On an error code the stored list is reloaded, which also clears the dialog
                    // and the refresh indicator.
                    Log.e("once", chatList.getErrMsg());
                    getUserList();
                }
            }
        });
    }

    // 存储聊天和消息内容到本地数据库
    private void saveMessageInfo(final List<ChatIDs> chatIDs) {
        // The list is rebuilt once every conversation's answer has been stored.
        final int[] pending = {chatIDs.size()};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    for (int i = 0; i < chatIDs.size(); i++) {
                        // Each request's callback saves that conversation's chat detail, then its
                        // unread messages if there are any.
                        dataService.getUnreadMessageList(chatIDs.get(i).getConversationId(), dataService.new ServiceCallback<MessageList>() {
                            @Override
                            public void onFinished(MessageList messageList) {
                                super.onFinished(messageList);

                                if (messageList.getErrCode() == 0) {
                                    DatabaseUtil.saveChat(mActivity, myID, messageList.getChatDetail());

                                    List<Message> messages = messageList.getMessageList();
                                    if (messages != null && messages.size() > 0) {
                                        DatabaseUtil.saveMessageList(mActivity, myID, messages);
                                    }
                                } else {
                                    Log.e("once", messageList.getErrMsg());
                                }

                                if (--pending[0] == 0) {
                                    getUserList();
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    @Override
    public void onRefresh() {
        checkChatList();
    }


    /**
     * Analytics failures are logged and swallowed, including a null activity after detach, so
     * event logging never interrupts the screen.
     */
    private void logTd(String eventid, String label) {
        try {
            TCAgent.onEvent(getActivity().getApplicationContext(), eventid, label);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }
}
