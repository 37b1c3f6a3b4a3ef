// Stand-in for the app's server (part of StubServer): sign-in and profile calls, and WeChat's token
// exchange and Baidu's reverse geocoder.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stub server's calls for sign-in and the profile: sign-in with WeChat or QQ (a user is
 * created on the first sign-in of an openid), updateMutilInfo, getFriendInfo; and two third-party
 * hosts: WeChat's OAuth token exchange and Baidu's reverse geocoder.
 */
public class AccountApi {
    private final StubServer s;

    /** the fields updateMutilInfo copies as sent; birthday and address are worked out below */
    static final List<String> EDITABLE = Arrays.asList("nickName", "headImgKey", "sex", "signature", "workTagId");

    /** WeChat access tokens issued by the token exchange -> openid */
    public final Map<String, String> wxTokens = new ConcurrentHashMap<>();
    /** WeChat auth codes already exchanged (a code is good once) */
    public final Set<String> usedCodes = ConcurrentHashMap.newKeySet();

    /** the geocoder's places: province, city, district, street, district code, lat, lng (bd09ll) */
    public final List<String[]> places = Arrays.asList(
            new String[]{"北京市", "北京市", "东城区", "东长安街", "110101", "39.934827", "116.422401"},
            new String[]{"北京市", "北京市", "西城区", "西长安街", "110102", "39.918058", "116.373514"},
            new String[]{"北京市", "北京市", "朝阳区", "朝阳门外大街", "110105", "39.927893", "116.449559"},
            new String[]{"北京市", "北京市", "海淀区", "中关村大街", "110108", "39.965488", "116.305751"},
            new String[]{"上海市", "上海市", "黄浦区", "南京东路", "310101", "31.237242", "121.491587"},
            new String[]{"上海市", "上海市", "徐汇区", "漕溪北路", "310104", "31.194557", "121.443453"},
            new String[]{"上海市", "上海市", "浦东新区", "世纪大道", "310115", "31.221140", "121.544090"},
            new String[]{"浙江省", "杭州市", "上城区", "解放路", "330102", "30.248960", "120.176860"},
            new String[]{"浙江省", "杭州市", "西湖区", "北山街", "330106", "30.259324", "120.130260"},
            new String[]{"广东省", "广州市", "越秀区", "中山五路", "440104", "23.130794", "113.274310"},
            new String[]{"广东省", "广州市", "天河区", "天河路", "440106", "23.124634", "113.361998"},
            new String[]{"广东省", "深圳市", "福田区", "深南大道", "440304", "22.522910", "114.054540"},
            new String[]{"广东省", "深圳市", "南山区", "科技园路", "440305", "22.531081", "113.930290"},
            new String[]{"四川省", "成都市", "锦江区", "春熙路", "510104", "30.657689", "104.080989"},
            new String[]{"四川省", "成都市", "武侯区", "人民南路", "510107", "30.642420", "104.043110"});

    AccountApi(StubServer s) {
        this.s = s;
        s.api.put("user/login", this::login);
        s.signedIn("user/updateMutilInfo", this::updateMutilInfo);
        s.signedIn("user/getFriendInfo", this::getFriendInfo);
        s.paths.put("/sns/oauth2/access_token", this::weixinAccessToken);
        s.paths.put("/geocoder/v2/", this::geocoder);
    }

    /** type 1 QQ, 2 WeChat; the user of the openid, created on its first sign-in, and a new access token */
    private Object login(StubServer.Call c) {
        int type = c.getInt("type");
        String openid = c.get("openid");
        if ((type != 1 && type != 2) || openid == null || openid.isEmpty()) {
            return StubServer.error(400, "登录参数错误");
        }
        if (type == 2 && !openid.equals(wxTokens.get(String.valueOf(c.get("accessToken"))))) {
            return StubServer.error(403, "微信授权无效");
        }
        String field = type == 1 ? "bingQqOpenid" : "bingWxOpenid";
        int isNewReg = 0;
        JsonObject user;
        synchronized (this) {
            user = s.findUser(field, openid);
            if (user == null) {
                user = s.newUser();
                user.addProperty(field, openid);
                user.addProperty(type == 1 ? "bindQQ" : "bindWX", 1);
                isNewReg = 1;
            }
        }
        user.addProperty("lon", c.getDouble("lon"));
        user.addProperty("lat", c.getDouble("lat"));
        return StubServer.ok("accessToken", s.signIn(user), "loginWay", type, "isNewReg", isNewReg,
                "userInfo", view(user, user));
    }

    /** changes only the editable fields present in the JSON "info" */
    private Object updateMutilInfo(StubServer.Call c) {
        JsonObject info = JsonParser.parseString(String.valueOf(c.get("info"))).getAsJsonObject();
        JsonObject u = c.user;
        if (info.has("birthday")) {
            String[] ymd = info.get("birthday").getAsString().trim().split("-");
            LocalDate birthday = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
            u.addProperty("birthday", info.get("birthday").getAsString());
            u.addProperty("age", Period.between(birthday, LocalDate.now()).getYears());
        }
        if (info.has("address")) {
            String code = info.get("address").getAsString();
            if (!code.matches("\\d{6}")) {
                return StubServer.error(400, "地址编码错误");
            }
            String province = code.substring(0, 2) + "0000", city = code.substring(0, 4) + "00";
            StringBuilder codes = new StringBuilder(province);
            if (!city.equals(province)) {
                codes.append('-').append(city);
            }
            if (!code.equals(city)) {
                codes.append('-').append(code);
            }
            u.addProperty("addressCode", codes.toString());
            u.addProperty("addressString", addressString(codes.toString()));
        }
        for (String k : EDITABLE) {
            if (info.has(k)) {
                u.add(k, info.get(k));
            }
        }
        // the job name and the coins for a complete profile: see ProfileApi
        return StubServer.ok("givingCoin", s.profile.profileUpdated(u));
    }

