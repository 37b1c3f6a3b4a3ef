/*
 * Robolectric tests that drive sign-in and the profile steps from a cold start against the test
 * server inherited from OnceTestBase, checking both the server's user JsonObject and the local
 * database row. Each test starts MainActivity, which finishes at once for a user without a
 * finished profile and hands over to EntranceActivity. The fragment in the content container tells
 * which step is showing. The helpers seed the session, build the next activity from the queued
 * intent and drive the widgets, idling the main looper so posted work runs. Removing an access
 * token from server.tokens makes the server refuse that session's requests.
 */
package com.prilabex.once;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prilabex.once.activity.MainActivity;
import com.prilabex.once.activity.entrance.BaseInfoFragment;
import com.prilabex.once.activity.entrance.BirthdayAssistantFragment;
import com.prilabex.once.activity.entrance.EntranceActivity;
import com.prilabex.once.activity.entrance.LoginFragment;
import com.prilabex.once.common.BaseHttpClient;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.Util;
import com.prilabex.once.common.chat.ChatQAdapter;
import com.prilabex.once.view.AddressView;
import com.prilabex.once.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Sign-in with WeChat or QQ, the base profile and the birthday/address steps, from the app's start. */
public class EntranceTest extends OnceTestBase {

    /** the app's start as a new user: the launcher hands over to the entrance screen */
    private EntranceActivity startEntrance() {
        // setup() runs create, start and resume, so the launcher has already decided to hand over
        // by the time isFinishing is checked.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        return next(main);
    }

