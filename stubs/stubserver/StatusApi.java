// Stand-in for the app's server (part of StubServer): statuses and loudspeaker notices.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The stub server's calls for statuses and loudspeaker notices. A status lives in the core's
 * {@code s.statuses} with the fields of the app's FriendTimeLine plus its own: lon/lat (where it was
 * posted), likes (ids of the users who like it), reports ({userId, reason, text}). {@link #view} gives
 * the FriendTimeLine a user sees (isPraise for that user, the own fields left out). A user's
 * statusesTotal follows their posts and deletes. Notices cost {@link #NOTICE_PRICE} coins, charged here.
 */
public class StatusApi {
    /** page size when a caller asks for count 0 */
    public static final int DEFAULT_PAGE = 5;
    /** coins a loudspeaker notice costs */
    public static final int NOTICE_PRICE = 600;
    /** the app's report reasons (res/values/arrays_nearby.xml dynamic_report_reasons), by index */
    public static final List<String> REPORT_REASONS = Arrays.asList(
            "色情低俗", "广告骚扰", "政治敏感", "欺诈骗钱", "违法（暴力、毒品等）", "其他");
    private static final List<String> OWN_FIELDS = Arrays.asList("lon", "lat", "likes", "reports");

    private final StubServer s;
    /** loudspeaker notices: itemId, createTime, usernick, content, userId */
    public final List<JsonObject> notices = Collections.synchronizedList(new ArrayList<JsonObject>());
    /** seconds a notice stays on show */
    public long limitTime = 300;
    private int nextNoticeId = 1;

    StatusApi(StubServer s) {
        this.s = s;
        s.signedIn("statuses/nearby", this::nearby);
        s.signedIn("statuses/user_timeline", this::userTimeline);
        s.signedIn("statuses/create", this::create);
        s.signedIn("statuses/praise", this::praise);
        s.signedIn("statuses/share", this::share);
        s.signedIn("statuses/report", this::report);
        s.signedIn("statuses/delete", this::delete);
        s.signedIn("notice/list", this::noticeList);
        s.signedIn("notice/send", this::sendNotice);
    }

    /** the status as the user `viewer` sees it: FriendTimeLine fields, isPraise for that user */
    public static JsonObject view(JsonObject status, int viewer) {
        JsonObject v = status.deepCopy();
        for (String f : OWN_FIELDS) {
            v.remove(f);
        }
        v.addProperty("isPraise", likes(status).contains(new com.google.gson.JsonPrimitive(viewer)));
        return v;
    }

    /** the status's array field, made empty when a status was stored without it */
    private static JsonArray array(JsonObject status, String field) {
        if (!status.has(field)) {
            status.add(field, new JsonArray());
        }
        return status.getAsJsonArray(field);
    }

    private static JsonArray likes(JsonObject status) {
        return array(status, "likes");
    }

    private static double num(JsonObject o, String field) {
        return o.has(field) ? o.get(field).getAsDouble() : 0;
    }

    private static int id(JsonObject o, String field) {
        return o.get(field).getAsInt();
    }

    /** statuses near (lon, lat), nearest first (newest first at the same place), without users I blocked */
    private Object nearby(StubServer.Call c) {
        final double lon = c.getDouble("lon");
        final double lat = c.getDouble("lat");
        Set<Integer> blocked = s.blocks.getOrDefault(c.userId(), Collections.<Integer>emptySet());
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject st : s.statuses.values()) {
            if (!blocked.contains(id(st, "userId"))) {
                list.add(st);
            }
        }
        list.sort(Comparator.comparingDouble((JsonObject st) -> distance(st, lon, lat))
                .thenComparing(st -> -id(st, "statusesId")));
        return page(list, c);
    }

    /** kilometres between the status and the point (haversine) */
    static double distance(JsonObject st, double lon, double lat) {
        double dLat = Math.toRadians(num(st, "lat") - lat);
        double dLon = Math.toRadians(num(st, "lon") - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(num(st, "lat"))) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** one user's statuses, newest first; userId 0 or none = the caller */
    private Object userTimeline(StubServer.Call c) {
        int userId = c.getInt("userId") == 0 ? c.userId() : c.getInt("userId");
        if (s.user(userId) == null) {
            return StubServer.error(404, "用户不存在");
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject st : s.statuses.values()) {
            if (id(st, "userId") == userId) {
                list.add(st);
            }
        }
        list.sort(Comparator.comparing(st -> -id(st, "statusesId")));
        return page(list, c);
    }

    /** page `page` (from 0) of `count` (0 = DEFAULT_PAGE) statuses, with the number of pages */
    private Object page(List<JsonObject> list, StubServer.Call c) {
        int count = c.getInt("count") > 0 ? c.getInt("count") : DEFAULT_PAGE;
        int page = Math.max(0, c.getInt("page"));
        JsonArray out = new JsonArray();
        for (int i = page * count; i < Math.min(list.size(), (page + 1) * count); i++) {
            out.add(view(list.get(i), c.userId()));
        }
        return StubServer.ok("totalPage", (list.size() + count - 1) / count, "statusesList", out);
    }

    /** a new status from an uploaded image, a text and the place it was posted from */
    private Object create(StubServer.Call c) {
        String key = c.get("imgKey");
        byte[] image = key == null ? null : s.files.get(key);
        if (image == null) {
            return StubServer.error(400, "图片未上传");
        }
        if (c.get("content") == null || c.get("content").isEmpty()) {
            return StubServer.error(400, "内容为空");
        }
        JsonObject st = new JsonObject();
        st.addProperty("statusesId", s.nextStatusId.getAndIncrement());
        st.addProperty("userId", c.userId());
        st.addProperty("content", c.get("content"));
        st.addProperty("imgKey", key);
        st.addProperty("imgSize", image.length);
        int w = 0, h = 0;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
            if (img != null) {
                w = img.getWidth();
                h = img.getHeight();
            }
        } catch (Exception e) {
            // not an image the JDK reads: size unknown
        }
        st.addProperty("imgWidth", w);
        st.addProperty("imgHeight", h);
        st.addProperty("createTime", StubServer.time(System.currentTimeMillis()));
        st.addProperty("praiseCount", 0);
        st.addProperty("shareCount", 0);
        st.addProperty("lon", c.getDouble("lon"));
        st.addProperty("lat", c.getDouble("lat"));
        st.add("likes", new JsonArray());
        st.add("reports", new JsonArray());
        synchronized (c.user) {
            s.statuses.put(id(st, "statusesId"), st);
            c.user.addProperty("statusesTotal", c.user.get("statusesTotal").getAsInt() + 1);
        }
        return StubServer.ok("statusedInfo", view(st, c.userId()));
    }

    private JsonObject status(StubServer.Call c) {
        return s.statuses.get(c.getInt("statusesId"));
    }

    /** like, or take the like back when the caller already likes it */
    private Object praise(StubServer.Call c) {
        JsonObject st = status(c);
        if (st == null) {
            return StubServer.error(404, "动态不存在");
        }
        synchronized (st) {
            JsonElement me = new com.google.gson.JsonPrimitive(c.userId());
            boolean liked = likes(st).remove(me);
            if (!liked) {
                likes(st).add(me);
            }
            st.addProperty("praiseCount", likes(st).size());
            return StubServer.ok("isPraise", !liked, "praiseCount", likes(st).size());
        }
    }

    private Object share(StubServer.Call c) {
        JsonObject st = status(c);
        if (st == null) {
            return StubServer.error(404, "动态不存在");
        }
        synchronized (st) {
            st.addProperty("shareCount", (int) num(st, "shareCount") + 1);
        }
        return StubServer.ok();
    }

    /** a report by the caller with the index of one of REPORT_REASONS */
    private Object report(StubServer.Call c) {
        JsonObject st = status(c);
        if (st == null) {
            return StubServer.error(404, "动态不存在");
        }
        int reason = c.getInt("reason");
        if (c.get("reason") == null || reason < 0 || reason >= REPORT_REASONS.size()) {
            return StubServer.error(400, "举报原因无效");
        }
        JsonObject r = new JsonObject();
        r.addProperty("userId", c.userId());
        r.addProperty("reason", reason);
        r.addProperty("text", REPORT_REASONS.get(reason));
        synchronized (st) {
            array(st, "reports").add(r);
        }
        return StubServer.ok();
    }

    /** the owner deletes a status */
    private Object delete(StubServer.Call c) {
        JsonObject st = status(c);
        if (st == null) {
            return StubServer.error(404, "动态不存在");
        }
        if (id(st, "userId") != c.userId()) {
            return StubServer.error(403, "只能删除自己的动态");
        }
        synchronized (c.user) {
            if (s.statuses.remove(id(st, "statusesId")) != null) {
                c.user.addProperty("statusesTotal", Math.max(0, c.user.get("statusesTotal").getAsInt() - 1));
            }
        }
        return StubServer.ok();
    }

    /** notices after lastId that are still on show */
    private Object noticeList(StubServer.Call c) {
        int lastId = c.getInt("lastId");
        long since = System.currentTimeMillis() - limitTime * 1000;
        JsonArray out = new JsonArray();
        synchronized (notices) {
            for (JsonObject n : notices) {
                try {
                    long created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(n.get("createTime").getAsString()).getTime();
                    if (id(n, "itemId") > lastId && created >= since - 1000) {
                        out.add(n);
                    }
                } catch (java.text.ParseException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return StubServer.ok("limitTime", limitTime, "noticeList", out);
    }

    /** a notice for NOTICE_PRICE of the sender's coins; refused when they have fewer */
    private Object sendNotice(StubServer.Call c) {
        String content = c.get("content");
        if (content == null || content.trim().isEmpty()) {
            return StubServer.error(400, "喇叭内容为空");
        }
        synchronized (c.user) {
            int coins = c.user.get("coinTotal").getAsInt();
            if (coins < NOTICE_PRICE) {
                return StubServer.error(402, "金币不足");
            }
            c.user.addProperty("coinTotal", coins - NOTICE_PRICE);
            c.user.addProperty("coinUseTotal", c.user.get("coinUseTotal").getAsInt() + NOTICE_PRICE);
        }
        JsonObject n = new JsonObject();
        synchronized (notices) {
            n.addProperty("itemId", nextNoticeId++);
            n.addProperty("createTime", StubServer.time(System.currentTimeMillis()));
            n.addProperty("usernick", StubServer.strOf(c.user, "nickName"));
            n.addProperty("content", content);
            n.addProperty("userId", c.userId());
            notices.add(n);
        }
        return StubServer.ok();
    }
}
