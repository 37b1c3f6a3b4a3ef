// Stand-in for the app's server (part of StubServer): messages and chats, the blacklist and the
// question/answer catalogue.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static stubserver.StubServer.has;
import static stubserver.StubServer.intOf;
import static stubserver.StubServer.strOf;

/**
 * Messages and chats: conversations between two users, their messages with ids and times,
 * each side's read mark, badge (unread count), dating status and hot flag (a hot user chats with VIPs
 * only), the blacklist (core {@code s.blocks}) and the question/answer catalogue.
 * <p>
 * For other areas: {@link #conversation(int, int)} finds or creates the conversation of two users,
 * {@link #detail(Conversation, int)} is one side's ChatDetail, {@link #send(int, JsonObject)} adds a
 * message to a conversation as messageSend does; a gift message (type 3 or 7) is charged by
 * GiftApi.charge before it is stored.
 */
public class ChatApi {
    private final StubServer s;

    /** One conversation between the user who started it and the other user. */
    public static class Conversation {
        public final int id;
        public final int launcher;
        public final int other;
        /** messages, oldest first, each with the fields of the app's Message */
        public final List<JsonObject> messages = new ArrayList<>();
        /** user id -> the createTimeStamp up to which that user has read */
        public final Map<Integer, Double> readUpTo = new ConcurrentHashMap<>();
        /** user id -> dating status (4 waits for a gift to add friend, 5 may send one) */
        public final Map<Integer, Integer> status = new ConcurrentHashMap<>();

        Conversation(int id, int launcher, int other) {
            this.id = id;
            this.launcher = launcher;
            this.other = other;
        }

        public int partner(int userId) {
            return userId == launcher ? other : launcher;
        }

        public boolean has(int userId) {
            return userId == launcher || userId == other;
        }
    }

    public final Map<Integer, Conversation> conversations = new ConcurrentHashMap<>();
    /** question id -> question text */
    public final Map<Integer, String> questions = new LinkedHashMap<>();
    /** question id -> (answer id -> answer text) */
    public final Map<Integer, Map<Integer, String>> answers = new LinkedHashMap<>();

    private int nextConversationId = 1;
    private int nextMessageId = 1;
    private double lastStamp;

