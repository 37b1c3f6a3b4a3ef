/*
 * Tests the profile screens against the shared stub server: another user's profile with its photo
 * wall, gifts, statuses, greeting, gifting and blocking, a user's status list with likes, reports,
 * deletes and shares, and the editor for one's own profile with its field screens, photo uploads,
 * coin reward and failures. Each test seeds server records, then starts DataActivity with the user
 * JSON and a statuses list passed as JSON strings. It follows each started intent by building the
 * next activity from it and hands results back with giveResult. Assertions read views and the
 * server's own JsonObjects, whose fields the tests check after the app's requests. waitFor bridges
 * the background replies.
 */
package com.prilabex.once;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.prilabex.once.activity.DynamicReportActivity;
import com.prilabex.once.activity.DynamicViewActivity2;
import com.prilabex.once.activity.GiftSendActivity;
import com.prilabex.once.activity.MainActivity;
import com.prilabex.once.activity.PersonalDynamicActivity;
import com.prilabex.once.activity.StrangerChatActivity;
import com.prilabex.once.activity.data.DataActivity;
import com.prilabex.once.activity.data.DataAppearActivity;
import com.prilabex.once.activity.data.DataBirthdayActivity;
import com.prilabex.once.activity.data.DataEditActivity;
import com.prilabex.once.activity.data.DataJobActivity;
import com.prilabex.once.activity.data.DataNickNameActivity;
import com.prilabex.once.activity.data.DataSignatureActivity;
import com.prilabex.once.common.BaseHttpClient;
import com.prilabex.once.common.BlackInfo;
import com.prilabex.once.common.ChatDetail;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.Gift;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.TimeLineAll;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.view.HorizontalListView;
import com.prilabex.once.view.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Issue 6: a user's profile, a user's statuses, editing one's own profile. */
public class ProfileTest extends OnceTestBase {

    // ---- helpers ----

    /** a status of the user on the server, as the nearby area stores it */
    private JsonObject status(JsonObject owner, String text) {
        JsonObject st = new JsonObject();
        // Ids come from the server's shared counter, so statuses made in different tests never
        // share an id.
        int sid = server.nextStatusId.getAndIncrement();
        st.addProperty("statusesId", sid);
        st.addProperty("userId", id(owner));
        st.addProperty("content", text);
        // The image key follows the id, so status 5 gets img-5. items() turns that key into the
        // full URL.
        st.addProperty("imgKey", "img-" + sid);
        st.addProperty("createTime", "2026-01-01 10:00:00");
        st.addProperty("praiseCount", 0);
        st.addProperty("shareCount", 0);
        st.addProperty("lon", 116.4);
        st.addProperty("lat", 39.9);
        st.add("likes", new JsonArray());
        st.add("reports", new JsonArray());
        server.statuses.put(sid, st);
        // The owner must already carry statusesTotal, or getAsInt throws. Starting from 0, two
        // calls leave it at 2.
        owner.addProperty("statusesTotal", owner.get("statusesTotal").getAsInt() + 1);
        return st;
    }

    /** the statuses list as DataActivity's callers build it */
    private static List<NearbyItemInfo> items(JsonObject... statuses) {
        // Builds only the fields DataActivity's callers fill in, with the like and share counts
        // passed as the strings those setters take.
        List<NearbyItemInfo> list = new ArrayList<>();
        for (JsonObject st : statuses) {
            NearbyItemInfo info = new NearbyItemInfo();
            info.setUserId(st.get("userId").getAsInt());
            info.setStatusesId(st.get("statusesId").getAsInt());
            // The URL comes from imgKey, so each status gets its own URL, and the photo viewer
            // test compares them in list order.
            info.setImageUrl("http://cdn.images.example/" + st.get("imgKey").getAsString());
            info.setTalk(st.get("content").getAsString());
            info.setFavorable("0");
            info.setShareCount("0");
            info.setCreateTime(st.get("createTime").getAsString());
            list.add(info);
        }
        return list;
    }

    private DataActivity profile(JsonObject user, List<NearbyItemInfo> items) {
        // The user and the statuses travel as JSON strings in the info and dynamic extras.
        Intent i = new Intent(ctx, DataActivity.class).putExtra("info", user.toString())
                .putExtra("dynamic", new Gson().toJson(items));
        DataActivity a = Robolectric.buildActivity(DataActivity.class, i).setup().visible().get();
        // Waits until both the photo pager and the gift strip have adapters. They stay null when
        // the server cannot be reached, so the assertions that follow see loaded data.
        waitFor(() -> ((ViewPager) a.findViewById(R.id.photo_vp)).getAdapter() != null
                && ((HorizontalListView) a.findViewById(R.id.gift_hlv)).getAdapter() != null);
        return a;
    }

