/*
 * Feeds a chat list view from an internal copy of the message list. The constructor copies the
 * given entries and builds the avatar URL once, addMessage appends, and getView fills a reused or
 * newly inflated row per position. Type 401 messages are decoded as UTF-8 and drawn either on the
 * left, with a fixed local icon, or on the right, with the remote avatar and a gender-chosen
 * bubble; rows are never clickable.
 */
package com.prilabex.once.common.chat;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.prilabex.once.R;
import com.prilabex.once.view.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ChatQAdapter extends BaseAdapter {

    /**
     * Owned by the adapter; getChatMessageList hands out this same list, so changes made through
     * it or addMessage show only after the list view is told the data changed.
     */
    private List<ChatMessage> chatMessageList = new ArrayList<ChatMessage>();
    /**
     * These four view fields are overwritten at the start of every getView call and refer only to
     * the row being filled at that moment.
     */
    private LinearLayout chatItemLL;
    private CircleImageView friendIconIV;
    private SimpleDraweeView userIconIV;
    private TextView chatMessageTV;
    private Context context;
    private String uri;

    public ChatQAdapter(Context context, List<ChatMessage> chatMessageList, String headiconPath) {
        super();
        this.context = context;
        if (chatMessageList != null && chatMessageList.size() > 0) {
            this.chatMessageList.addAll(chatMessageList);
        }
        uri = "http://cdn.example/" + headiconPath;
    }

    public List<ChatMessage> getChatMessageList() {
        return chatMessageList;
    }

    public void addMessage(ChatMessage chatMessage) {
        chatMessageList.add(chatMessage);
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes rows unselectable and unclickable.
        return false;
    }

    @Override
    public int getCount() {
        return chatMessageList.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return chatMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the message, when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row keeps the visibility, colours and text of whatever it showed before,
        // which is why both branches below set every one of these explicitly.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.chat_with_q_item, parent, false);
        }
        chatItemLL = (LinearLayout) v.findViewById(R.id.chat_item_ll);
        friendIconIV = (CircleImageView) v.findViewById(R.id.friend_icon_chat_iv);
        userIconIV = (SimpleDraweeView) v.findViewById(R.id.user_icon_chat_iv);
        chatMessageTV = (TextView) v.findViewById(R.id.message_tv);
        final ChatMessage chatMessageObj = getItem(position);
        // Only type 401 sets text, icons and bubble. Rows of other types hide them and get just
        // the gravity below.
        if (chatMessageObj.messageType == 401) {
            chatMessageTV.setVisibility(View.VISIBLE);
            try {
                chatMessageTV.setText(new String(chatMessageObj.bytes, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (chatMessageObj.left) {
                chatMessageTV.setTextColor(context.getResources().getColor(R.color.color_info_constellation_text));
                friendIconIV.setVisibility(View.VISIBLE);
                userIconIV.setVisibility(View.GONE);
                friendIconIV.setImageResource(R.drawable.q_icon);
                chatMessageTV.setBackgroundResource(R.drawable.im_bubble_trial_1);
            } else {
                chatMessageTV.setTextColor(context.getResources().getColor(R.color.color_wright));
                friendIconIV.setVisibility(View.GONE);
                userIconIV.setVisibility(View.VISIBLE);
                userIconIV.setImageURI(Uri.parse(uri));
                chatMessageTV.setBackgroundResource(getRightBack(chatMessageObj));
            }
        } else {
            chatMessageTV.setVisibility(View.GONE);
            friendIconIV.setVisibility(View.GONE);
            userIconIV.setVisibility(View.GONE);
        }
        // Set for all types, so even a hidden non-text row is aligned by its direction flag.
        chatItemLL.setGravity(chatMessageObj.left ? Gravity.LEFT : Gravity.RIGHT);
        return v;
    }

    /**
     * Picks the right-side bubble from the female flag: true gives im_bubble_trial_3, false gives
     * im_bubble_trial_5.
     */
    private int getRightBack(ChatMessage chatMessageObj) { // 自己的发言气泡
        return chatMessageObj.female ? R.drawable.im_bubble_trial_3 : R.drawable.im_bubble_trial_5;
    }
}
