// Stand-in for the app's server (part of StubServer): a user's profile: photo walls, gifts received,
// job tags, blocking, the conversation with a user and the reward for a complete profile.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import static stubserver.StubServer.has;
import static stubserver.StubServer.intOf;
import static stubserver.StubServer.strOf;

/**
 * The stub server's calls for a user's profile (see StubServer): photo walls, the gift catalogue
 * with each user's received counts, the job tags, blocking a user, the conversation with a user,
 * and the coins given once for completing a profile.
 */
public class ProfileApi {
    /** places on a photo wall (sort 1..5) */
    public static final int WALL_PLACES = 5;
    /** coins given once when a user's profile becomes complete */
    public static final int PROFILE_REWARD = 50;

    private final StubServer s;

    /** user id -> sort (1..5) -> photo (userId, photoWallItemId, imgKey, sort, createTime, createTimeUnix) */
    public final Map<Integer, Map<Integer, JsonObject>> walls = new ConcurrentHashMap<>();
    /** the gift catalogue by itemId: itemId, name, icon, price (coins), unit */
    public final Map<Integer, JsonObject> gifts = Collections.synchronizedMap(new LinkedHashMap<>());
    /** user id -> itemId -> how many of that gift the user has received */
    public final Map<Integer, Map<Integer, Integer>> received = new ConcurrentHashMap<>();
    /** job tags: tagId -> name */
    public final Map<Integer, String> workTags = Collections.synchronizedMap(new LinkedHashMap<>());
    /** users already given the profile reward */
    public final Set<Integer> rewarded = ConcurrentHashMap.newKeySet();
    private int nextPhotoId = 1;

    ProfileApi(StubServer s) {
        this.s = s;
        gift(1, "玫瑰", "gift_rose", 100, "朵", 0xE5506A);
        gift(2, "巧克力", "gift_chocolate", 200, "块", 0x8B5A2B);
        gift(3, "钻戒", "gift_ring", 1000, "枚", 0x3F8EE0);
        gift(4, "跑车", "gift_car", 5000, "辆", 0xF5B800);
        String[] tags = {"IT/互联网", "金融", "教育", "医疗", "设计", "销售", "学生", "其他"};
        for (int i = 0; i < tags.length; i++) {
            workTags.put(i + 1, tags[i]);
        }

        s.signedIn("user/photoWall", c ->
                StubServer.ok("imgList", wall(c.getInt("userId") == 0 ? c.userId() : c.getInt("userId"))));
        s.signedIn("user/addPhotoWall", c -> {
            String key = c.get("imgKey");
            int sort = c.getInt("sort");
            Map<String, String> vars = key == null ? null : s.uploadVars.get(key);
            if (vars == null || !s.files.containsKey(key)) {
                return StubServer.error(404, "no such upload");
            }
            if (!"2".equals(vars.get("x:imageType"))) {
                return StubServer.error(400, "not a photo wall image");
            }
            if (sort < 1 || sort > WALL_PLACES) {
                return StubServer.error(400, "sort must be 1.." + WALL_PLACES);
            }
            JsonObject photo = new JsonObject();
            synchronized (this) {
                photo.addProperty("photoWallItemId", nextPhotoId++);
            }
            long now = System.currentTimeMillis();
            photo.addProperty("userId", c.userId());
            photo.addProperty("imgKey", key);
            photo.addProperty("sort", sort);
            photo.addProperty("createTime", StubServer.time(now));
            photo.addProperty("createTimeUnix", (int) (now / 1000));
            walls.computeIfAbsent(c.userId(), k -> new ConcurrentHashMap<>()).put(sort, photo);
            return StubServer.ok();
        });
        s.signedIn("user/gift", c -> {
            int userId = c.getInt("userId") == 0 ? c.userId() : c.getInt("userId");
            Map<Integer, Integer> counts = received.getOrDefault(userId, Collections.emptyMap());
            List<JsonObject> list = new ArrayList<>();
            int total = 0;
            synchronized (gifts) {
                for (JsonObject g : gifts.values()) {
                    JsonObject item = g.deepCopy();
                    int n = counts.getOrDefault(g.get("itemId").getAsInt(), 0);
                    item.addProperty("count", n);
                    total += n;
                    list.add(item);
                }
            }
            return StubServer.ok("count", total, "giftList", list);
        });
        s.signedIn("user/workTag", c -> {
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (workTags) {
                for (Map.Entry<Integer, String> t : workTags.entrySet()) {
                    Map<String, Object> tag = new LinkedHashMap<>();
                    tag.put("tagId", t.getKey());
                    tag.put("tagName", t.getValue());
                    list.add(tag);
                }
            }
            return StubServer.ok("tagInfo", Map.of("tagList", list));
        });
        s.signedIn("chat/getChatInfo", c -> {
            int other = c.getInt("userId");
            if (other == c.userId() || s.user(other) == null) {
                return StubServer.error(400, "no such user");
            }
            return StubServer.ok("chatInfo", s.chat.detail(s.chat.conversation(c.userId(), other), c.userId()));
        });
        s.signedIn("user/pullBlack", c -> {
            int other = c.getInt("userId");
            if (other == c.userId() || s.user(other) == null) {
                return StubServer.error(400, "no such user");
            }
            s.blocks.computeIfAbsent(c.userId(), k -> ConcurrentHashMap.newKeySet()).add(other);
            return StubServer.ok();
        });
    }

