/*
 * Robolectric tests of the Me tab and the screens reached from it: settings, cache cleaning,
 * logout, the black list, QQ, WeChat and phone binding, the member centre, VIP and coin purchases,
 * help pages and UpdateManager's download. Each test signs a user in on the in-process server and
 * opens screens by building them from the intents that started() pops. It then checks UI text,
 * toasts, the server's maps and the local database row read by local(). Some tests change shared
 * state, such as a server.api handler or the static account fields on Tencent and WXAPIFactory,
 * and put it back in a finally block. The OwnContextReceivers shadow applies to every test here
 * through @Config.
 */
package com.prilabex.once;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.prilabex.once.activity.MainActivity;
import com.prilabex.once.activity.PersonalDynamicActivity;
import com.prilabex.once.activity.data.DataActivity;
import com.prilabex.once.activity.entrance.EntranceActivity;
import com.prilabex.once.activity.me.AccountBindActivity;
import com.prilabex.once.activity.me.BlackListActivity;
import com.prilabex.once.activity.me.CoinActivity;
import com.prilabex.once.activity.me.HelpActivity;
import com.prilabex.once.activity.me.MemberCentreActivity;
import com.prilabex.once.activity.me.PhoneBindActivity;
import com.prilabex.once.activity.me.SettingActivity;
import com.prilabex.once.activity.me.WebActivity;
import com.prilabex.once.activity.me.vip.ChargeActivity;
import com.prilabex.once.activity.me.vip.ChatPrivilegeActivity;
import com.prilabex.once.activity.me.vip.MemberMarkActivity;
import com.prilabex.once.activity.me.vip.MemberPrivilegeActivity;
import com.prilabex.once.activity.me.vip.MoreExposureActivity;
import com.prilabex.once.activity.me.vip.MorePhotoActivity;
import com.prilabex.once.autoupdate.UpdateManager;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.fragment.MeFragment;
import com.prilabex.once.wxapi.WXEntryActivity;
import com.prilabex.once.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/** Issue 9: the Me page, settings, account binding, black list, VIP and coins, help, update download. */
@Config(shadows = MeTest.OwnContextReceivers.class)
public class MeTest extends OnceTestBase {

    /**
     * On a device a receiver gets the context it was registered with, for an activity the activity
     * itself (OnceBaseActivity's 'action.exit' receiver casts it to close the screen); Robolectric
     * hands the sender's ContextImpl. With robolectric.createActivityContexts an activity's
     * ContextImpl knows its activity, as on a device, and this hands that on.
     */
    @Implements(BroadcastReceiver.class)
    public static class OwnContextReceivers extends ShadowBroadcastReceiver {
        /**
         * The receiver instance this shadow belongs to, matched against the application's
         * registrations.
         */
        @RealObject
        private BroadcastReceiver real;