    ChatApi(StubServer s) {
        this.s = s;
        question(1, "你平时喜欢做什么？", "看电影", "运动", "宅在家");
        question(2, "你喜欢哪个季节？", "春天", "夏天", "秋天", "冬天");
        question(3, "周末一般怎么过？", "和朋友聚会", "睡懒觉", "加班");

        s.signedIn("chat/chat_list", c -> chatList(c.userId()));
        s.signedIn("chat/unread_message_list", c -> unread(c.userId(), c.getInt("conversationId")));
        s.signedIn("chat/message_send", c -> {
            JsonObject message;
            try {
                message = s.gson.fromJson(c.get("message"), JsonObject.class);
            } catch (RuntimeException e) {
                message = null;
            }
            if (message == null) {
                return StubServer.error(400, "no message");
            }
            return send(c.userId(), message);
        });
        s.signedIn("chat/message_readed", c -> readed(c.userId(), c.getInt("conversationId"), c.get("createTimeStamp")));
        s.signedIn("chat/hot_list", c -> hotList(c.userId(), c.getInt("userId")));
        s.signedIn("black/list", c -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (int id : s.blocks.getOrDefault(c.userId(), Collections.emptySet())) {
                list.add(Map.of("userId", id));
            }
            return StubServer.ok("blackList", list);
        });
        s.signedIn("chat/question_list", c -> {
            Conversation conv = conversations.get(c.getInt("conversationId"));
            if (conv == null || !conv.has(c.userId())) {
                return StubServer.error(404, "no such conversation");
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<Integer, String> q : questions.entrySet()) {
                list.add(Map.of("questionId", q.getKey(), "questionContent", q.getValue()));
            }
            return StubServer.ok("questionList", list, "isLastOne", 1);
        });
        s.signedIn("chat/answer_list", c -> {
            Map<Integer, String> a = answers.get(c.getInt("questionId"));
            if (a == null) {
                return StubServer.error(404, "no such question");
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<Integer, String> e : a.entrySet()) {
                list.add(Map.of("answerId", e.getKey(), "answerContent", e.getValue()));
            }
            return StubServer.ok("answerList", list, "isLastOne", 1);
        });
    }

    private void question(int id, String text, String... answerTexts) {
        questions.put(id, text);
        Map<Integer, String> a = new LinkedHashMap<>();
        for (int i = 0; i < answerTexts.length; i++) {
            a.put(id * 100 + i + 1, answerTexts[i]);
        }
        answers.put(id, a);
    }

    // ---- conversations ----

    /** the conversation of the two users; a new one is started by {@code from} */
    public synchronized Conversation conversation(int from, int to) {
        for (Conversation c : conversations.values()) {
            if (c.has(from) && c.has(to)) {
                return c;
            }
        }
        Conversation c = new Conversation(nextConversationId++, from, to);
        conversations.put(c.id, c);
        return c;
    }

    /** unread messages of the user: those sent to them after their read mark */
    public synchronized List<JsonObject> unreadMessages(Conversation c, int userId) {
        double mark = c.readUpTo.getOrDefault(userId, 0.0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : c.messages) {
            if (m.get("toUserId").getAsInt() == userId && m.get("createTimeStamp").getAsDouble() > mark) {
                list.add(m);
            }
        }
        return list;
    }

    /** a chat with a hot user is for VIPs only */
    public boolean hot(Conversation c, int userId) {
        JsonObject partner = s.user(c.partner(userId));
        JsonObject me = s.user(userId);
        return partner != null && flag(partner, "hotStatus") && !(me != null && flag(me, "isVip"));
    }

    /** the user's side of the conversation, with the fields of the app's ChatDetail */
    public synchronized JsonObject detail(Conversation c, int userId) {
        int partner = c.partner(userId);
        JsonObject d = new JsonObject();
        d.addProperty("chatObjId", partner);
        d.addProperty("conversationId", c.id);
        d.addProperty("badge", unreadMessages(c, userId).size());
        d.addProperty("isLaunch", c.launcher == userId);
        d.addProperty("status", c.status.getOrDefault(userId, 0));
        d.addProperty("friendStatus", s.friends.getOrDefault(userId, Collections.emptySet()).contains(partner) ? 1 : 0);
        d.addProperty("hotStatus", hot(c, userId));
        return d;
    }

    /** conversations that hold unread messages for the user, with their badge */
    synchronized Map<String, Object> chatList(int userId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if (c.has(userId)) {
                int badge = unreadMessages(c, userId).size();
                if (badge > 0) {
                    list.add(Map.of("chatObjId", c.partner(userId), "conversationId", c.id, "badge", badge));
                }
            }
        }
        return StubServer.ok("chatList", list);
    }

    synchronized Map<String, Object> unread(int userId, int conversationId) {
        Conversation c = conversations.get(conversationId);
        if (c == null || !c.has(userId)) {
            return StubServer.error(404, "no such conversation");
        }
        return StubServer.ok("chatDetail", detail(c, userId), "messageList", unreadMessages(c, userId));
    }

    /** marks the user's messages up to the time stamp read */
    synchronized Map<String, Object> readed(int userId, int conversationId, String stamp) {
        Conversation c = conversations.get(conversationId);
        if (c == null || !c.has(userId)) {
            return StubServer.error(404, "no such conversation");
        }
        double upTo;
        try {
            upTo = Double.parseDouble(stamp);
        } catch (RuntimeException e) {
            return StubServer.error(400, "no createTimeStamp");
        }
        c.readUpTo.merge(userId, upTo, Math::max);
        return StubServer.ok();
    }

    /** the other users chatting with a hot user, and how many */
    synchronized Map<String, Object> hotList(int userId, int hotUserId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if (c.has(hotUserId) && !c.has(userId) && !c.messages.isEmpty()) {
                list.add(Map.of("userId", c.partner(hotUserId)));
            }
        }
        return StubServer.ok("chatCount", list.size(), "hotList", list);
    }

    /**
     * Adds a message from the user to the conversation with message.toUserId (started if new), as
     * messageSend does: answers chatDetail and messageDetail (the stored message with its id,
     * conversation and times), or an error (with the chatDetail where there is a conversation).
     */
    public synchronized Map<String, Object> send(int fromUserId, JsonObject message) {
        int to = intOf(message, "toUserId");
        int type = intOf(message, "messageType");
        String content = strOf(message, "messageContent");
        if (s.user(to) == null || to == fromUserId) {
            return StubServer.error(404, "no such user");
        }
        if (s.blocks.getOrDefault(to, Collections.emptySet()).contains(fromUserId)) {
            return StubServer.error(403, "对方已将你拉黑");
        }
        if (type == 0 && content.trim().isEmpty()) {
            return StubServer.error(400, "消息内容为空");
        }
        Conversation c = conversation(fromUserId, to);
        if (hot(c, fromUserId)) {
            Map<String, Object> refused = StubServer.error(403, "会员才能与TA聊天");
            refused.put("chatDetail", detail(c, fromUserId));
            return refused;
        }
        if (type == 3 || type == 7) {
            Map<String, Object> refused = s.gift.charge(fromUserId, to, message);
            if (refused != null) {
                refused.put("chatDetail", detail(c, fromUserId));
                return refused;
            }
        }

        double stamp = Math.max(System.currentTimeMillis() / 1000.0, lastStamp + 0.001);
        stamp = Math.round(stamp * 1000) / 1000.0;
        lastStamp = stamp;
        JsonObject m = new JsonObject();
        m.addProperty("clientMessageId", strOf(message, "clientMessageId"));
        m.addProperty("toUserId", to);
        m.addProperty("messageType", type);
        m.addProperty("messageContent", content);
        m.addProperty("clientType", intOf(message, "clientType"));
        m.addProperty("attr1", strOf(message, "attr1"));
        m.addProperty("attr2", strOf(message, "attr2"));
        m.addProperty("attr3", strOf(message, "attr3"));
        m.addProperty("messageId", nextMessageId++);
        m.addProperty("conversationId", c.id);
        m.addProperty("fromUserId", fromUserId);
        m.addProperty("createTime", StubServer.time((long) (stamp * 1000)));
        m.addProperty("createTimeStamp", String.format(Locale.ROOT, "%.3f", stamp));
        c.messages.add(m);
        // an answer lets its sender add the asker with a gift; a gift to add friend ends the waiting
        if (type == 5) {
            c.status.put(fromUserId, 5);
            c.status.put(to, 4);
        } else if (type == 7) {
            c.status.put(fromUserId, 0);
            c.status.put(to, 0);
        }
        return StubServer.ok("chatDetail", detail(c, fromUserId), "messageDetail", m);
    }

    private static boolean flag(JsonObject o, String name) {
        return has(o, name) && o.get(name).getAsBoolean();
    }
}
