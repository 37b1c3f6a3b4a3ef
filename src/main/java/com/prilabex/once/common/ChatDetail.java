/*
 * A plain mutable holder for one chat's values: chat object id, conversation id, badge, launch
 * flag, status, friend status and hot flag. It holds the same three int fields as ChatIDs plus
 * four more. Every field is reached only through its getter and setter, with no checks or derived
 * values, and unset fields keep Java's defaults of 0 or false.
 */
package com.prilabex.once.common;

public class ChatDetail {

    private int chatObjId;
    private int conversationId;
    private int badge;
    private boolean isLaunch;
    private int status;
    private int friendStatus;
    private boolean hotStatus;

    public int getChatObjId() {
        return chatObjId;
    }

    public void setChatObjId(int chatObjId) {
        this.chatObjId = chatObjId;
    }

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public boolean isLaunch() {
        return isLaunch;
    }

    /**
     * The setter is named setIsLaunch, while its getter is isLaunch.
     */
    public void setIsLaunch(boolean isLaunch) {
        this.isLaunch = isLaunch;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Status codes are stored as given; no range is enforced.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getFriendStatus() {
        return friendStatus;
    }

    public void setFriendStatus(int friendStatus) {
        this.friendStatus = friendStatus;
    }

    public boolean isHotStatus() {
        return hotStatus;
    }

    public void setHotStatus(boolean hotStatus) {
        this.hotStatus = hotStatus;
    }
}