    /** a catalogue gift, with a plain placeholder icon (and its "gray_" variant) on the CDN */
    private void gift(int itemId, String name, String icon, int price, String unit, int rgb) {
        s.files.put(icon, square(rgb));
        s.files.put("gray_" + icon, square(0xBBBBBB));
        JsonObject g = new JsonObject();
        g.addProperty("itemId", itemId);
        g.addProperty("name", name);
        g.addProperty("icon", icon);
        g.addProperty("price", price);
        g.addProperty("unit", unit);
        gifts.put(itemId, g);
    }

    private static byte[] square(int rgb) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** the user's wall photos in sort order */
    public List<JsonObject> wall(int userId) {
        return new ArrayList<>(new TreeMap<>(walls.getOrDefault(userId, Collections.emptyMap())).values());
    }

    /** credits count gifts of itemId to the user's received gifts (and the user's giftTotal) */
    public void receive(int userId, int itemId, int count) {
        received.computeIfAbsent(userId, k -> new ConcurrentHashMap<>()).merge(itemId, count, Integer::sum);
        JsonObject u = s.user(userId);
        if (u != null) {
            synchronized (u) {
                u.addProperty("giftTotal", intOf(u, "giftTotal") + count);
            }
        }
    }

    /**
     * For updateMutilInfo, after it has applied the fields it was sent: fills the job name from
     * workTagId, and gives the coins for a complete profile (nickname, birthday, signature, job,
     * address and at least one photo-wall photo) once per user. Returns the coins given now (the
     * answer's givingCoin), else 0.
     */
    public int profileUpdated(JsonObject user) {
        int userId = user.get("userId").getAsInt();
        if (has(user, "workTagId") && workTags.containsKey(user.get("workTagId").getAsInt())) {
            user.addProperty("workTag", workTags.get(user.get("workTagId").getAsInt()));
        }
        boolean complete = text(user, "nickName") && text(user, "birthday") && text(user, "signature")
                && has(user, "workTagId") && user.get("workTagId").getAsInt() > 0 && text(user, "addressCode")
                && !wall(userId).isEmpty();
        if (!complete || !rewarded.add(userId)) {
            return 0;
        }
        synchronized (user) {
            user.addProperty("coinTotal", intOf(user, "coinTotal") + PROFILE_REWARD);
        }
        return PROFILE_REWARD;
    }

    private static boolean text(JsonObject o, String name) {
        return !strOf(o, name).isEmpty();
    }
}