        /**
         * Looks for this receiver among the registered ones and, where it was registered with a
         * ContextImpl, passes that ContextImpl's outer context instead of the one Robolectric
         * supplied. If several registrations match, the last one wins; other receivers get their
         * context unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (w.broadcastReceiver == real && "android.app.ContextImpl".equals(w.context.getClass().getName())) {
                    context = ReflectionHelpers.callInstanceMethod(w.context, "getOuterContext");
                }
            }
            super.onReceive(context, intent, abort);
        }
    }

    /** the next activity the screen started, which must be of the given class */
    private Intent started(Activity a, Class<?> cls) {
        // getNextStartedActivity removes the intent it returns, so calls in a row see successive
        // starts in order; a start of the wrong class fails the assertion.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Presses the positive button of the newest dialog, which must be an AlertDialog or the cast
     * throws.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The signed-in user's row in the local database, for checking what the app stored after a
     * server change.
     */
    private UserInfo local() {
        return DatabaseUtil.getUser(ctx, Util.getUserId(ctx), null, null);
    }

    // ---- the Me page ----

    @Test
    public void mePageShowsOwnProfileGiftsAndStatusesAndOpensEachScreen() {
        JsonObject me = signIn(newUser("小王", 1));
        me.addProperty("isVip", true);
        me.addProperty("vipExpiresTime", "2099-01-01");
        me.addProperty("headImgUrl", "http://cdn.app.example/head-" + id(me));
        // Records one entry in the server's received map for this user; the page later shows its
        // value 3 in gift_num_tv.
        server.profile.received.computeIfAbsent(id(me), k -> new java.util.concurrent.ConcurrentHashMap<>()).put(1, 3);
        for (int i = 0; i < 2; i++) {
            JsonObject status = new JsonObject();
            int sid = server.nextStatusId.getAndIncrement();
            status.addProperty("statusesId", sid);
            status.addProperty("userId", id(me));
            status.addProperty("content", "我的动态" + i);
            status.addProperty("imgKey", "me-photo-" + i);
            status.addProperty("createTime", "2026-01-01 10:00:00");
            status.add("likes", new com.google.gson.JsonArray());
            server.statuses.put(sid, status);
        }
        // Matches the two statuses seeded above, which the page shows as "2".
        me.addProperty("statusesTotal", 2);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        Activity main = controller.get();
        // a status deleted before the page has loaded anything
        main.sendBroadcast(new Intent("action.timeline.delete"));
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tab_me_tv).performClick();
        View v = mePage(controller.get());
        // The profile loads asynchronously; the status count showing "2" signals that the page has
        // filled in.
        waitFor(() -> "2".equals(((TextView) v.findViewById(R.id.me_dynamic_num_tv)).getText().toString()));
        assertEquals("小王", ((TextView) v.findViewById(R.id.nick_name_tv)).getText().toString());
        assertEquals(R.drawable.icon_boy_3, shadowOf(((ImageView) v.findViewById(R.id.sex_iv)).getDrawable()).getCreatedFromResId());
        assertEquals("会员", ((TextView) v.findViewById(R.id.member_type_tv)).getText().toString());
        assertEquals("3", ((TextView) v.findViewById(R.id.gift_num_tv)).getText().toString());
        assertTrue(((SimpleDraweeView) v.findViewById(R.id.icon_sdv)).hasController());

        int[] links = {R.id.info_rl, R.id.dynamic_next_iv, R.id.setting_iv, R.id.vip_rl, R.id.coin_rl, R.id.help_rl};
        Class<?>[] screens = {DataActivity.class, PersonalDynamicActivity.class, SettingActivity.class,
                MemberCentreActivity.class, CoinActivity.class, HelpActivity.class};
        // Each click must start the screen at the same index, and started pops it so the next
        // check sees the next start.
        for (int i = 0; i < links.length; i++) {
            v.findViewById(links[i]).performClick();
            started(main, screens[i]);
        }

        // recreated by the system, the page still takes a touch on its lists
        controller.recreate();
        // Only checks that a touch on the recreated page's gift list does not throw.
        mePage(controller.get()).findViewById(R.id.gift_hlv).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static View mePage(MainActivity main) {
        // Returns the view of the first MeFragment found, or null if the pager has not created
        // one.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeFragment) {
                return f.getView();
            }
        }
        return null;
    }

    // ---- settings ----