    /** "110000-110100-110101" -> "北京市 北京市 东城区", from the geocoder's places */
    private String addressString(String codes) {
        String[] parts = codes.split("-");
        String[] names = new String[parts.length];
        for (String[] p : places) {
            for (int i = 0; i < parts.length; i++) {
                String level = i == 0 ? p[4].substring(0, 2) + "0000" : i == 1 ? p[4].substring(0, 4) + "00" : p[4];
                if (level.equals(parts[i])) {
                    names[i] = p[i];
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (n != null) {
                sb.append(sb.length() > 0 ? " " : "").append(n);
            }
        }
        return sb.toString();
    }

    /** userId "" = the caller */
    private Object getFriendInfo(StubServer.Call c) {
        String id = c.get("userId");
        JsonObject u = id == null || id.isEmpty() ? c.user : s.user(c.getInt("userId"));
        if (u == null) {
            return StubServer.error(404, "用户不存在");
        }
        return StubServer.ok("userInfo", view(u, c.user));
    }

    /** a copy of the user as `me` sees it: the avatar's URL, and whether it is my friend / blocked by me */
    private JsonObject view(JsonObject u, JsonObject me) {
        JsonObject v = u.deepCopy();
        if (StubServer.has(u, "headImgKey")) {
            v.addProperty("headImgUrl", "http://cdn.app.example/" + u.get("headImgKey").getAsString());
        }
        int meId = me.get("userId").getAsInt();
        Integer id = u.get("userId").getAsInt();
        v.addProperty("isFriend", s.friends.getOrDefault(meId, Set.of()).contains(id));
        v.addProperty("isBlack", s.blocks.getOrDefault(meId, Set.of()).contains(id));
        return v;
    }

    /** WeChat: code "<account>:<random>" -> the account's stable openid/unionid and a new access token */
    private Object weixinAccessToken(StubServer.Call c) {
        String code = c.get("code");
        // No secret is read and the appid is not checked, and a code never lapses. WeChat rejects
        // a wrong appid and secret pair and a code left unused for a few minutes. Here only a
        // code's single use is enforced, through usedCodes.
        if (code == null || code.indexOf(':') <= 0 || !"authorization_code".equals(c.get("grant_type"))) {
            return weixinError(40029, "invalid code");
        }
        if (!usedCodes.add(code)) {
            return weixinError(40163, "code been used");
        }
        String account = code.substring(0, code.indexOf(':'));
        String openid = "o" + md5("wx:" + c.get("appid") + ":" + account).substring(0, 27);
        String token = UUID.randomUUID().toString().replace("-", "");
        // Tokens stay in wxTokens for good, so login still accepts them after the 7200 seconds
        // announced below; WeChat's own tokens stop working then.
        wxTokens.put(token, openid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("access_token", token);
        m.put("expires_in", 7200);
        m.put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        m.put("openid", openid);
        m.put("scope", "snsapi_userinfo");
        m.put("unionid", "u" + md5("union:" + account).substring(0, 27));
        return m;
    }

    private static Map<String, Object> weixinError(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", code);
        m.put("errmsg", msg);
        return m;
    }

    /** Baidu reverse geocoder: location "lat,lng" -> the nearest place of the table */
    private Object geocoder(StubServer.Call c) {
        String[] latLng = String.valueOf(c.get("location")).split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(latLng[0]);
            lng = Double.parseDouble(latLng[1]);
        } catch (RuntimeException e) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("status", 2);
            m.put("message", "Request Parameter Error:location invalid");
            return m;
        }
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        // Only the table's places are known: any point takes the province, city, district and
        // street of the nearest one, unlike Baidu, which resolves the actual address there.
        for (String[] p : places) {
            double dLat = Double.parseDouble(p[5]) - lat;
            double dLng = (Double.parseDouble(p[6]) - lng) * Math.cos(Math.toRadians(lat));
            double d = dLat * dLat + dLng * dLng;
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        if (bestDistance > 1) {
            // farther than about 100 km from every place: nothing to name, as Baidu answers out of its map
            best = new String[]{"", "", "", "", ""};
        }
        JsonObject component = new JsonObject();
        component.addProperty("country", "中国");
        component.addProperty("province", best[0]);
        component.addProperty("city", best[1]);
        component.addProperty("district", best[2]);
        component.addProperty("street", best[3]);
        component.addProperty("street_number", "");
        component.addProperty("adcode", best[4]);
        JsonObject location = new JsonObject();
        location.addProperty("lng", lng);
        location.addProperty("lat", lat);
        JsonObject result = new JsonObject();
        result.add("location", location);
        result.addProperty("formatted_address", (best[0].equals(best[1]) ? "" : best[0]) + best[1] + best[2] + best[3]);
        result.addProperty("business", "");
        result.add("addressComponent", component);
        // pois stays empty whatever the request asks; Baidu's geocoder lists nearby points of
        // interest when the request asks for them.
        result.add("pois", new JsonArray());
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.add("result", result);
        return answer;
    }

    private static String md5(String text) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
