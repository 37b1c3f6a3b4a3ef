/*
 * Drives the friends page and the gift screens against the stub server that OnceTestBase provides.
 * Each test seeds users, friendships, blocks, statuses or coins directly in server, opens an
 * activity with Robolectric, and acts through clicks, text, touches and broadcasts. It then waits
 * for the screen or the server data to change. Private fields of the list and the fragment, such
 * as header, preview and index-bar visibility, are read through field(). The list tests share
 * three helpers: meWithFriends seeds the data, openFriends opens the tab and waits for the
 * adapter, and rows reads back every adapter item, section letters included.
 */
package com.prilabex.once;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prilabex.once.activity.GiftDetailActivity;
import com.prilabex.once.activity.GiftSendActivity;
import com.prilabex.once.activity.MainActivity;
import com.prilabex.once.activity.StrangerChatActivity;
import com.prilabex.once.activity.data.DataActivity;
import com.prilabex.once.activity.me.CoinActivity;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.common.chat.ChatMessage;
import com.prilabex.once.socially.fragment.FriendsFragment;
import com.prilabex.once.view.HorizontalListView;
import com.prilabex.once.view.listfilter.IndexBarView;
import com.prilabex.once.view.listfilter.PinnedHeaderListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Issue 8: the friends list (A-Z sections, index bar, pinned header, search, profile) and gifts. */
public class FriendsTest extends OnceTestBase {

    /**
     * Latin names in both cases are mixed with Chinese names, so the list must sort without regard
     * to case and file Chinese names under their pinyin initial, as ALL_ROWS expects.
     */
    private static final String[] NAMES = {"Dora", "张三", "Bob", "amy", "Coco", "李四", "Ann", "Dan", "Ben",
            "王五", "Cat", "刘一", "Eve", "Emma"};

    // ---- friends list ----

    /** a signed-in user with the NAMES as friends (plus a blocked friend and a stranger not listed) */
    private JsonObject meWithFriends() {
        JsonObject me = signIn(newUser("我", 1));
        int myId = me.get("userId").getAsInt();
        for (String name : NAMES) {
            // Every name becomes a new user who is linked to the signed-in user through
            // server.gift.befriend.
            server.gift.befriend(myId, newUser(name, 0).get("userId").getAsInt());
        }
        JsonObject blocked = newUser("Bella", 0);
        // Bella is a friend who is also in the user's block set, so the list must leave her out;
        // computeIfAbsent creates that set when the user has no blocks yet.
        server.gift.befriend(myId, blocked.get("userId").getAsInt());
        server.blocks.computeIfAbsent(myId, k -> Collections.synchronizedSet(new java.util.HashSet<>()))
                .add(blocked.get("userId").getAsInt());
        // Alex exists only as a user and is no friend, so he must not appear either.
        newUser("Alex", 0);
        return me;
    }

