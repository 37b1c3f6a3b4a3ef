/*
 * Carries one chat entry: direction, gender flag, numeric type, raw content bytes, two free
 * attributes and a client id.
 */
package com.prilabex.once.common.chat;

public class ChatMessage {
    public boolean left = true;// 消息来路方向
    public boolean female = true;// 对方是否女性
    public int messageType = 401;
    /* 消息内容字节 */
    public byte[] bytes = new byte[0];
    public String attr1;
    public String attr2;
    public String clientMessageId;

    public ChatMessage(boolean left, boolean female, int messageType,
                       byte[] bytes, String attr1, String attr2, String clientMessageId) {
        this.left = left;
        this.female = female;
        this.messageType = messageType;
        // Null or empty input keeps the empty default array; any other input is copied, so later
        // changes to the caller's array don't reach the message.
        if (bytes != null && bytes.length > 0) {
            this.bytes = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                this.bytes[i] = bytes[i];
            }
        }
        this.attr1 = attr1;
        this.attr2 = attr2;
        this.clientMessageId = clientMessageId;
    }
}