    /** the entrance screen the activity started, created from its intent */
    private EntranceActivity next(Activity a) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call
        // returns the next one started, or null.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(EntranceActivity.class.getName(), intent.getComponent().getClassName());
        EntranceActivity e = Robolectric.buildActivity(EntranceActivity.class, intent).setup().get();
        // Idling runs the fragment transaction and other posted work, so step() sees the fragment
        // that is actually showing.
        shadowOf(Looper.getMainLooper()).idle();
        return e;
    }

    private Fragment step(Activity a) {
        // The step on screen is whichever fragment currently fills the content container.
        return a.getFragmentManager().findFragmentById(R.id.content_rl);
    }

    /** a signed-in user on the server and this device, with the profile steps from `registered` on still to do */
    private JsonObject signedInUser(boolean registered) {
        JsonObject u = server.newUser();
        // A nick name and head image key make the server profile count as having its base part;
        // the tests then land on the birthday step rather than the base-info step.
        if (registered) {
            u.addProperty("nickName", "小雨");
            u.addProperty("headImgKey", "head-" + u.get("userId").getAsInt());
        }
        signIn(u);
        // The registered and chatted flags are stored as the strings "true" or "false". A chatted
        // flag of "false" keeps the birthday step to do.
        Util.registed(ctx, String.valueOf(registered));
        Util.chatedWithQ(ctx, "false");
        return u;
    }

    private Map<String, String> localUser() {
        List<Map<String, String>> rows = DatabaseUtil.getInfoOfUser(ctx, Util.getUserId(ctx), null, null);
        // Takes the first row for the signed-in user id; it throws if the local table has no such
        // row.
        return rows.get(0);
    }

    @Test
    public void weixinSignInCreatesTheUserAndLeadsToTheProfileStep() {
        // A random account makes every run create a fresh server user, which keeps tests from
        // sharing one.
        WXAPIFactory.account = "wx_" + UUID.randomUUID();
        locateAt(116.42, 39.93);
        EntranceActivity entrance = startEntrance();
        assertTrue(step(entrance) instanceof LoginFragment);

        // The click starts WXEntryActivity. Building it from that same intent plays WeChat
        // answering, and the sign-in request then finishes asynchronously, hence the wait.
        entrance.findViewById(R.id.login_weixin_btn).performClick();
        Intent wx = shadowOf(entrance).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, wx).setup();
        waitFor(entrance::isFinishing);

        JsonObject user = server.user(Util.getUserId(ctx));
        assertEquals(1, user.get("bindWX").getAsInt());
        // The second argument to locateAt is the latitude, as this check shows.
        assertEquals(39.93, user.get("lat").getAsDouble(), 1e-6);
        // The token saved on the device must map, on the server, to the user id saved on the
        // device.
        assertEquals(user.get("userId").getAsInt(), (int) server.tokens.get(Util.getAccessToken(ctx)));
        // "1" marks an account the sign-in just created.
        assertEquals("1", localUser().get("isNewReg"));
        // The entrance finished and started a new entrance, which now opens on the base-info step.
        assertTrue(step(next(entrance)) instanceof BaseInfoFragment);
    }

    @Test
    public void weixinSignInCancelledStaysOnTheLoginStep() {
        EntranceActivity entrance = startEntrance();
        entrance.findViewById(R.id.login_weixin_btn).performClick();
        Intent wx = shadowOf(entrance).getNextStartedActivity();
        wx.putExtra("_wxapi_baseresp_errcode", -2); // the user cancelled in WeChat
        Robolectric.buildActivity(WXEntryActivity.class, wx).setup();
        // Idling lets the failure path post its toast before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ctx.getString(R.string.login_failed_text), ShadowToast.getTextOfLatestToast());
        assertFalse(entrance.isFinishing());
        // No token is saved, so the user stays signed out.
        assertTrue(Util.isEmpty(Util.getAccessToken(ctx)));
    }

    @Test
    public void qqSignInCreatesTheUserAndLeadsToTheProfileStep() {
        Tencent.account = "qq_" + UUID.randomUUID();
        EntranceActivity entrance = startEntrance();
        // The QQ button signs in without starting a separate activity, so only the entrance
        // finishing is awaited.
        entrance.findViewById(R.id.login_qq_btn).performClick();
        waitFor(entrance::isFinishing);

        JsonObject user = server.user(Util.getUserId(ctx));
        assertEquals(1, user.get("bindQQ").getAsInt());
        assertNotNull(user.get("bingQqOpenid"));
        // A QQ sign-in leaves the registered flag false until the profile steps are done.
        assertFalse(Util.haveRegisted(ctx));
        assertTrue(step(next(entrance)) instanceof BaseInfoFragment);
    }

    @Test
    public void returningUserWithACompleteProfileSkipsTheProfileSteps() {
        Tencent.account = "qq_" + UUID.randomUUID();
        EntranceActivity entrance = startEntrance();
        entrance.findViewById(R.id.login_qq_btn).performClick();
        waitFor(entrance::isFinishing);
        int userId = Util.getUserId(ctx);
        // The first sign-in created the user; the profile is completed directly on the server to
        // stand for a user who finished onboarding earlier.
        JsonObject user = server.user(userId);
        user.addProperty("nickName", "老朋友");
        user.addProperty("headImgKey", "head-" + userId);
        user.addProperty("birthday", "1995-5-20");
        user.addProperty("addressCode", "110000-110100-110101");
        // sign out as the settings screen does
        Util.saveAccessToken(ctx, null);
        Util.registed(ctx, "false");
        Util.chatedWithQ(ctx, "false");

        // The same QQ account signs in again after signing out, so the server returns the existing
        // user instead of creating one.
        entrance = startEntrance();
        entrance.findViewById(R.id.login_qq_btn).performClick();
        waitFor(entrance::isFinishing);

        assertEquals(userId, Util.getUserId(ctx));
        // The local row is refreshed from the server: it is not new, and it carries the nick name
        // set there.
        assertEquals("0", localUser().get("isNewReg"));
        assertEquals("老朋友", localUser().get("nickName"));
        // A complete profile sends the user straight to MainActivity, with no entrance restart.
        Intent main = shadowOf(entrance).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    /** taps register and confirms the sex dialog; returns the dialog's message */
    private String register(Activity a) {
        a.findViewById(R.id.info_register_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, since the positive button dismisses the dialog.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the field checks, toast and any upload started by the confirmation run.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private void pickAvatar(Activity a) {
        a.findViewById(R.id.icon_upload_tv).performClick();
        // The upload label starts a GET_CONTENT pick for a result; the test answers it instead of
        // a gallery app.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The supplier is registered before the result is delivered, because the result handler
        // opens this URI through the content resolver.
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uri,
                () -> EntranceTest.class.getResourceAsStream("entrance_avatar.png"));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void registeringRefusesEachEmptyField() {
        JsonObject user = signedInUser(false);
        EntranceActivity entrance = startEntrance();
        assertTrue(step(entrance) instanceof BaseInfoFragment);

        // female is checked at the start, and the dialog names it
        assertTrue(register(entrance).contains(ctx.getString(R.string.once_label_female)));
        // Each register attempt reports only the first empty field, in the order avatar, nick
        // name, signature, so the fields are filled one at a time.
        assertEquals(ctx.getString(R.string.info_no_upload_text), ShadowToast.getTextOfLatestToast());
        pickAvatar(entrance);
        register(entrance);
        assertEquals(ctx.getString(R.string.info_no_nick_name_text), ShadowToast.getTextOfLatestToast());
        ((EditText) entrance.findViewById(R.id.nick_name_et)).setText("小雨");
        register(entrance);
        assertEquals(ctx.getString(R.string.info_no_persional_signature_text), ShadowToast.getTextOfLatestToast());
        // all filled, but the server refuses the upload token: an error, and the loading dialog closes
        ((EditText) entrance.findViewById(R.id.persional_signature_et)).setText("今天也要开心");
        // Without a valid session the server refuses the upload token, which takes the error path.
        server.tokens.remove(Util.getAccessToken(ctx));
        register(entrance);
        waitFor(() -> ctx.getString(R.string.once_error_happen).equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog must be dismissed on failure, not only on success.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertFalse(entrance.isFinishing());
        // The server profile stays untouched by the failed attempts.
        assertFalse(user.has("nickName"));
    }

    @Test
    public void registeringABaseProfileUploadsTheAvatarAndSavesTheFields() {
        JsonObject user = signedInUser(false);
        // An unrelated field proves the save is a partial update on the server.
        user.addProperty("coinTotal", 500);
        EntranceActivity entrance = startEntrance();
        pickAvatar(entrance);
        assertNotNull(((ImageView) entrance.findViewById(R.id.user_icon_iv)).getDrawable());
        ((EditText) entrance.findViewById(R.id.nick_name_et)).setText("小风");
        ((EditText) entrance.findViewById(R.id.persional_signature_et)).setText("今天也要开心");
        entrance.findViewById(R.id.sex_male).performClick();
        assertTrue(register(entrance).contains(ctx.getString(R.string.once_label_male)));
        waitFor(entrance::isFinishing);

        String key = user.get("headImgKey").getAsString();
        assertNotNull(server.files.get(key));
        // The avatar upload carries image type "0" as an upload variable.
        assertEquals("0", server.uploadVars.get(key).get("x:imageType"));
        assertEquals("小风", user.get("nickName").getAsString());
        // Choosing male at the radio button is saved as sex 1.
        assertEquals(1, user.get("sex").getAsInt());
        assertEquals("今天也要开心", user.get("signature").getAsString());
        assertEquals(500, user.get("coinTotal").getAsInt()); // only the sent profile fields change
        assertEquals("小风", localUser().get("nickName"));
        assertEquals(key, localUser().get("headImgKey"));
        assertTrue(step(next(entrance)) instanceof BirthdayAssistantFragment);
    }

    private String lastMessage(Activity a) {
        ChatQAdapter adapter = (ChatQAdapter) ((ListView) a.findViewById(R.id.birthday_lv)).getAdapter();
        // Messages hold UTF-8 bytes; the last adapter item is the newest line of the chat.
        return new String(adapter.getItem(adapter.getCount() - 1).bytes, StandardCharsets.UTF_8);
    }

    /** a finger's tap, which a disabled view does not take */
    private static void tap(View v) {
        // Unlike performClick, a dispatched down/up pair goes through the view's enabled check, so
        // a disabled view fires no click.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendBirthday(Activity a, int year, int month, int day) {
        ((DatePicker) a.findViewById(R.id.birthday_dp)).updateDate(year, month - 1, day);
        a.findViewById(R.id.birthday_send_tv).performClick();
        tap(a.findViewById(R.id.birthday_send_tv)); // a second tap before the address picker shows is not taken
        // The sent message spells the date without zero padding, e.g. 我的生日是1990年1月21日.
        assertEquals("我的生日是" + year + "年" + month + "月" + day + "日", lastMessage(a));
        // Advancing the looper by one second lets the assistant's delayed reply post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ctx.getString(R.string.info_q_reply_text), lastMessage(a));
    }

    @Test
    public void birthdayAndLocatedAddressCompleteTheProfileAndOpenTheMainScreen() {
        JsonObject user = signedInUser(true);
        locateAt(113.3615, 23.1250); // 广州天河
        EntranceActivity entrance = startEntrance();
        assertTrue(step(entrance) instanceof BirthdayAssistantFragment);
        TextView addressTV = entrance.findViewById(R.id.address_tv);
        // The located address comes from an asynchronous lookup, so the label starts empty.
        waitFor(() -> addressTV.getText().length() > 0);
        assertEquals("广东省广州市天河区天河路", addressTV.getText().toString());

        TextView constellation = entrance.findViewById(R.id.constellation_tv);
        DatePicker picker = entrance.findViewById(R.id.birthday_dp);
        // The zodiac label follows the picker. January 10 is Capricorn, January 21 is already
        // Aquarius, and month index 7, August 30, is Virgo.
        picker.updateDate(1990, 0, 10);
        assertEquals(ctx.getString(R.string.info_constellation_capricorn), constellation.getText().toString());
        picker.updateDate(1990, 0, 21);
        assertEquals(ctx.getString(R.string.info_constellation_aquarius), constellation.getText().toString());
        picker.updateDate(1990, 7, 30);
        assertEquals(ctx.getString(R.string.info_constellation_virgo), constellation.getText().toString());
        sendBirthday(entrance, 1990, 1, 21);
        // The second send posts the address; its message leaves out the street that the label
        // shows.
        entrance.findViewById(R.id.birthday_send_tv).performClick();
        assertEquals("我住在广东省广州市天河区", lastMessage(entrance));
        waitFor(entrance::isFinishing);

        assertEquals("1990-1-21", user.get("birthday").getAsString());
        // The age is the number of whole years from the birthday to today.
        assertEquals(Period.between(LocalDate.of(1990, 1, 21), LocalDate.now()).getYears(), user.get("age").getAsInt());
        // The code joins province, city and district codes with "-", while the saved text
        // separates the names with spaces.
        assertEquals("440000-440100-440106", user.get("addressCode").getAsString());
        assertEquals("广东省 广州市 天河区", user.get("addressString").getAsString());
        assertEquals("440000-440100-440106", localUser().get("addressCode"));
        assertTrue(Util.haveChatedWithQ(ctx));
        Intent intent = shadowOf(entrance).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Now that the profile is complete, MainActivity stays open and shows its pager.
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.main_vp));
    }

    private void choose(Activity a, int spinner, String name) {
        // Child 0 of the address view is the province spinner and child 2 is the district spinner.
        // The loop keeps scanning, so the last match is selected, and if no entry matches the
        // selection stays as it was.
        Spinner s = (Spinner) ((AddressView) a.findViewById(R.id.addressview)).getChildAt(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            if (name.equals(s.getItemAtPosition(i))) {
                s.setSelection(i);
            }
        }
        // Idling lets a new province refill the city and district spinners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addressChangedInThePickerIsTheOneSaved() {
        JsonObject user = signedInUser(true);
        locateAt(116.3057, 39.9655); // 北京海淀
        EntranceActivity entrance = startEntrance();
        AddressView addressView = entrance.findViewById(R.id.addressview);
        waitFor(() -> ((TextView) entrance.findViewById(R.id.address_tv)).getText().length() > 0);
        assertEquals("北京市-北京市-海淀区", addressView.getAddressStr());
        sendBirthday(entrance, 1988, 6, 1);

        choose(entrance, 0, "浙江省");
        // A new province resets city and district to its first entries.
        assertEquals("浙江省-杭州市-上城区", addressView.getAddressStr());
        choose(entrance, 2, "西湖区");
        entrance.findViewById(R.id.birthday_send_tv).performClick();
        assertEquals("我住在浙江省杭州市西湖区", lastMessage(entrance));
        waitFor(entrance::isFinishing);

        assertEquals("330000-330100-330106", user.get("addressCode").getAsString());
        assertEquals("浙江省 杭州市 西湖区", user.get("addressString").getAsString());
    }

    @Test
    public void aBirthdayTheServerRefusesKeepsTheStep() {
        JsonObject user = signedInUser(true);
        locateAt(121.4916, 31.2372); // 上海黄浦
        EntranceActivity entrance = startEntrance();
        waitFor(() -> ((TextView) entrance.findViewById(R.id.address_tv)).getText().length() > 0);
        // A leap day checks that the date is sent as picked.
        sendBirthday(entrance, 2000, 2, 29);
        server.tokens.remove(Util.getAccessToken(ctx)); // the session ended on the server
        entrance.findViewById(R.id.birthday_send_tv).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(ctx.getString(R.string.once_error_happen), ShadowToast.getTextOfLatestToast());
        assertFalse(entrance.isFinishing());
        assertFalse(Util.haveChatedWithQ(ctx));
        assertFalse(user.has("birthday"));
        // Restoring the token mapping makes the server accept the session again.
        server.tokens.put(Util.getAccessToken(ctx), id(user)); // signed in again: the user sends once more
        // A real tap is used here because a disabled send button would ignore it; the send button
        // must be enabled again after the failure.
        tap(entrance.findViewById(R.id.birthday_send_tv));
        waitFor(entrance::isFinishing);
        assertEquals("2000-2-29", user.get("birthday").getAsString());
    }

    @Test
    public void leavingTheAssistantBeforeAFailedAddressLookupAnswers() {
        signedInUser(true);
        locateAt(121.4916, 31.2372);
        // A server path that fails makes the address lookup fail.
        BaseHttpClient.serverUrl = server.url() + "/offline"; // the lookup fails
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The entrance is only created and started, so its lifecycle can be ended before the
        // lookup answers.
        ActivityController<EntranceActivity> c = Robolectric.buildActivity(EntranceActivity.class,
                shadowOf(main).getNextStartedActivity()).create().start();
        TextView addressTV = c.get().findViewById(R.id.address_tv);
        c.stop().destroy(); // left before the answer came
        waitFor(() -> addressTV.getText().length() > 0);
        // The failure text still reaches the label after the activity was destroyed, and nothing
        // crashes when the late answer arrives.
        assertEquals(ctx.getString(R.string.info_location_failed_text), addressTV.getText().toString());
    }
}