    private FriendsFragment friendsPage(Activity main) {
        // Searches the activity's support fragments for the friends page and throws AssertionError
        // when the tab has not created it.
        for (Fragment f : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof FriendsFragment) {
                return (FriendsFragment) f;
            }
        }
        throw new AssertionError("no friends page");
    }

    private static List<String> rows(PinnedHeaderListView list) {
        List<String> names = new ArrayList<>();
        // Every adapter item is cast to UserInfo, so section rows are UserInfo items whose
        // nickname is the letter; with no adapter yet the result is an empty list, which lets
        // waitFor poll it safely.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((UserInfo) list.getAdapter().getItem(i)).getNickName());
        }
        return names;
    }

    private PinnedHeaderListView openFriends() {
        // The activity is made visible so that views get real sizes; the wait ends only when the
        // list has an adapter and is shown.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.tab_friends_tv).performClick();
        View page = friendsPage(main).getView();
        PinnedHeaderListView list = (PinnedHeaderListView) page.findViewById(R.id.friend_ll);
        waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static void relayout(View v) {
        // Measures and lays out the view again within its current bounds, so that scrolling from a
        // touch or setSelection reaches the pinned header and the first visible position.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /**
     * A letter row precedes each group, names sort without regard to case within it (amy before
     * Ann), and the Chinese names fall under L, W and Z. Bella and Alex are absent.
     */
    private static final List<String> ALL_ROWS = List.of("A", "amy", "Ann", "B", "Ben", "Bob", "C", "Cat", "Coco",
            "D", "Dan", "Dora", "E", "Emma", "Eve", "L", "李四", "刘一", "W", "王五", "Z", "张三");

    @Test
    public void friendsListInSectionsWithIndexBarAndPinnedHeader() throws Exception {
        meWithFriends();
        PinnedHeaderListView list = openFriends();
        // sorted by spelling, Chinese names under their pinyin initial; blocked friend and stranger left out
        assertEquals(ALL_ROWS, rows(list));
        // the section row "A" at the top: no pinned header over it
        assertFalse((Boolean) field(list, "mHeaderVisibility"));

        // touching "D" on the index bar (4th of A B C D E L W Z) jumps to its section, with the preview
        IndexBarView bar = (IndexBarView) field(list, "mIndexBarView");
        // The bar must already be laid out, or every touch coordinate below would collapse to its
        // top edge.
        assertTrue(bar.getHeight() > 0);
        // The bar's inner height is split into eight equal slots, one per letter A B C D E L W Z,
        // and 3.5 slots down is the middle of the fourth slot, D. For example, an 800 px bar with
        // no padding gives 100 px slots and y = top + 350.
        float section = (bar.getHeight() - bar.getPaddingTop() - bar.getPaddingBottom()) / 8f;
        float x = bar.getLeft() + bar.getWidth() / 2f;
        float y = bar.getTop() + bar.getPaddingTop() + section * 3.5f;
        // DOWN and UP share the down time t; the UP 50 ms later ends the gesture, and that hides
        // the preview letter.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals("D", ((TextView) field(list, "mPreviewView")).getText().toString());
        assertTrue((Boolean) field(list, "mPreviewVisibility"));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertFalse((Boolean) field(list, "mPreviewVisibility"));
        relayout(list);
        // outside touch mode the list passes the (unselectable) section row on to its first friend
        assertEquals("Dan", rows(list).get(list.getFirstVisiblePosition()));
        // Once the list has scrolled past the D letter row, the header is pinned and names the
        // section of the first visible friend.
        assertTrue((Boolean) field(list, "mHeaderVisibility"));
        assertEquals("D", ((TextView) field(list, "mHeaderView")).getText().toString());
        // In ALL_ROWS, index 12 is the letter E and index 13 is Emma, so selecting 13 moves the
        // pinned header to E.
        list.setSelection(13);
        relayout(list);
        assertEquals("E", ((TextView) field(list, "mHeaderView")).getText().toString());

        // a page whose view is destroyed and made again (detached, attached) still hears refreshes
        FriendsFragment page = friendsPage((Activity) list.getContext());
        page.getFragmentManager().beginTransaction().detach(page).commitNow();
        page.getFragmentManager().beginTransaction().attach(page).commitNow();

        // blocking a friend elsewhere refreshes the list without them
        UserInfo bob = (UserInfo) list.getAdapter().getItem(5);
        // The block is made on the server only; the broadcast must make the list reload. Exactly
        // one row goes, because Ben keeps the B section alive.
        server.blocks.get(Util.getUserId(ctx)).add(bob.getUserId());
        ctx.sendBroadcast(new Intent("action.black.about"));
        waitFor(() -> rows(list).size() == ALL_ROWS.size() - 1);
        assertFalse(rows(list).contains("Bob"));
    }

    @Test
    public void aListRestoredEmptyStillRefreshes() {
        // A user with no friends gets the empty view; the activity is then recreated, so the page
        // starts with no list from its saved state.
        JsonObject me = signIn(newUser("我", 1));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main.get().findViewById(R.id.tab_friends_tv).performClick();
        View empty = friendsPage(main.get()).getView().findViewById(R.id.empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // the screen is rebuilt from its saved state, which holds no list
        main.recreate();
        FriendsFragment page = friendsPage(main.get());
        // Reflection failures end the test at once as an AssertionError instead of counting as not
        // ready yet.
        waitFor(() -> {
            try {
                return field(page, "mItems") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // One friend added on the server plus the broadcast must produce a single A section
        // holding Ann.
        server.gift.befriend(id(me), id(newUser("Ann", 0)));
        ctx.sendBroadcast(new Intent("action.black.about"));
        PinnedHeaderListView list = (PinnedHeaderListView) page.getView().findViewById(R.id.friend_ll);
        waitFor(() -> rows(list).equals(List.of("A", "Ann")));
    }

    @Test
    public void searchByNicknameHidesIndexBarUntilCleared() throws Exception {
        meWithFriends();
        PinnedHeaderListView list = openFriends();
        // The search box is a sibling of the list's parent, two levels up from the list.
        EditText search = (EditText) ((View) list.getParent().getParent()).findViewById(R.id.friend_search_et);

        // A lowercase d matches Dan and Dora, so matching ignores case; the results keep their
        // section letter, and the index bar is hidden while a filter is set.
        search.setText("d");
        waitFor(() -> rows(list).size() == 3);
        assertEquals(List.of("D", "Dan", "Dora"), rows(list));
        assertFalse((Boolean) field(list, "mIndexBarVisibility"));

        // A Chinese character matches the name itself, which still sits under its pinyin section
        // Z.
        search.setText("张");
        waitFor(() -> rows(list).size() == 2);
        assertEquals(List.of("Z", "张三"), rows(list));

        // Clearing the text restores every row and shows the index bar again.
        search.setText("");
        waitFor(() -> rows(list).size() == ALL_ROWS.size());
        assertEquals(ALL_ROWS, rows(list));
        assertTrue((Boolean) field(list, "mIndexBarVisibility"));
    }

    @Test
    public void openingAFriendShowsTheirProfileWithTheirStatuses() throws Exception {
        meWithFriends();
        // A status for Bob goes straight into the server's store, and his status count is set to
        // one both on the server user and on the UserInfo the adapter holds, so the two agree.
        JsonObject status = new JsonObject();
        PinnedHeaderListView list = openFriends();
        UserInfo bob = (UserInfo) list.getAdapter().getItem(5);
        assertEquals("Bob", bob.getNickName());
        // The id comes from the server's counter so that it cannot clash with statuses made
        // elsewhere.
        int id = server.nextStatusId.getAndIncrement();
        status.addProperty("statusesId", id);
        status.addProperty("userId", bob.getUserId());
        status.addProperty("content", "Bob的动态");
        status.addProperty("imgKey", "bob-photo");
        status.addProperty("createTime", "2026-01-01 10:00:00");
        status.add("likes", new com.google.gson.JsonArray());
        status.addProperty("lon", 116.4);
        status.addProperty("lat", 39.9);
        server.statuses.put(id, status);
        server.user(bob.getUserId()).addProperty("statusesTotal", 1);
        bob.setStatusesTotal(1);

        // Clicking row 5 must start DataActivity with Bob's info as JSON and his statuses in the
        // dynamic extra; building that activity from the intent checks that it starts.
        list.performItemClick(null, 5, 5);
        Activity main = (Activity) list.getContext();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DataActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(bob.getUserId(), new Gson().fromJson(intent.getStringExtra("info"), UserInfo.class).getUserId());
        assertTrue(intent.getStringExtra("dynamic").contains("Bob的动态"));
        assertNotNull(Robolectric.buildActivity(DataActivity.class, intent).setup().get());
    }

    // ---- gifts ----

    private GiftSendActivity giftScreen(int friendId, boolean addFriend) {
        // Opens the gift screen for one recipient and waits until the gift strip has an adapter
        // and the recipient's nickname has loaded. Every gift test names its recipient 她, and this
        // wait relies on that name.
        Intent i = new Intent(ctx, GiftSendActivity.class).putExtra("friendId", friendId)
                .putExtra("isAddFriend", addFriend).putExtra("greeted", true);
        GiftSendActivity a = Robolectric.buildActivity(GiftSendActivity.class, i).setup().get();
        waitFor(() -> ((HorizontalListView) a.findViewById(R.id.gift_hlv)).getAdapter() != null
                && "她".equals(((TextView) a.findViewById(R.id.nick_name_tv)).getText().toString()));
        return a;
    }

    private JsonObject sender(int coins) {
        // Creates a user whose server balance is the given number of coins, then signs in as that
        // user.
        JsonObject me = newUser("送礼人", 1);
        me.addProperty("coinTotal", coins);
        return signIn(me);
    }

    private static int coins(JsonObject u) {
        return u.get("coinTotal").getAsInt();
    }

    private int localCoins() {
        // Reads the balance stored on the device for the signed-in user, which can differ from the
        // server's JSON.
        return DatabaseUtil.getUser(ctx, Util.getUserId(ctx), null, null).getCoinTotal();
    }

    @Test
    public void sendingAGiftDebitsTheSenderAndCreditsTheRecipient() {
        JsonObject me = sender(1000);
        JsonObject her = newUser("她", 0);
        int herId = her.get("userId").getAsInt();
        GiftSendActivity a = giftScreen(herId, false);
        // The screen opens with the first gift selected and a count of one, at a total of 100.
        assertEquals("100", text(a, R.id.gift_price_total_tv));

        // second gift (200), count 2
        HorizontalListView gifts = (HorizontalListView) a.findViewById(R.id.gift_hlv);
        gifts.performItemClick(null, 1, 1);
        ((EditText) a.findViewById(R.id.gift_num_et)).setText("2");
        assertEquals("400", text(a, R.id.gift_price_total_tv));
        ((EditText) a.findViewById(R.id.discourse_et)).setText("生日快乐");
        a.findViewById(R.id.send_tv).performClick();
        waitFor(a::isFinishing);

        // 1000 − 400 leaves 600 on the server, 400 is recorded as spent, and the device stores the
        // same 600. The recipient's received map holds 2 under key 2.
        assertEquals(600, coins(me));
        assertEquals(400, me.get("coinUseTotal").getAsInt());
        assertEquals(600, localCoins());
        assertEquals(2, (int) server.profile.received.get(herId).get(2));
        assertEquals("礼物已送出", ShadowToast.getTextOfLatestToast());
        // The result intent carries the chat message, which includes the typed words.
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getStringExtra("messageGet").contains("生日快乐"));
        // a plain gift makes no friends
        assertFalse(server.friends.getOrDefault(me.get("userId").getAsInt(), Collections.emptySet()).contains(herId));
    }

    @Test
    public void theDefaultGiftDebitsItsShownPriceAndAGiftToAddFriendMakesFriends() {
        // The first gift's price is set to 120 and restored in finally, so that later tests see
        // the price they expect even when an assertion fails.
        JsonObject first = server.profile.gifts.values().iterator().next();
        int price = first.get("price").getAsInt();
        first.addProperty("price", 120);
        try {
            JsonObject me = sender(500);
            int herId = newUser("她", 0).get("userId").getAsInt();
            GiftSendActivity a = giftScreen(herId, true);
            assertEquals("120", text(a, R.id.gift_price_total_tv));
            a.findViewById(R.id.send_tv).performClick();
            waitFor(a::isFinishing);
            // 500 − 120 leaves 380, and because isAddFriend is true the two users become friends
            // in both directions.
            assertEquals(380, coins(me));
            assertEquals(380, localCoins());
            assertTrue(server.friends.get(me.get("userId").getAsInt()).contains(herId));
            assertTrue(server.friends.get(herId).contains(me.get("userId").getAsInt()));
        } finally {
            first.addProperty("price", price);
        }
    }

    @Test
    public void zeroCountNoMessageAndTooFewCoinsAreRefused() {
        JsonObject me = sender(300);
        int herId = newUser("她", 0).get("userId").getAsInt();
        GiftSendActivity a = giftScreen(herId, false);
        EditText num = (EditText) a.findViewById(R.id.gift_num_et);
        EditText words = (EditText) a.findViewById(R.id.discourse_et);

        // A count of 0 and an empty count give the same toast. An empty message is refused next,
        // and only then is the balance checked, so each case is reached by fixing the one before
        // it.
        num.setText("0");
        a.findViewById(R.id.send_tv).performClick();
        assertEquals("请填写礼物数量", ShadowToast.getTextOfLatestToast());
        num.setText("");
        a.findViewById(R.id.send_tv).performClick();
        assertEquals("请填写礼物数量", ShadowToast.getTextOfLatestToast());

        num.setText("1");
        words.setText("");
        a.findViewById(R.id.send_tv).performClick();
        assertEquals(ctx.getString(R.string.issue_mood_no_text), ShadowToast.getTextOfLatestToast());

        // 4 x 100 > 300 coins: the dialog leads to buying coins
        words.setText("你好");
        num.setText("4");
        a.findViewById(R.id.send_tv).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work posted by the click run before the started activity
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent coin = shadowOf(a).getNextStartedActivity();
        assertEquals(CoinActivity.class.getName(), coin.getComponent().getClassName());
        assertEquals(me.get("userId").getAsInt(), new Gson().fromJson(coin.getStringExtra("info"), UserInfo.class).getUserId());
        // Nothing is spent or received, and the gift screen stays open.
        assertFalse(a.isFinishing());
        assertEquals(300, coins(me));
        assertFalse(server.profile.received.containsKey(herId));
    }

    @Test
    public void theServerRefusesASenderWithoutEnoughCoins() {
        JsonObject me = sender(300);
        int herId = newUser("她", 0).get("userId").getAsInt();
        // the device still believes in 300 coins, the server knows only 50 are left
        me.addProperty("coinTotal", 50);
        GiftSendActivity a = giftScreen(herId, false);
        a.findViewById(R.id.send_tv).performClick();
        waitFor(() -> ctx.getString(R.string.once_message_send_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals(50, coins(me));
        assertEquals(300, localCoins());
        assertFalse(server.profile.received.containsKey(herId));
    }

    // ---- the gift in the chat ----

    private StrangerChatActivity openChat(JsonObject me, JsonObject other) {
        // Opens the chat for the server conversation between the two users and passes the other
        // user as UserInfo JSON. Earlier broadcasts are cleared first, so the wait sees only the
        // action.info.refresh sent by this chat.
        Intent intent = new Intent(ctx, StrangerChatActivity.class)
                .putExtra("conversationId", server.chat.conversation(id(me), id(other)).id)
                .putExtra("friend_info", new Gson().toJson(new Gson().fromJson(other, UserInfo.class)));
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        StrangerChatActivity chat = Robolectric.buildActivity(StrangerChatActivity.class, intent).setup().get();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "action.info.refresh".equals(i.getAction())));
        return chat;
    }

    /** clicks the chat's gift bubble and opens the detail screen it asks for */
    private GiftDetailActivity openGift(StrangerChatActivity chat, boolean left) {
        ListView lv = (ListView) chat.findViewById(R.id.chat_lv);
        // Keeps the index of the last message whose messageType is 3, the message this helper
        // treats as the gift; left tells a received gift from a sent one.
        int pos = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((ChatMessage) lv.getAdapter().getItem(i)).messageType == 3) {
                pos = i;
            }
        }
        assertEquals(left, ((ChatMessage) lv.getAdapter().getItem(pos)).left);
        // The row is made through the adapter rather than found on screen, so the click works
        // whether or not that row is laid out.
        lv.getAdapter().getView(pos, null, lv).findViewById(R.id.gift_rl).performClick();
        if (left) {
            // a received gift first shows the sender in a dialog, whose "open" leads to the detail
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.gift_open_tv).performClick();
        }
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(GiftDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of left, so the check fails when the extra is missing.
        assertEquals(left, intent.getBooleanExtra("received", !left));
        GiftDetailActivity detail = Robolectric.buildActivity(GiftDetailActivity.class, intent).setup().get();
        waitFor(() -> text(detail, R.id.gift_type_tv).length() > 0);
        return detail;
    }

    @Test
    public void aSentGiftShowsInTheChatAndOpensItsDetailForSenderAndRecipient() {
        // Sends three of the first gift with a message, then opens its detail from both sides.
        // signIn(her) switches the device user, so the same conversation is read as the recipient.
        JsonObject me = sender(1000);
        JsonObject her = newUser("她", 0);
        JsonObject gift = server.profile.gifts.values().iterator().next();
        GiftSendActivity a = giftScreen(id(her), false);
        ((EditText) a.findViewById(R.id.gift_num_et)).setText("3");
        ((EditText) a.findViewById(R.id.discourse_et)).setText("送你一朵花");
        a.findViewById(R.id.send_tv).performClick();
        waitFor(a::isFinishing);

        // the sender's chat holds the gift on the right; its detail names the sender
        GiftDetailActivity mine = openGift(openChat(me, her), false);
        assertEquals("送礼人的礼物", text(mine, R.id.whos_gift_tv));
        assertEquals("3", text(mine, R.id.gift_num_tv));
        assertEquals("送你一朵花", text(mine, R.id.content_tv));
        assertEquals(gift.get("name").getAsString(), text(mine, R.id.gift_type_tv));
        assertEquals(gift.get("unit").getAsString(), text(mine, R.id.gift_unit_tv));

        // the recipient, signed in on a device, finds it on the left
        signIn(her);
        GiftDetailActivity hers = openGift(openChat(her, me), true);
        assertEquals("送礼人的礼物", text(hers, R.id.whos_gift_tv));
        assertEquals("3", text(hers, R.id.gift_num_tv));
        assertEquals("送你一朵花", text(hers, R.id.content_tv));
        assertEquals(gift.get("name").getAsString(), text(hers, R.id.gift_type_tv));
    }
}