    /** the next activity the screen started, of that class */
    private static Intent started(Activity a, Class<?> cls) {
        // getNextStartedActivity consumes the intent, so calls return the started activities one
        // by one in order. Calling again for the same start fails as nothing started.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private static <T extends Activity> T open(Intent i, Class<T> cls) {
        return Robolectric.buildActivity(cls, i).setup().visible().get();
    }

    /** hands the finished child's result back to the screen that started it */
    private static void giveResult(Activity parent, Intent request, Activity child) {
        // The child must already have called finish. Its result code and intent are then delivered
        // to the parent as the answer to that request.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static boolean broadcast(String action) {
        // Looks at every broadcast sent through the application, not only the latest one.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> action.equals(i.getAction()));
    }

    /** a tap at x, y of the view */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart with no moves in between, so the view takes it
        // as a tap and not a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void addWallPhoto(JsonObject user, int sort, String key) {
        JsonObject p = new JsonObject();
        p.addProperty("userId", id(user));
        p.addProperty("imgKey", key);
        p.addProperty("sort", sort);
        // Writes straight into the server's wall map, keyed by user id and then by sort. A second
        // photo with the same sort replaces the first.
        server.profile.walls.computeIfAbsent(id(user), k -> new java.util.concurrent.ConcurrentHashMap<>()).put(sort, p);
    }

    // ---- a user's profile ----

    @Test
    public void profileShowsPhotoWallGiftsStatusesAgeAddressAndJob() {
        signIn(newUser("我", 1));
        JsonObject her = newUser("她", 0);
        her.addProperty("workTagId", 3);
        her.addProperty("workTag", "教育");
        addWallPhoto(her, 2, "wall-b");
        addWallPhoto(her, 1, "wall-a");
        server.profile.receive(id(her), 1, 2);
        server.profile.receive(id(her), 3, 1);
        DataActivity a = profile(her, items(status(her, "一"), status(her, "二")));

        assertEquals("她", text(a, R.id.nick_name_tv));
        // The shown age matches the age property newUser set.
        assertEquals("31", text(a, R.id.age_tv));
        assertEquals("北京 北京市 东城区", text(a, R.id.address_tv));
        assertEquals("教育", text(a, R.id.job_tv));
        assertEquals("签名她", text(a, R.id.signature_tv));
        // Two wall photos, added as sort 2 then sort 1, fill two pager pages and draw one
        // indicator dot each.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.photo_vp)).getAdapter().getCount());
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.point_ll)).getChildCount());
        // The two receive calls add up to 3, which is the total shown.
        assertEquals("3", text(a, R.id.gift_num_tv));
        HorizontalListView gifts = (HorizontalListView) a.findViewById(R.id.gift_hlv);
        // The strip lists every gift the server offers, not only those she received, and gifts she
        // never received show a count of 0.
        assertEquals(server.profile.gifts.size(), gifts.getAdapter().getCount());
        assertEquals(2, ((Gift) gifts.getAdapter().getItem(0)).getCount());
        assertEquals(0, ((Gift) gifts.getAdapter().getItem(1)).getCount());
        // The two statuses in the extra give both the count of 2 and the two thumbnails.
        assertEquals("2", text(a, R.id.me_dynamic_num_tv));
        assertEquals(2, ((HorizontalListView) a.findViewById(R.id.dynamic_image_hlv)).getAdapter().getCount());
        // someone else's profile: no editing, but greet, gift and block
        assertEquals(View.GONE, a.findViewById(R.id.info_edit_tv).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pull_black_iv).getVisibility());
        assertEquals("聊天", text(a, R.id.greet_tv));
    }

    @Test
    public void statusesOpenInFullForFriendsAndVipsAndAsPhotosForOthers() {
        JsonObject me = signIn(newUser("我", 1));
        JsonObject her = newUser("她", 0);
        List<NearbyItemInfo> list = items(status(her, "一"), status(her, "二"));
        DataActivity a = profile(her, list);
        // a stranger tapping the second thumbnail gets only the photos, from that one
        HorizontalListView strip = (HorizontalListView) a.findViewById(R.id.dynamic_image_hlv);
        // The strip must already be laid out with both thumbnails, or the tap coordinates below
        // would hit nothing.
        assertTrue(strip.getChildCount() == 2 && strip.getHeight() > 0);
        View second = strip.getChildAt(1);
        // Tapping the middle of the second child selects position 1. The photo viewer then gets
        // both image URLs in order and starts at that position.
        tap(strip, second.getLeft() + second.getWidth() / 2f, strip.getHeight() / 2f);
        Intent photos = started(a, DynamicViewActivity2.class);
        assertEquals(1, photos.getIntExtra("position", 0));
        assertEquals(List.of(list.get(0).getImageUrl(), list.get(1).getImageUrl()),
                new Gson().fromJson(photos.getStringExtra("imageUrls"), new TypeToken<List<String>>() {}.getType()));

        // a friend's statuses open in full, with their ids
        her.addProperty("isFriend", true);
        // The info extra is her JSON string, so a new DataActivity built after the change sees
        // isFriend as true.
        DataActivity b = profile(her, list);
        b.findViewById(R.id.dynamic_next_iv).performClick();
        Intent full = started(b, PersonalDynamicActivity.class);
        List<NearbyItemInfo> sent = new Gson().fromJson(full.getStringExtra("info"), new TypeToken<List<NearbyItemInfo>>() {}.getType());
        // Matching the second entry's id shows the list goes on in order with real status ids.
        assertEquals(list.get(1).getStatusesId(), sent.get(1).getStatusesId());

        // and so do a stranger's for a VIP
        her.addProperty("isFriend", false);
        ContentValues vip = new ContentValues();
        vip.put("isVip", "true");
        // VIP status is read from the local user row, so setting isVip there is enough. isFriend
        // was set back to false just before, so only VIP can explain the full list.
        DatabaseUtil.updateInfoOfUser(ctx, vip, id(me));
        DataActivity c = profile(her, list);
        c.findViewById(R.id.dynamic_next_iv).performClick();
        started(c, PersonalDynamicActivity.class);
    }

    @Test
    public void greetingOpensTheConversationWithTheUser() {
        JsonObject me = signIn(newUser("我", 1));
        JsonObject her = newUser("她", 0);
        DataActivity a = profile(her, items());
        a.findViewById(R.id.greet_rl).performClick();
        // The profile finishes after starting the chat, so waiting for isFinishing also waits for
        // the server's conversation reply.
        waitFor(a::isFinishing);
        Intent chat = started(a, StrangerChatActivity.class);
        // The expected id is whatever the stub server assigned for this pair of users.
        int conversation = server.chat.conversation(id(me), id(her)).id;
        assertEquals(conversation, chat.getIntExtra("conversationId", -1));
        assertEquals(id(her), new Gson().fromJson(chat.getStringExtra("friend_info"), UserInfo.class).getUserId());
        assertTrue(broadcast("action.turn.to.chat"));

        // a conversation the device already holds is opened without asking the server
        ChatDetail local = new ChatDetail();
        local.setChatObjId(id(her));
        local.setConversationId(4242);
        // With a chat for her id stored locally, the click reads conversation 4242 from the
        // database. No wait is needed because no request is made.
        DatabaseUtil.saveChat(ctx, id(me), local);
        DataActivity b = profile(her, items());
        b.findViewById(R.id.greet_rl).performClick();
        assertEquals(4242, started(b, StrangerChatActivity.class).getIntExtra("conversationId", -1));
    }

    @Test
    public void sendingAGiftFromTheProfileShowsItAndMarksTheUserGreeted() {
        JsonObject me = newUser("我", 1);
        // Coins are set before signIn so the local copy saved by signIn carries them too.
        me.addProperty("coinTotal", 1000);
        signIn(me);
        JsonObject her = newUser("她", 0);
        DataActivity a = profile(her, items());
        assertEquals("0", text(a, R.id.gift_num_tv));
        a.findViewById(R.id.send_gift_ll).performClick();
        Intent request = started(a, GiftSendActivity.class);
        assertEquals(id(her), request.getIntExtra("friendId", 0));
        // The default given here is true, so reading false shows the extra was sent as false.
        assertFalse(request.getBooleanExtra("greeted", true));

        GiftSendActivity send = open(request, GiftSendActivity.class);
        // The send screen loads its gift strip from the server. The count and message are filled
        // only after it has an adapter.
        waitFor(() -> ((HorizontalListView) send.findViewById(R.id.gift_hlv)).getAdapter() != null);
        ((EditText) send.findViewById(R.id.gift_num_et)).setText("2");
        ((EditText) send.findViewById(R.id.discourse_et)).setText("你好");
        send.findViewById(R.id.send_tv).performClick();
        waitFor(send::isFinishing);
        // The profile updates its gift count and greeting label only once this result arrives.
        giveResult(a, request, send);

        waitFor(() -> "2".equals(text(a, R.id.gift_num_tv)));
        assertEquals(2, ((Gift) ((HorizontalListView) a.findViewById(R.id.gift_hlv)).getAdapter().getItem(0)).getCount());
        assertEquals("已打招呼", text(a, R.id.greet_tv));
    }

    @Test
    public void blockingTheUserHidesTheirStatusesAndChats() throws Exception {
        JsonObject me = signIn(newUser("我", 1));
        JsonObject her = newUser("她", 0);
        LoginInfo saved = new LoginInfo();
        saved.setUserInfo(new Gson().fromJson(her, UserInfo.class));
        // Her user row is stored locally first, because blocking marks that row and getUser reads
        // it back below.
        DatabaseUtil.saveUser(ctx, saved);
        JsonObject hers = status(her, "她的");
        // A third user's status should stay in the feed, which shows the block filters by owner
        // rather than emptying the feed.
        JsonObject other = status(newUser("他", 1), "他的");
        DataActivity a = profile(her, items(hers));
        a.findViewById(R.id.pull_black_iv).performClick();
        // The popup is a private field, so it is read by name through reflection.
        PopupWindow popup = (PopupWindow) field(a, "pullBlackPopupWindow");
        assertTrue(popup.isShowing());
        // no status to report from a profile
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.report_rl).getVisibility());
        popup.getContentView().findViewById(R.id.pull_black_rl).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming sends the block request, and the profile finishes once the reply arrives.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertFalse(popup.isShowing());

        assertTrue(server.blocks.get(id(me)).contains(id(her)));
        assertTrue(DatabaseUtil.getUser(ctx, id(her), null, null).isBlack());
        assertTrue(broadcast("action.black.about"));
        // her statuses leave the nearby feed, her chats are filtered as blacklisted
        DataService ds = new DataService(ctx);
        List<Integer> feed = new ArrayList<>();
        List<Integer> blackList = new ArrayList<>();
        // The blacklist is fetched inside the feed callback, so by the time blackList is
        // non-empty, feed has already been filled.
        ds.getTimeLineAll(116.4, 39.9, "0", "100", ds.new ServiceCallback<TimeLineAll>() {
            @Override
            public void onFinished(TimeLineAll result) {
                result.getStatusesList().forEach(st -> feed.add(st.getStatusesId()));
                ds.blackList(ds.new ServiceCallback<BlackInfo>() {
                    @Override
                    public void onFinished(BlackInfo black) {
                        black.getBlackList().forEach(b -> blackList.add(b.getUserId()));
                    }
                });
            }
        });
        waitFor(() -> !blackList.isEmpty());
        assertTrue(feed.contains(other.get("statusesId").getAsInt()));
        assertFalse(feed.contains(hers.get("statusesId").getAsInt()));
        // Exactly one entry, her id.
        assertEquals(List.of(id(her)), blackList);
    }

    // ---- a user's statuses ----

    private PersonalDynamicActivity statusesOf(DataActivity a) {
        // The click starts PersonalDynamicActivity, and the same intent is then used to build it.
        a.findViewById(R.id.dynamic_next_iv).performClick();
        return open(started(a, PersonalDynamicActivity.class), PersonalDynamicActivity.class);
    }

    @Test
    public void likingAStatusTwiceTakesTheLikeBack() {
        signIn(newUser("我", 1));
        JsonObject her = newUser("她", 0);
        her.addProperty("isFriend", true);
        JsonObject first = status(her, "一");
        JsonObject second = status(her, "二");
        PersonalDynamicActivity pd = statusesOf(profile(her, items(first, second)));
        // For someone else's status the row offers a report instead of a delete.
        assertEquals("举报", ((TextView) row(pd, 1, R.id.dynamic_operating_tv)).getText().toString());

        row(pd, 1, R.id.praise_ll).performClick();
        // The count changes locally as soon as the row is tapped, before any reply. The wait then
        // checks that the server record changed too.
        assertEquals("1", ((TextView) row(pd, 1, R.id.praise_num_tv)).getText().toString());
        waitFor(() -> second.get("praiseCount").getAsInt() == 1);
        // Only the tapped status's count moved.
        assertEquals(0, first.get("praiseCount").getAsInt());

        // A second tap on the same row takes the like back, both on screen and on the server.
        row(pd, 1, R.id.praise_ll).performClick();
        assertEquals("0", ((TextView) row(pd, 1, R.id.praise_num_tv)).getText().toString());
        waitFor(() -> second.get("praiseCount").getAsInt() == 0);

        // someone else's status is reported, not deleted
        row(pd, 0, R.id.dynamic_operating_ll).performClick();
        Intent report = started(pd, DynamicReportActivity.class);
        // The report screen gets the id of the status in row 0, the first one.
        assertEquals(first.get("statusesId").getAsInt(), report.getIntExtra("statusesId", 0));
    }

    @Test
    public void deletingOwnStatusRemovesItFromTheServerAndTheProfile() {
        JsonObject me = signIn(newUser("我", 1));
        JsonObject first = status(me, "一");
        JsonObject second = status(me, "二");
        DataActivity a = profile(me, items(first, second));
        PersonalDynamicActivity pd = statusesOf(a);
        // The user's own statuses offer a delete on each row.
        assertEquals("删除", ((TextView) row(pd, 1, R.id.dynamic_operating_tv)).getText().toString());

        row(pd, 1, R.id.dynamic_operating_ll).performClick();
        // The positive button sends the delete, and the row leaves the list only once the server
        // answers.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> personalList(pd).getAdapter().getCount() == 1);
        assertNull(server.statuses.get(second.get("statusesId").getAsInt()));
        assertNotNull(server.statuses.get(first.get("statusesId").getAsInt()));
        // the profile behind follows the delete
        assertEquals("1", text(a, R.id.me_dynamic_num_tv));
        // and the delete of the last one
        row(pd, 0, R.id.dynamic_operating_ll).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> personalList(pd).getAdapter().getCount() == 0);
        assertEquals("0", text(a, R.id.me_dynamic_num_tv));
        // Deleting the last status also empties the thumbnail strip.
        assertEquals(0, ((HorizontalListView) a.findViewById(R.id.dynamic_image_hlv)).getAdapter().getCount());
    }

    @Test
    public void aDeleteConfirmedAfterAnotherRemovedARowDeletesItsOwnStatus() {
        JsonObject me = signIn(newUser("我", 1));
        JsonObject first = status(me, "一");
        JsonObject second = status(me, "二");
        JsonObject third = status(me, "三");
        PersonalDynamicActivity pd = statusesOf(profile(me, items(first, second, third)));
        // Two confirm dialogs, for rows 0 and 1, are open before either is confirmed.
        row(pd, 0, R.id.dynamic_operating_ll).performClick();
        AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
        row(pd, 1, R.id.dynamic_operating_ll).performClick();
        AlertDialog two = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the first removes row 0, and the second status moves up to position 0. The
        // second dialog must still delete the status it was opened for, not whatever now sits at
        // its old position, which leaves only the third.
        one.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> personalList(pd).getAdapter().getCount() == 2);
        two.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> personalList(pd).getAdapter().getCount() == 1);
        assertEquals("三", ((TextView) row(pd, 0, R.id.persional_dynamic_tv)).getText().toString());
        assertNull(server.statuses.get(second.get("statusesId").getAsInt()));
        assertNotNull(server.statuses.get(third.get("statusesId").getAsInt()));
    }

    @Test
    public void sharingAStatusToQzoneCountsThatStatus() throws Exception {
        signIn(newUser("我", 1));
        JsonObject her = newUser("她", 0);
        her.addProperty("isFriend", true);
        JsonObject first = status(her, "一");
        JsonObject second = status(her, "二");
        PersonalDynamicActivity pd = statusesOf(profile(her, items(first, second)));

        row(pd, 1, R.id.share_ll).performClick();
        // The share popup is private and is read through reflection.
        PopupWindow share = (PopupWindow) field(pd, "popupWindow");
        assertTrue(share.isShowing());
        // The qq_space_rl entry counts a share on the server, and only the tapped status's count
        // rises.
        share.getContentView().findViewById(R.id.qq_space_rl).performClick();
        waitFor(() -> second.get("shareCount").getAsInt() == 1);
        assertEquals(0, first.get("shareCount").getAsInt());
    }

    @Test
    public void aFriendsStatusesOpenedFromTheFriendsListActOnTheirOwnIds() {
        JsonObject me = signIn(newUser("我", 1));
        JsonObject her = newUser("Amy", 0);
        // befriend links the two users on the server, so the friends tab lists her.
        server.gift.befriend(id(me), id(her));
        status(her, "一");
        JsonObject second = status(her, "二");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.tab_friends_tv).performClick();
        ListView friends = (ListView) main.findViewById(R.id.friend_ll);
        waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
        // Position 1 is clicked once the adapter holds two rows.
        friends.performItemClick(null, 1, 1);
        // The profile is started after a server reply, so the test polls with peek, which unlike
        // getNextStartedActivity leaves the intent for started() below.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        DataActivity a = open(started(main, DataActivity.class), DataActivity.class);
        PersonalDynamicActivity pd = statusesOf(a);
        // newest first: the second status is the first row
        row(pd, 0, R.id.praise_ll).performClick();
        // The like reaching the second status's record shows that the list opened along this path
        // carries real status ids.
        waitFor(() -> second.get("praiseCount").getAsInt() == 1);
    }

    // ---- editing one's own profile ----

    private DataEditActivity editor(DataActivity a, Intent[] request) {
        // request works as an out-parameter: the intent that opened the editor goes into
        // request[0], so the caller can later hand the editor's result to the profile.
        a.findViewById(R.id.info_edit_tv).performClick();
        request[0] = started(a, DataEditActivity.class);
        return open(request[0], DataEditActivity.class);
    }

    /** clicks the field, runs its editor with fill, and hands its result back */
    private <T extends Activity> T edit(DataEditActivity e, int field, Class<T> cls, java.util.function.Consumer<T> fill) {
        // Each field click must start exactly the given editor class. fill must leave that editor
        // finished, because giveResult asserts isFinishing.
        e.findViewById(field).performClick();
        Intent i = started(e, cls);
        T sub = open(i, cls);
        fill.accept(sub);
        giveResult(e, i, sub);
        return sub;
    }

    @Test
    public void editingEachFieldSavesItOnTheServerAndTheProfile() {
        JsonObject me = signIn(newUser("我", 1));
        DataActivity a = profile(me, items());
        Intent[] request = new Intent[1];
        DataEditActivity e = editor(a, request);

        edit(e, R.id.user_nickname_et, DataNickNameActivity.class, s -> {
            assertEquals("我", ((EditText) s.findViewById(R.id.nickname_et)).getText().toString());
            ((EditText) s.findViewById(R.id.nickname_et)).setText("新名字");
            s.findViewById(R.id.save_tv).performClick();
        });
        edit(e, R.id.user_birthday_et, DataBirthdayActivity.class, s -> {
            ((WheelView) s.findViewById(R.id.year_wv)).setCurrentItem(2000 - 1950);
            ((WheelView) s.findViewById(R.id.month_wv)).setCurrentItem(1);
            ((WheelView) s.findViewById(R.id.day_wv)).setCurrentItem(28);
            s.findViewById(R.id.save_tv).performClick();
        });
        edit(e, R.id.user_signature_et, DataSignatureActivity.class, s -> {
            ((EditText) s.findViewById(R.id.signature_et)).setText("新签名");
            s.findViewById(R.id.save_tv).performClick();
        });
        edit(e, R.id.user_job_et, DataJobActivity.class, s -> {
            ListView jobs = (ListView) s.findViewById(R.id.job_lv);
            waitFor(() -> jobs.getAdapter() != null);
            // Item 1 of the list is the job checked later; choosing it saves workTagId 2, one more
            // than the list position.
            assertEquals("金融", jobs.getAdapter().getItem(1));
            jobs.performItemClick(null, 1, 1);
        });
        edit(e, R.id.user_appear_et, DataAppearActivity.class, s -> {
            LinearLayout address = (LinearLayout) s.findViewById(R.id.addressview);
            // The address view holds its spinners as children, and the third one is the district.
            // Choosing index 1 changes the address the editor shows.
            Spinner district = (Spinner) address.getChildAt(2);
            district.setSelection(1);
            // Idling lets the spinner's selection callback run before save reads the address.
            shadowOf(Looper.getMainLooper()).idle();
            s.findViewById(R.id.save_tv).performClick();
        });
        assertEquals("2000-2-29", text(e, R.id.user_birthday_et));
        // The address text is whatever the picker produced. It is kept to compare with the server
        // and the profile afterwards.
        String place = text(e, R.id.user_appear_et);

        // Nothing reaches the server until info_save_tv is clicked. The field editors only return
        // values to this editor.
        e.findViewById(R.id.info_save_tv).performClick();
        waitFor(e::isFinishing);
        assertEquals("新名字", me.get("nickName").getAsString());
        assertEquals("2000-2-29", me.get("birthday").getAsString());
        assertEquals("新签名", me.get("signature").getAsString());
        assertEquals(2, me.get("workTagId").getAsInt());
        assertEquals(place, me.get("addressString").getAsString());
        UserInfo local = DatabaseUtil.getUser(ctx, id(me), null, null);
        assertEquals("新名字", local.getNickName());
        assertEquals("金融", local.getWorkTag());

        // Delivering the editor's result is what updates the profile's name, job and address.
        giveResult(a, request[0], e);
        assertEquals("新名字", text(a, R.id.nick_name_tv));
        assertEquals("金融", text(a, R.id.job_tv));
        assertEquals(place, text(a, R.id.address_tv));
    }

    @Test
    public void editorsRefuseEmptyTextAndTheBirthdayFollowsTheCalendar() {
        signIn(newUser("我", 1));
        DataNickNameActivity nick = open(new Intent(ctx, DataNickNameActivity.class), DataNickNameActivity.class);
        ((EditText) nick.findViewById(R.id.nickname_et)).setText("  ");
        // Text of only spaces counts as empty, so the nickname editor shows a toast and stays
        // open.
        nick.findViewById(R.id.save_tv).performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(nick.isFinishing());
        DataSignatureActivity sign = open(new Intent(ctx, DataSignatureActivity.class), DataSignatureActivity.class);
        // The signature editor opened with no text refuses in the same way.
        sign.findViewById(R.id.save_tv).performClick();
        assertEquals("签名不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(sign.isFinishing());

        DataBirthdayActivity b = open(new Intent(ctx, DataBirthdayActivity.class).putExtra("birthday", "2000-3-31"),
                DataBirthdayActivity.class);
        WheelView year = (WheelView) b.findViewById(R.id.year_wv);
        WheelView month = (WheelView) b.findViewById(R.id.month_wv);
        WheelView day = (WheelView) b.findViewById(R.id.day_wv);
        // The birthday extra sets the wheels, and its month has 31 days, so the day wheel offers
        // 31.
        assertEquals(31, day.getViewAdapter().getItemsCount());
        // tapping the row above the current month picks February: 29 days in 2000, the 31st becomes the 29th
        tap(month, month.getWidth() / 2f, month.getHeight() / 2f - month.getHeight() / month.getVisibleItems());
        assertEquals(1, month.getCurrentItem());
        assertEquals(29, day.getViewAdapter().getItemsCount());
        assertEquals(28, day.getCurrentItem());
        // dragging the year wheel up by one row: 2001, no 29th of February
        long t = SystemClock.uptimeMillis();
        // Ten moves of a tenth of a row each drag the wheel up by exactly one row, which moves the
        // year forward by one.
        float x = year.getWidth() / 2f, y = year.getHeight() / 2f, rowHeight = year.getHeight() / (float) year.getVisibleItems();
        year.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            year.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - rowHeight * i / 10, 0));
        }
        year.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - rowHeight, 0));
        assertEquals(2001 - 1950, year.getCurrentItem());
        // In a non-leap year February has 28 days, and the day stays at the last one.
        assertEquals(28, day.getViewAdapter().getItemsCount());
        b.findViewById(R.id.save_tv).performClick();
        // The result carries the birthday as year-month-day with no zero padding.
        assertEquals("2001-2-28", shadowOf(b).getResultIntent().getStringExtra("birthday"));
    }

    private static byte[] png(int w, int h, int rgb) throws Exception {
        // Every pixel is filled with rgb, so picks with different colours give different bytes,
        // unlike the all-black jpeg in the base class.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** picks the photo for the slot as the gallery would hand it back */
    private void pick(DataEditActivity e, int slot, String name, int rgb) throws Exception {
        Uri uri = Uri.parse("content://media.test/" + name);
        byte[] bytes = png(64, 48, rgb);
        // The shadow resolver serves these PNG bytes from memory whenever the app opens this
        // content URI.
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        e.findViewById(slot).performClick();
        Intent gallery = shadowOf(e).getNextStartedActivity();
        // The slot click must start an ACTION_GET_CONTENT picker. The URI then comes back as
        // RESULT_OK data, as a gallery would return it.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(e).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void addingAndReplacingWallPhotosUploadsThemThroughQiniu() throws Exception {
        JsonObject me = signIn(newUser("我", 1));
        addWallPhoto(me, 1, "old-photo");
        DataActivity a = profile(me, items());
        Intent[] request = new Intent[1];
        DataEditActivity e = editor(a, request);
        // With one wall photo at sort 1, slot one shows that photo and slot two shows its add
        // button.
        assertEquals(View.VISIBLE, e.findViewById(R.id.photo_one_iv).getVisibility());
        assertEquals(View.VISIBLE, e.findViewById(R.id.add_photo_two_iv).getVisibility());

        pick(e, R.id.photo_one_iv, "replace", 0xFF0000);
        pick(e, R.id.add_photo_two_iv, "add", 0x00FF00);
        // Adding a photo reveals slot two's image view.
        assertEquals(View.VISIBLE, e.findViewById(R.id.photo_two_iv).getVisibility());
        e.findViewById(R.id.info_save_tv).performClick();
        waitFor(e::isFinishing);

        List<JsonObject> wall = server.profile.wall(id(me));
        // The old key is gone because slot one was replaced. Each uploaded key was tagged with
        // x:imageType 2 and stored with non-empty bytes.
        assertEquals(2, wall.size());
        for (JsonObject photo : wall) {
            String key = photo.get("imgKey").getAsString();
            assertNotEquals("old-photo", key);
            assertEquals("2", server.uploadVars.get(key).get("x:imageType"));
            assertTrue(server.files.get(key).length > 0);
        }
        // the profile reloads its wall
        giveResult(a, request[0], e);
        // After the result the profile fetches its wall again, now with two photos.
        waitFor(() -> ((ViewPager) a.findViewById(R.id.photo_vp)).getAdapter().getCount() == 2);
    }

    @Test
    public void completingTheProfileGivesCoinsOnceWithTheRewardDialog() throws Exception {
        JsonObject me = newUser("我", 1);
        // Starts with 10 coins, and the reward adds 50.
        me.addProperty("coinTotal", 10);
        signIn(me);
        addWallPhoto(me, 1, "photo");
        DataActivity a = profile(me, items());
        DataEditActivity e = editor(a, new Intent[1]);
        // A job is the last field filled. Together with the wall photo added above, the save below
        // earns the reward.
        edit(e, R.id.user_job_et, DataJobActivity.class, s -> {
            ListView jobs = (ListView) s.findViewById(R.id.job_lv);
            waitFor(() -> jobs.getAdapter() != null);
            jobs.performItemClick(null, 0, 0);
        });
        e.findViewById(R.id.info_save_tv).performClick();
        // The wait looks for the reward dialog through its coin_ll view, so a loading dialog does
        // not satisfy it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.coin_ll) != null);
        Dialog coins = ShadowDialog.getLatestDialog();
        assertFalse(e.isFinishing());
        // Moving the looper clock on by two seconds closes the dialog and only then finishes the
        // editor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(coins.isShowing());
        assertTrue(e.isFinishing());
        assertEquals(10 + 50, me.get("coinTotal").getAsInt());
        assertEquals(60, DatabaseUtil.getUser(ctx, id(me), null, null).getCoinTotal());

        // saving again gives nothing more
        DataEditActivity again = editor(profile(me, items()), new Intent[1]);
        again.findViewById(R.id.info_save_tv).performClick();
        waitFor(again::isFinishing);
        assertEquals(60, me.get("coinTotal").getAsInt());
    }

    @Test
    public void aSaveThatFailsEndsWithAnErrorAndTheEditorStaysOpen() throws Exception {
        JsonObject me = signIn(newUser("我", 1));
        DataEditActivity e = editor(profile(me, items()), new Intent[1]);
        pick(e, R.id.photo_one_iv, "photo", 0xFF0000);
        // the network is lost: no reply to the upload token request
        offline();
        e.findViewById(R.id.info_save_tv).performClick();
        // Read right after the click, this is the loading dialog shown while the save runs.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> ctx.getString(R.string.once_error_happen).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading.isShowing());
        // back online, but the session has ended: the token request is refused
        BaseHttpClient.serverUrl = server.url();
        // Cleared so the second wait cannot be satisfied by the first failure's toast.
        ShadowToast.reset();
        Util.saveAccessToken(ctx, "ended");
        e.findViewById(R.id.info_save_tv).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        waitFor(() -> ctx.getString(R.string.once_error_happen).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isShowing());
        assertFalse(e.isFinishing());
        // Neither failed save changed the wall.
        assertTrue(server.profile.wall(id(me)).isEmpty());
    }

    @Test
    public void theProfileLaysOutWhileItsWallReloadsAfterAnEdit() {
        JsonObject me = signIn(newUser("我", 1));
        addWallPhoto(me, 1, "a");
        addWallPhoto(me, 2, "b");
        DataActivity a = profile(me, items());
        Intent[] request = new Intent[1];
        DataEditActivity e = editor(a, request);
        e.findViewById(R.id.info_save_tv).performClick();
        waitFor(e::isFinishing);
        giveResult(a, request[0], e);
        // the screen lays out again before its wall comes back
        ViewPager vp = (ViewPager) a.findViewById(R.id.photo_vp);
        // Measuring the pager while its wall reloads must not throw. The wait then expects two
        // pages and two dots.
        vp.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        waitFor(() -> vp.getAdapter().getCount() == 2 && ((LinearLayout) a.findViewById(R.id.point_ll)).getChildCount() == 2);
    }

    /** the server can no longer be reached */
    private static void offline() throws Exception {
        // Binding to port 0 and closing at once gives a local port with nothing listening, so
        // connections to it are refused straight away instead of hanging.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        BaseHttpClient.serverUrl = "http://127.0.0.1:" + closed.getLocalPort();
    }

    @Test
    public void offlineTheProfileAndItsGiftScreenStillOpen() throws Exception {
        signIn(newUser("我", 1));
        JsonObject her = newUser("她", 0);
        offline();
        // Built directly rather than through profile(), whose wait for adapters would time out
        // here.
        DataActivity a = open(new Intent(ctx, DataActivity.class).putExtra("info", her.toString()).putExtra("dynamic", "[]"), DataActivity.class);
        a.findViewById(R.id.send_gift_ll).performClick();
        GiftSendActivity send = open(started(a, GiftSendActivity.class), GiftSendActivity.class);
        // Two seconds of real time let the failed requests come back and run their callbacks.
        long replied = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > replied);
        assertEquals("她", text(a, R.id.nick_name_tv));
        // No photo adapter is set when the wall request fails.
        assertNull(((ViewPager) a.findViewById(R.id.photo_vp)).getAdapter());
        // With no count entered, sending is refused with a toast before any request is made.
        send.findViewById(R.id.send_tv).performClick();
        assertEquals("请填写礼物数量", ShadowToast.getTextOfLatestToast());
    }
}
