// Stand-in for the app's server (part of StubServer): friends and gifts.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static stubserver.StubServer.intOf;
import static stubserver.StubServer.strOf;

/**
 * The stub server's calls for friends and gifts (see StubServer): the friends list (core
 * s.friends, made by a gift-to-add-friend message), one gift of the catalogue (ProfileApi.gifts),
 * and sending a gift: price x count is taken from the sender's coins (coinTotal, coinUseTotal) and
 * the recipient's received count grows (ProfileApi.receive); a sender without enough coins is refused.
 */
public class GiftApi {
    private final StubServer s;

    GiftApi(StubServer s) {
        this.s = s;

        s.signedIn("friend/friendsList", c -> {
            Set<Integer> blocked = s.blocks.getOrDefault(c.userId(), Collections.emptySet());
            List<JsonObject> list = new ArrayList<>();
            for (int id : s.friends.getOrDefault(c.userId(), Collections.emptySet())) {
                JsonObject u = s.user(id);
                if (u != null && !blocked.contains(id)) {
                    JsonObject friend = u.deepCopy();
                    friend.addProperty("isFriend", true);
                    list.add(friend);
                }
            }
            return StubServer.ok("friendList", list);
        });
        s.signedIn("gift/singleGift", c -> {
            JsonObject gift = s.profile.gifts.get(c.getInt("giftId"));
            if (gift == null) {
                return StubServer.error(404, "no such gift");
            }
            return StubServer.ok("giftInfo", gift);
        });
    }

    /**
     * For ChatApi's messageSend, before it stores a gift message (type 3, or 7 to add a friend).
     * Charges the gift of a message (attr1 itemId, attr2 count, attr3 "gift"): price x count from
     * the sender's coins, credited to the recipient's received gifts; a gift to add friend (type 7)
     * makes the two friends. Answers an error to refuse the message, null to let it through.
     */
    Map<String, Object> charge(int fromUserId, int toUserId, JsonObject message) {
        if (!"gift".equals(strOf(message, "attr3"))) {
            return null;
        }
        JsonObject gift;
        int count;
        try {
            gift = s.profile.gifts.get(Integer.parseInt(strOf(message, "attr1")));
            count = Integer.parseInt(strOf(message, "attr2"));
        } catch (NumberFormatException e) {
            return StubServer.error(400, "礼物或数量不对");
        }
        if (gift == null || count <= 0) {
            return StubServer.error(400, "礼物或数量不对");
        }
        int total = gift.get("price").getAsInt() * count;
        JsonObject sender = s.user(fromUserId);
        synchronized (sender) {
            int coins = intOf(sender, "coinTotal");
            if (coins < total) {
                return StubServer.error(402, "金币不足");
            }
            sender.addProperty("coinTotal", coins - total);
            sender.addProperty("coinUseTotal", intOf(sender, "coinUseTotal") + total);
        }
        s.profile.receive(toUserId, gift.get("itemId").getAsInt(), count);
        if (intOf(message, "messageType") == 7) {
            befriend(fromUserId, toUserId);
        }
        return null;
    }

    /** makes the two users friends of each other */
    public void befriend(int a, int b) {
        s.friends.computeIfAbsent(a, k -> ConcurrentHashMap.newKeySet()).add(b);
        s.friends.computeIfAbsent(b, k -> ConcurrentHashMap.newKeySet()).add(a);
    }
}
