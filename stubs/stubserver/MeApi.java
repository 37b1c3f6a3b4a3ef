// Stand-in for the app's server (part of StubServer): account and phone binding, unblocking, and
// WeChat Pay orders, which stay unpaid until a test marks them paid.
package stubserver;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stub server's calls for the Me area (see StubServer): binding a QQ or WeChat account and a
 * phone number (by an SMS code, kept here instead of being texted), taking a user off the black
 * list, and WeChat Pay orders for VIP and coins. An order stays unpaid until a test's own call
 * marks it paid (markPaid); a paid order is credited once, when the app checks it.
 */
public class MeApi {
    /** VIP plans by goodsId: {months, price in fen} */
    public static final int[][] VIP_PLANS = {{1, 3000}, {3, 8000}, {12, 28800}};
    /** coin packages by goodsId: {coins, price in fen} */
    public static final int[][] COIN_PLANS = {{600, 600}, {3000, 3000}, {6800, 6800}};

    private final StubServer s;
    private final Random random = new Random();
    private final AtomicInteger nextOrder = new AtomicInteger(1);

    /** phone -> the SMS code last sent to it (what the user would read on the phone) */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** orders by orderNo: orderNo, userId, payType, goodsId, friendId, fee, paid, credited */
    public final Map<String, JsonObject> orders = new ConcurrentHashMap<>();

    MeApi(StubServer s) {
        this.s = s;
        s.signedIn("user/thirdBind", c -> {
            int type = c.getInt("type");
            String openid = c.get("openid");
            if (type != 1 && type != 2) {
                return StubServer.error(400, "unknown account type");
            }
            if (empty(openid) || empty(c.get("access_token"))) {
                return StubServer.error(400, "授权失败");
            }
            if (type == 2 && !openid.equals(s.account.wxTokens.get(c.get("access_token")))) {
                return StubServer.error(403, "微信授权无效");
            }
            String field = type == 1 ? "bingQqOpenid" : "bingWxOpenid";
            JsonObject other = s.findUser(field, openid);
            if (other != null && other != c.user) {
                return StubServer.error(409, "该账号已绑定其他用户");
            }
            c.user.addProperty(field, openid);
            c.user.addProperty(type == 1 ? "bindQQ" : "bindWX", 1);
            return StubServer.ok();
        });
        s.signedIn("user/securityCode", c -> {
            String phone = c.get("phone");
            if (phone == null || !phone.matches("1\\d{10}")) {
                return StubServer.error(400, "手机号格式不正确");
            }
            smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
            return StubServer.ok();
        });
        s.signedIn("user/phoneBind", c -> {
            String phone = c.get("phone");
            String code = c.get("code");
            if (phone == null || code == null || !code.equals(smsCodes.get(phone))) {
                return StubServer.error(400, "验证码错误");
            }
            JsonObject other = s.findUser("phone", phone);
            if (other != null && other != c.user) {
                return StubServer.error(409, "该手机号已绑定其他账号");
            }
            smsCodes.remove(phone);
            c.user.addProperty("phone", phone);
            return StubServer.ok();
        });
        s.signedIn("user/delBlack", c -> {
            Set<Integer> blocked = s.blocks.get(c.userId());
            if (blocked == null || !blocked.remove(c.getInt("userId"))) {
                return StubServer.error(404, "该用户不在黑名单中");
            }
            return StubServer.ok();
        });
        s.signedIn("pay/order", c -> {
            String payType = c.get("payType");
            int goodsId = c.getInt("goodsId");
            int[][] plans = plans(payType);
            if (plans == null || goodsId < 0 || goodsId >= plans.length) {
                return StubServer.error(400, "没有这个商品");
            }
            String orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date())
                    + String.format("%04d", nextOrder.getAndIncrement());
            JsonObject order = new JsonObject();
            order.addProperty("orderNo", orderNo);
            order.addProperty("userId", c.userId());
            order.addProperty("payType", payType);
            order.addProperty("goodsId", goodsId);
            order.addProperty("friendId", c.getInt("friendId"));
            order.addProperty("fee", plans[goodsId][1]);
            order.addProperty("paid", false);
            order.addProperty("credited", false);
            orders.put(orderNo, order);
            String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
            String nonceStr = UUID.randomUUID().toString().replace("-", "");
            String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            // Unlike a real WeChat Pay order, the appId is a fixed text and the sign is the hex of
            // a Java hashCode of three fields, not the MD5 or HMAC-SHA256 signature over the pay
            // fields with the merchant key that WeChat Pay checks, so the WeChat SDK cannot
            // complete a payment with these values.
            return StubServer.ok("orderNo", orderNo, "appId", "YOUR_WEIXIN_APP_ID", "partnerId", "stub-partner",
                    "prepayId", prepayId, "nonceStr", nonceStr, "timeStamp", timeStamp, "packageValue", "Sign=WXPay",
                    "sign", Integer.toHexString((prepayId + nonceStr + timeStamp).hashCode()).toUpperCase());
        });
        s.signedIn("pay/checkPayStatus", c -> {
            JsonObject order = c.get("orderNo") == null ? null : orders.get(c.get("orderNo"));
            if (order == null || order.get("userId").getAsInt() != c.userId()) {
                return StubServer.error(404, "订单不存在");
            }
            synchronized (order) {
                if (!order.get("paid").getAsBoolean()) {
                    return StubServer.error(402, "订单未支付");
                }
                if (!order.get("credited").getAsBoolean()) {
                    credit(c.user, order);
                    order.addProperty("credited", true);
                }
            }
            return StubServer.ok("userInfo", c.user);
        });
    }

    /** what WeChat Pay's notice to the server would do: the order is paid */
    public void markPaid(String orderNo) {
        orders.get(orderNo).addProperty("paid", true);
    }

    private static int[][] plans(String payType) {
        return "weixin_pay_vip".equals(payType) ? VIP_PLANS : "weixin_pay_coin".equals(payType) ? COIN_PLANS : null;
    }

    /** VIP months from the later of today and the current expiry, or coins */
    private static void credit(JsonObject user, JsonObject order) throws ParseException {
        String payType = order.get("payType").getAsString();
        int[] plan = plans(payType)[order.get("goodsId").getAsInt()];
        if ("weixin_pay_coin".equals(payType)) {
            user.addProperty("coinTotal", user.get("coinTotal").getAsInt() + plan[0]);
            user.addProperty("coinBuyTotal", user.get("coinBuyTotal").getAsInt() + plan[0]);
            return;
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar expires = Calendar.getInstance();
        if (user.get("isVip").getAsBoolean() && user.has("vipExpiresTime")) {
            java.util.Date current = day.parse(user.get("vipExpiresTime").getAsString());
            if (current.after(expires.getTime())) {
                expires.setTime(current);
            }
        }
        expires.add(Calendar.MONTH, plan[0]);
        user.addProperty("isVip", true);
        user.addProperty("vipLevel", 1);
        user.addProperty("vipExpiresTime", day.format(expires.getTime()));
    }

    private static boolean empty(String v) {
        return v == null || v.isEmpty();
    }
}
