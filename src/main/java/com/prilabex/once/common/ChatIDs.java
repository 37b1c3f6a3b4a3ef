/*
 * A plain mutable holder for a chat object id, a conversation id and a badge, with one getter and
 * one setter per field. Nothing is validated, and unset fields read as 0.
 */
package com.prilabex.once.common;

public class ChatIDs {

    private int chatObjId;
    private int conversationId;
    private int badge;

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
}