    @Test
    public void cleaningTheCacheEmptiesTheCacheFolder() throws Exception {
        signIn(newUser("小李", 0));
        File voice = new File(Util.getStorageDirectory(), "once_cache/voice/1.spx");
        voice.getParentFile().mkdirs();
        // Two files in nested cache folders, so the cleaning must remove subfolders as well as
        // files.
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        Files.write(new File(Util.getStorageDirectory(), "once_cache/photo.jpg").toPath(), new byte[]{4});

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.clean_rl).performClick();
        confirm();
        // Passes only once the once_cache folder itself is gone, not merely emptied.
        waitFor(() -> !new File(Util.getStorageDirectory(), "once_cache").exists());
    }

    @Test
    public void logOutReturnsToSignInWhereANewSignInWorks() {
        signIn(newUser("小张", 1));
        // activity contexts as on a device (see OwnContextReceivers)
        System.setProperty("robolectric.createActivityContexts", "true");
        Activity main;
        SettingActivity setting;
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
        setting.findViewById(R.id.logout_rl).performClick();
        confirm();
        // Delivers the exit broadcast, whose receiver closes the main screen through the activity
        // context.
        shadowOf(Looper.getMainLooper()).idle();
        // A logout may leave the token either null or empty.
        assertTrue(Util.getAccessToken(ctx) == null || Util.getAccessToken(ctx).isEmpty());
        assertTrue(setting.isFinishing());
        assertTrue(main.isFinishing());
        Intent entrance = started(setting, EntranceActivity.class);
        // The sign-in screen is told it is a re-login through the reLogin extra.
        assertEquals("re_login", entrance.getStringExtra("reLogin"));

        EntranceActivity signInScreen = Robolectric.buildActivity(EntranceActivity.class, entrance).setup().get();
        // The QQ sign-in uses the account held in Tencent.account.
        signInScreen.findViewById(R.id.login_qq_btn).performClick();
        waitFor(() -> Util.getAccessToken(ctx) != null && !Util.getAccessToken(ctx).isEmpty());
        // The new token must map on the server to the user id the app saved.
        assertEquals(Util.getUserId(ctx), (int) server.tokens.get(Util.getAccessToken(ctx)));
    }

    @Test
    public void blackListShowsBlockedUsersAndRemovesOne() throws Exception {
        JsonObject me = signIn(newUser("小赵", 1));
        JsonObject a = newUser("甲", 0);
        JsonObject b = newUser("乙", 0);
        // no head image even once fetched; its info arrives only after the others are removed
        JsonObject c = newUser("丙", 0);
        // With headImgKey removed, c's row never gains an image key, which the later
        // single-request check relies on.
        c.remove("headImgKey");
        // listed in this order
        java.util.Set<Integer> blocked = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>(java.util.List.of(id(a), id(b), id(c))));
        server.blocks.put(id(me), blocked);
        CountDownLatch hold = new CountDownLatch(1);
        AtomicInteger askedForC = new AtomicInteger();
        StubServer.Api info = server.api.get("user/getFriendInfo");
        // Wraps the friend-info handler: a request for c counts itself and blocks on the latch,
        // while other users pass straight through to the original handler.
        server.api.put("user/getFriendInfo", call -> {
            if (call.getInt("userId") == id(c)) {
                askedForC.incrementAndGet();
                hold.await();
            }
            return info.handle(call);
        });
        try {
            SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
            setting.findViewById(R.id.black_rl).performClick();
            BlackListActivity black = Robolectric.buildActivity(BlackListActivity.class, started(setting, BlackListActivity.class))
                    .setup().visible().get();
            ListView list = (ListView) black.findViewById(R.id.black_list_lv);
            // Waits for all three rows and for the image keys of a and b; c's info is still held
            // back.
            waitFor(() -> list.getAdapter().getCount() == 3 && ((UserInfo) list.getAdapter().getItem(1)).getHeadImgKey() != null
                    && ((UserInfo) list.getAdapter().getItem(0)).getHeadImgKey() != null);
            // Creates the row views so getChildAt can reach their buttons.
            shadowOf(list).populateItems();

            // the first two rows removed in quick succession
            for (int i = 0; i < 2; i++) {
                list.getChildAt(i).findViewById(R.id.move_out_tv).performClick();
                confirm();
            }
            waitFor(() -> list.getAdapter().getCount() == 1);
            // Each removed user is gone from the server's set and no longer marked black locally.
            for (int first : new int[]{id(a), id(b)}) {
                assertFalse(blocked.contains(first));
                assertFalse(DatabaseUtil.getUser(ctx, first, null, null).isBlack());
            }
            // The removal also broadcasts action.black.about for other screens.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> "action.black.about".equals(i.getAction())));

            // Releasing the latch lets c's info arrive; its row, now the only one, then shows c's
            // nickname.
            hold.countDown();
            waitFor(() -> "丙".equals(((UserInfo) list.getAdapter().getItem(0)).getNickName()));
            assertTrue(DatabaseUtil.getUser(ctx, id(c), null, null).isBlack());
            shadowOf(list).populateItems();
            Thread.sleep(500);
            waitFor(() -> true);
            // Populating again after c's info arrived must not ask for it a second time, even
            // though c still has no image key.
            assertEquals(1, askedForC.get());

            // unblocked elsewhere meanwhile: the server refuses, the row stays
            blocked.clear();
            shadowOf(list).populateItems();
            list.getChildAt(0).findViewById(R.id.move_out_tv).performClick();
            confirm();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("该用户不在黑名单中", ShadowToast.getTextOfLatestToast());
            assertEquals(1, list.getAdapter().getCount());
        } finally {
            // Runs even on failure, so a request still blocked on the latch ends and later tests
            // get the original handler back.
            hold.countDown();
            server.api.put("user/getFriendInfo", info);
        }
    }

    // ---- binding ----

    private AccountBindActivity bindScreen() {
        // Reaches the bind screen through Settings and builds it from the intent Settings started.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.bind_rl).performClick();
        return Robolectric.buildActivity(AccountBindActivity.class, started(setting, AccountBindActivity.class)).setup().get();
    }

    @Test
    public void bindQQAndTheSameQQIsRefusedForAnotherUser() {
        // A unique account per run, so no earlier bind on the shared server already holds it; the
        // finally restores "qq_user".
        Tencent.account = "qq-me-" + System.nanoTime();
        try {
            JsonObject me = signIn(newUser("小孙", 1));
            AccountBindActivity bind = bindScreen();
            assertEquals("未绑定", text(bind, R.id.qq_bind_tv));
            bind.findViewById(R.id.qq_bind_rl).performClick();
            waitFor(() -> "已绑定".equals(text(bind, R.id.qq_bind_tv)));
            // The bind is checked on the server record and in the local row.
            assertEquals(1, me.get("bindQQ").getAsInt());
            assertEquals(1, local().getBindQQ());

            // A second user signs in while Tencent.account stays the same, so they try to bind the
            // account already taken.
            JsonObject other = signIn(newUser("小周", 0));
            AccountBindActivity otherBind = bindScreen();
            otherBind.findViewById(R.id.qq_bind_rl).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("该账号已绑定其他用户", ShadowToast.getTextOfLatestToast());
            assertEquals("未绑定", text(otherBind, R.id.qq_bind_tv));
            assertEquals(0, other.get("bindQQ").getAsInt());
        } finally {
            Tencent.account = "qq_user";
        }
    }

    @Test
    public void bindWeixinCompletesThroughWXEntryActivity() {
        // A unique WeChat account per run, restored to "wx_user" in the finally.
        WXAPIFactory.account = "wx-me-" + System.nanoTime();
        try {
            JsonObject me = signIn(newUser("小吴", 0));
            AccountBindActivity bind = bindScreen();
            bind.findViewById(R.id.weixin_bind_rl).performClick();
            // Building WXEntryActivity from the intent the bind screen started is what completes
            // the bind.
            Robolectric.buildActivity(WXEntryActivity.class, started(bind, WXEntryActivity.class)).setup();
            waitFor(() -> "已绑定".equals(text(bind, R.id.weixin_bind_tv)));
            assertEquals(1, me.get("bindWX").getAsInt());
            // The openid the server saved under bingWxOpenid must be one it issued for a WeChat
            // token.
            assertTrue(server.account.wxTokens.containsValue(me.get("bingWxOpenid").getAsString()));
            assertEquals(1, local().getBindWX());
        } finally {
            WXAPIFactory.account = "wx_user";
        }
    }

    @Test
    public void bindPhoneWithItsSmsCodeRefusingAMalformedNumberAndAWrongCode() {
        JsonObject me = signIn(newUser("小郑", 1));
        AccountBindActivity bind = bindScreen();
        bind.findViewById(R.id.phone_bind_rl).performClick();
        Intent request = started(bind, PhoneBindActivity.class);
        PhoneBindActivity phone = Robolectric.buildActivity(PhoneBindActivity.class, request).setup().get();
        EditText number = (EditText) phone.findViewById(R.id.phone_num_et);
        EditText code = (EditText) phone.findViewById(R.id.security_code_et);

        // Ten digits: the code request is refused in the app, and no code is sent to the server.
        number.setText("1380013800");
        phone.findViewById(R.id.security_code_tv).performClick();
        assertEquals("请输入有效的手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(server.me.smsCodes.isEmpty() || !server.me.smsCodes.containsKey("1380013800"));

        // Eleven digits, unique to the user: for id 42 the number is 17700000042.
        String num = "177" + String.format("%08d", id(me));
        number.setText(num);
        phone.findViewById(R.id.security_code_tv).performClick();
        waitFor(() -> server.me.smsCodes.containsKey(num));
        String sent = server.me.smsCodes.get(num);
        // Picks a code certain to differ from the one sent.
        code.setText("111111".equals(sent) ? "222222" : "111111");
        phone.findViewById(R.id.sure_tv).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(phone.isFinishing());

        code.setText(sent);
        phone.findViewById(R.id.sure_tv).performClick();
        waitFor(phone::isFinishing);
        assertEquals(num, me.get("phone").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
        // The phone screen's result is passed to the bind screen by hand, which then updates its
        // label.
        shadowOf(bind).receiveResult(request, Activity.RESULT_OK, shadowOf(phone).getResultIntent());
        assertEquals("已绑定", text(bind, R.id.phone_bind_tv));
        assertEquals(num, local().getPhone());
    }

    // ---- VIP and coins ----

    @Test
    public void memberCentreAndItsVipScreensLeadToCharge() {
        signIn(newUser("小钱", 0));
        // The centre gets the signed-in user as JSON in its info extra.
        MemberCentreActivity centre = Robolectric.buildActivity(MemberCentreActivity.class,
                new Intent(ctx, MemberCentreActivity.class).putExtra("info", new com.google.gson.Gson().toJson(local())))
                .setup().get();
        // Waits for point_ll to hold its one child before any row is clicked.
        waitFor(() -> ((android.widget.LinearLayout) centre.findViewById(R.id.point_ll)).getChildCount() == 1);
        centre.findViewById(R.id.be_vip_tv).performClick();
        started(centre, ChargeActivity.class);

        int[] rows = {R.id.member_mark_rl, R.id.member_privilege_rl, R.id.more_photo_rl, R.id.chat_privilege_rl, R.id.more_exposure_rl};
        Class<?>[] pages = {MemberMarkActivity.class, MemberPrivilegeActivity.class, MorePhotoActivity.class,
                ChatPrivilegeActivity.class, MoreExposureActivity.class};
        for (int i = 0; i < rows.length; i++) {
            centre.findViewById(rows[i]).performClick();
            // The cast is needed because buildActivity takes a Class of an Activity subtype, while
            // the array holds Class<?>.
            @SuppressWarnings("unchecked")
            Activity vip = Robolectric.buildActivity((Class<Activity>) pages[i], started(centre, pages[i])).setup().get();
            // Each VIP page's button starts ChargeActivity and closes the page itself.
            vip.findViewById(R.id.be_vip_tv).performClick();
            started(vip, ChargeActivity.class);
            assertTrue(vip.isFinishing());
        }
    }

    @Test
    public void memberCentreSlideshowStopsWithTheScreen() {
        JsonObject me = signIn(newUser("小卫", 0));
        JsonObject photo = new JsonObject();
        photo.addProperty("imgKey", "wall-" + id(me));
        photo.addProperty("sort", 1);
        // One wall photo for the user, shown by the centre's slideshow.
        server.profile.walls.computeIfAbsent(id(me), k -> new java.util.concurrent.ConcurrentHashMap<>()).put(1, photo);
        // Threads already alive are noted, so only a timer this screen started is waited for.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MemberCentreActivity> centre = Robolectric.buildActivity(MemberCentreActivity.class,
                new Intent(ctx, MemberCentreActivity.class).putExtra("info", new com.google.gson.Gson().toJson(local()))).setup();
        waitFor(() -> ((android.widget.LinearLayout) centre.get().findViewById(R.id.point_ll)).getChildCount() == 1);
        centre.get().findViewById(R.id.back_ll).performClick();
        // The back button and a full pause-stop-destroy mirror leaving the screen.
        centre.pause().stop().destroy();
        // the slideshow's timer thread ends
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
    }

    /** the user's one order on the server */
    private String orderOf(JsonObject user) {
        // Throws NoSuchElementException if the user has no order; with several it takes whichever
        // the stream meets first.
        return server.me.orders.values().stream().filter(o -> o.get("userId").getAsInt() == id(user))
                .findFirst().get().get("orderNo").getAsString();
    }

    /** pays through the WeChat Pay stand-in, which answers unpaid, and returns to the screen */
    private void payAndReturn(ActivityController<? extends Activity> screen) {
        // Builds the WeChat pay callback screen from the intent the pay button started.
        screen.get().findViewById(R.id.pay_tv).performClick();
        Robolectric.buildActivity(WXPayEntryActivity.class, started(screen.get(), WXPayEntryActivity.class)).setup();
        // Clears earlier toasts so the wait below sees only the toast from the order check.
        ShadowToast.reset();
        // Pausing and resuming makes the screen check its order again.
        screen.pause().resume();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void buyingVipStaysUncreditedUntilTheOrderIsPaid() {
        JsonObject friend = newUser("热门", 0);
        JsonObject me = signIn(newUser("小冯", 1));
        ActivityController<ChargeActivity> charge = Robolectric.buildActivity(ChargeActivity.class,
                new Intent(ctx, ChargeActivity.class).putExtra("friendId", id(friend))).setup();
        assertEquals("您当前是普通用户", text(charge.get(), R.id.vip_state_tv));
        ((RadioGroup) charge.get().findViewById(R.id.plan_rg)).check(R.id.vip_2_rb);

        payAndReturn(charge);
        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
        assertFalse(me.get("isVip").getAsBoolean());
        assertFalse(local().isVip());
        JsonObject order = server.me.orders.get(orderOf(me));
        assertEquals(id(friend), order.get("friendId").getAsInt());
        // The order records the friend passed in friendId, and a fee of 8000 for the plan
        // vip_2_rb.
        assertEquals(8000, order.get("fee").getAsInt());

        // The order is marked paid on the server; the next resume must credit it.
        server.me.markPaid(orderOf(me));
        ShadowToast.reset();
        charge.pause().resume();
        waitFor(() -> "会员开通成功".equals(ShadowToast.getTextOfLatestToast()));
        // The expiry is three months from today in ISO form, shown on the screen after the prefix
        // 会员有效期至.
        String expires = java.time.LocalDate.now().plusMonths(3).toString();
        assertTrue(me.get("isVip").getAsBoolean());
        assertEquals(expires, me.get("vipExpiresTime").getAsString());
        assertTrue(local().isVip());
        assertEquals("会员有效期至 " + expires, text(charge.get(), R.id.vip_state_tv));
    }

    @Test
    public void buyingCoinsStaysUncreditedUntilTheOrderIsPaid() {
        JsonObject me = newUser("小陈", 0);
        // Set before signIn so the signed-in record already holds 100 coins.
        me.addProperty("coinTotal", 100);
        signIn(me);
        ActivityController<CoinActivity> coin = Robolectric.buildActivity(CoinActivity.class,
                new Intent(ctx, CoinActivity.class).putExtra("info", "null")).setup();
        assertEquals("100", text(coin.get(), R.id.coin_total_tv));
        ((RadioGroup) coin.get().findViewById(R.id.coin_rg)).check(R.id.coin_2_rb);

        payAndReturn(coin);
        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
        assertEquals(100, me.get("coinTotal").getAsInt());

        server.me.markPaid(orderOf(me));
        coin.pause().resume();
        // 100 + 3000 bought with coin_2_rb = 3100, shown on screen, on the server and locally.
        waitFor(() -> "3100".equals(text(coin.get(), R.id.coin_total_tv)));
        assertEquals("金币购买成功", ShadowToast.getTextOfLatestToast());
        assertEquals("3000", text(coin.get(), R.id.coin_buy_tv));
        assertEquals(3100, me.get("coinTotal").getAsInt());
        assertEquals(3100, local().getCoinTotal());

        // WeChat answers that the payment was refused: the blank callback screen closes
        coin.get().findViewById(R.id.pay_tv).performClick();
        // The error code is added to the popped intent before the callback screen is built from
        // it.
        Intent denied = started(coin.get(), WXPayEntryActivity.class).putExtra("_wxapi_baseresp_errcode", -4);
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, denied).setup().get().isFinishing());
    }

    // ---- help, update ----

    @Test
    public void helpOpensTheAgreementAndTheRules() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        int[] rows = {R.id.protocol_rl, R.id.specification_rl};
        String[] titles = {"用户协议", "用户规范"};
        String[] urls = {"http://app.example/user.agreement.html", "http://app.example/user.rule.html"};
        for (int i = 0; i < rows.length; i++) {
            help.findViewById(rows[i]).performClick();
            Intent intent = started(help, WebActivity.class);
            // The page extra is 1 for the agreement and 2 for the rules, each with its own title
            // and URL.
            assertEquals(i + 1, intent.getIntExtra("page", -1));
            WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
            assertEquals(titles[i], text(web, R.id.title_tv));
            assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        }
    }

    @Test
    public void updateManagerDownloadsTheFileWithProgressAndHandsItToTheInstaller() throws Exception {
        byte[] apk = new byte[50000];
        // A fixed seed makes the 50000 bytes the same on every run, so the saved file can be
        // compared byte for byte.
        new Random(9).nextBytes(apk);
        server.files.put("release/once-2.0.apk", apk);
        Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        File dir = ctx.getCacheDir();
        // A horizontal dialog with maximum 100 that the manager fills with download progress.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.show();

        // The constructor starts the download itself; the test only lets the looper run and waits
        // for the install intent.
        new UpdateManager(activity, dialog, "http://download.app.example/release/once-2.0.apk", dir, "once.apk");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(new File(dir, "once.apk")), install.getData());
        // The file saved in the cache folder must equal the served bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "once.apk").toPath()));
        assertFalse(dialog.isShowing());
        // Progress must reach at least 99 of 100, and the dialog must be dismissed once the
        // download ends.
        assertTrue(dialog.getProgress() >= 99);

        // a file the server does not have: the user is told
        ShadowToast.reset();
        // A path with no file on the server ends with the error toast rather than an install.
        new UpdateManager(activity, dialog, "http://download.app.example/release/none.apk", dir, "none.apk");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("出错了，请稍后再试", ShadowToast.getTextOfLatestToast());
    }
}
