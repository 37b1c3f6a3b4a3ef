/*
 * Robolectric tests of the hot page, in both MainActivity's pager and the standalone HotFragment,
 * run against the in-process server that OnceTestBase provides. Each test signs a user in and
 * places the device at a longitude of its own. It seeds statuses straight into server.statuses
 * with status(), opens the page, and drives it with synthetic drags from drag(). The tests then
 * check the card stack, the GIF that plays, the screen that opens and the likes recorded on the
 * server. The helpers treat the last child of a card stack as the top card and read each card's
 * status id from hot_statuses_tv. They read the server's maps directly instead of asking the app.
 */
package com.prilabex.once;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.prilabex.once.activity.MainActivity;
import com.prilabex.once.activity.data.DataActivity;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.fragment.HotFragment;
import com.prilabex.once.view.GifView;
import com.prilabex.once.view.OnceViewPager;
import com.prilabex.once.view.cardview.view.CardContainer;
import com.prilabex.once.view.cardview2.CardView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** The hot page (HotFragment2 on the main pager, index 1): swipe cards near the user. */
public class HotTest extends OnceTestBase {

    /**
     * JUnit builds one instance per test, so each instance takes the next value: the first gets
     * lon -120, the second -118, the third -116, which keeps the seeded statuses of earlier tests
     * outside the area a later test queries.
     */
    private static int places;
    // a place of its own for each test, 2° (190 km) from the others: the server and its statuses live on
    private final double lon = -120 + 2 * places++;
    /**
     * Only the longitude varies between tests, and status() calls offset from it, so lon + 1 is
     * one degree east at this latitude.
     */
    private final double lat = -30.5;

    /**
     * The signed-in user's server record; likedByMe looks for its id in a status's likes array.
     */
    private JsonObject me;
    private JsonObject owner;
    /**
     * Kept so a test can pause, stop, destroy or recreate the main screen after opening it.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    /**
     * The hot page's card stack, looked up again by every showHotPage call because a recreated
     * screen has new views.
     */
    private CardView cards;

    @Before
    public void users() {
        me = signIn(newUser("阿哲", 1));
        owner = newUser("小红", 0);
        // Puts the device at this test's spot, so the page's nearby query centres on the statuses
        // seeded there.
        locateAt(lon, lat);
    }

    @Test
    public void cardsNearMeMostLikedFirst() {
        int few = status(owner, lon, lat, 1);
        int many = status(owner, lon + 0.01, lat, 3);
        status(owner, lon + 1, lat, 9);                    // 96 km away
        status(me, lon, lat, 5);                           // my own
        int liked = status(owner, lon, lat, 2);
        server.statuses.get(liked).getAsJsonArray("likes").add(id(me)); // one I already like
        openHotPage();
        assertEquals(2, cards.getChildCount());
        // The most liked card (3 likes) is the last child and so on top; with two cards the other
        // (1 like) is child 0.
        assertEquals(many, cardId(top()));
        assertEquals("3", text(top(), R.id.favorable_num_tv));
        assertEquals(few, cardId(cards.getChildAt(0)));
    }

    @Test
    public void rightSwipeLikesOnServerAndPlaysLikeAnimation() {
        int st = status(owner, lon, lat, 3);
        openHotPage();
        // A 250-pixel drag to the right is a like.
        drag(cards, 250);
        GifView gif = main.findViewById(R.id.gif_view);
        assertEquals(View.VISIBLE, gif.getVisibility());
        // movieResId holds the raw resource the GifView was given, which is read by reflection.
        assertEquals(R.raw.like_3, (int) ReflectionHelpers.getField(gif, "movieResId"));
        // The like reaches the server asynchronously, so the test polls until the count rises from
        // 3 to 4.
        waitFor(() -> praiseCount(st) == 4);
        assertTrue(likedByMe(st));
    }

    @Test
    public void leftSwipePassesWithoutRequest() {
        int passed = status(owner, lon, lat, 2);
        int next = status(owner, lon, lat, 1);
        openHotPage();
        drag(cards, -250);
        // A left swipe plays the dislike animation instead of the like one.
        assertEquals(R.raw.dislike_3, (int) ReflectionHelpers.getField(main.findViewById(R.id.gif_view), "movieResId"));
        assertEquals(next, cardId(top()));
        // Liking `next` and waiting for it means the swipe on `passed` has had as long to reach
        // the server; its count still at 2 shows no request was sent.
        drag(cards, 250);
        waitFor(() -> likedByMe(next));
        assertEquals(2, praiseCount(passed));
        assertFalse(likedByMe(passed));
    }

    @Test
    public void tapOpensOwnersProfileWithTheirStatuses() {
        // The second status is a degree away and never becomes a card, yet it appears in the
        // profile: the profile lists all the owner's statuses, hence 2.
        status(owner, lon, lat, 1);
        status(owner, lon + 1, lat, 0);
        openHotPage();
        // A drag of 0 is a tap, which loads the owner's profile before starting DataActivity.
        drag(cards, 0);
        // The activity starts only after the profile arrives, so the test polls for it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DataActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id(owner), new Gson().fromJson(intent.getStringExtra("info"), UserInfo.class).getUserId());
        assertEquals(2, new Gson().fromJson(intent.getStringExtra("dynamic"), JsonArray.class).size());
    }

    @Test
    public void tapWhoseProfileFailsOrIsLeftOpensNothing() {
        status(owner, lon, lat, 1);
        openHotPage();
        // the user leaves the main screen while the profile loads: its answers reach a page left
        drag(cards, 0);
        // The screen is destroyed while the profile request is still pending; the test then
        // continues on a fresh screen.
        screen.pause().stop().destroy();
        // the owner's account is gone: the loading dialog goes, no profile opens
        openHotPage();
        server.users.remove(id(owner));
        server.statuses.values().removeIf(st -> st.get("userId").getAsInt() == id(owner));
        drag(cards, 0);
        // The newest dialog is the loading dialog that the second tap showed.
        Dialog again = ShadowDialog.getLatestDialog();
        waitFor(() -> !again.isShowing());
        // Checks that neither the first tap, whose screen is gone, nor the second, whose owner is
        // gone, started a profile.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void noMoreCardsShowsEmptyBackgroundAndPagerSwipesAgain() {
        status(owner, lon, lat, 0);
        openHotPage();
        OnceViewPager pager = main.findViewById(R.id.main_vp);
        drag(cards, -250);
        // Passing the only card leaves the stack empty and shows the blurred background.
        assertEquals(0, cards.getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.blur_back_iv).getVisibility());
        // a drag from where the cards were now turns the page
        drag(pager, -250);
        // The pager moves from the hot page (1) to page 2, so the empty stack no longer takes the
        // drag.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void offlineShowsEmptyBackgroundWithoutCards() {
        status(owner, lon, lat, 1);
        offline();
        openHotPage();
        // Gives the failing load two seconds of main-looper time before the empty state is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.blur_back_iv).getVisibility());
        assertEquals(0, cards.getChildCount());
        // the system recreates the screen, its pages through their no-argument constructors
        screen.recreate();
        // recreate replaces the activity inside the controller, and showHotPage reads screen.get()
        // again and looks up the new views.
        showHotPage();
        assertEquals(View.VISIBLE, main.findViewById(R.id.blur_back_iv).getVisibility());
    }

    @Test
    public void firstVersionOfThePageSwipesToo() {
        int st = status(owner, lon, lat, 0);
        int other = status(owner, lon, lat, 1);
        // A plain FragmentActivity has no pager, so the page is hosted on its own.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CardContainer container = firstVersionPage(host);
        waitFor(() -> container.getChildCount() == 2);
        // the adapter's last card is on top: the least liked of the two
        assertEquals(st, cardId(container.getTopView()));
        // Liking the top card removes it and leaves `other`, the only remaining card, on top.
        drag(container, 250);
        waitFor(() -> likedByMe(st));
        assertEquals(1, container.getChildCount());
        assertEquals(other, cardId(container.getTopView()));
        // the last card goes: the empty-state image shows (this page has no pager)
        drag(container, -250);
        // The drawable is compared by the resource id it was created from.
        assertEquals(R.drawable.icon_meng_3, shadowOf(((ImageView) host.findViewById(R.id.blur_back_iv)).getDrawable()).getCreatedFromResId());
        // offline the page shows the cards it stored; a tap and a like still reach the server
        waitFor(() -> DatabaseUtil.getHotList(ctx, -1, null).size() == 2);
        offline();
        FragmentActivity later = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CardContainer stored = firstVersionPage(later);
        // The stored cards appear at once without a network load, so the test does not poll.
        assertEquals(2, stored.getChildCount());
        drag(stored, 0);
        waitFor(() -> shadowOf(later).peekNextStartedActivity() != null);
        // The top card is read first so the like below can be checked against that card's count
        // before the drag.
        int top = cardId(stored.getTopView());
        int likes = praiseCount(top);
        drag(stored, 250);
        // The server is reached in-process, so the like arrives even though the shadowed
        // connectivity reports no network.
        waitFor(() -> praiseCount(top) != likes);
    }

    // ---- helpers ----

    /** a status by `user` at (lon, lat) that `likes` other users like, stored as StatusApi stores one */
    private int status(JsonObject user, double lon, double lat, int likes) {
        // Ids come from the server's shared counter, so statuses from every test stay distinct.
        int id = server.nextStatusId.getAndIncrement();
        JsonObject st = new JsonObject();
        st.addProperty("statusesId", id);
        st.addProperty("userId", id(user));
        st.addProperty("content", "动态" + id);
        st.addProperty("imgKey", "img-" + id);
        st.addProperty("imgSize", 2048);
        st.addProperty("imgWidth", 600);
        st.addProperty("imgHeight", 800);
        // The creation time is the moment of seeding, formatted as in the stored records.
        st.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        st.addProperty("praiseCount", likes);
        st.addProperty("shareCount", 0);
        st.addProperty("lon", lon);
        st.addProperty("lat", lat);
        JsonArray fans = new JsonArray();
        // Fills likes with `likes` distinct placeholder ids so the array length matches
        // praiseCount: for likes = 3 it is [900000, 900001, 900002].
        for (int i = 0; i < likes; i++) {
            fans.add(900000 + i);
        }
        st.add("likes", fans);
        st.add("reports", new JsonArray());
        server.statuses.put(id, st);
        // Keeps the owner's statusesTotal in line with the statuses seeded for them.
        user.addProperty("statusesTotal", user.get("statusesTotal").getAsInt() + 1);
        return id;
    }

    /** starts the app's main screen and turns to the hot page by its tab */
    private void openHotPage() {
        // A fresh controller each time, so a test can open the page again after destroying the
        // previous screen.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        showHotPage();
    }

    private void showHotPage() {
        main = screen.get();
        main.findViewById(R.id.tab_hot_tv).performClick();
        OnceViewPager pager = main.findViewById(R.id.main_vp);
        // Sixty 16 ms steps (about 960 ms) of looper time, with computeScroll called by hand each
        // step to advance the pager's smooth scroll to the hot page.
        for (int frame = 0; frame < 60; frame++) { // the frames of the pager's scroll to the page
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
        cards = main.findViewById(R.id.hot_cv);
        // Waits for a first card only when the saved network state is not 700; the offline test
        // reaches this point expecting no cards, which a plain wait would never see.
        if (Util.getNetWorkState(ctx) != 700) {
            waitFor(() -> cards.getChildCount() > 0);
        }
    }

    private void offline() {
        // With no active network, the saved state is recomputed from the shadowed
        // ConnectivityManager, since the page reads the saved value.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Util.saveNetWorkState(ctx, Util.checkNetworkType(ctx)); // as OnceApplication does at start
    }

    /** the first version of the page, built with its no-argument constructor, in a plain screen */
    private static CardContainer firstVersionPage(FragmentActivity host) {
        // commitNow creates the fragment's view synchronously, so hot_cc can be found right after.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HotFragment()).commitNow();
        return host.findViewById(R.id.hot_cc);
    }

    /** a finger drag from the middle of the view, dx to the right (0 = a tap) */
    private void drag(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        // Starts at the view's centre; a stack whose width and height are still 0 would get a drag
        // from its corner instead.
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 20 ms apart, each a fifth further: for dx = 250 the finger passes 50, 100,
        // 150, 200 and 250 pixels right. For dx = 0 no moves are sent, so the down and up form a
        // tap.
        for (int i = 1; i <= 5 && dx != 0; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Runs the work the gesture posted to the main looper, such as removing a card, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View top() {
        // The last child is drawn over the others, so it is the visible card.
        return cards.getChildAt(cards.getChildCount() - 1);
    }

    private static int cardId(View card) {
        // Throws NumberFormatException if the card's id field holds anything but a number.
        return Integer.parseInt(text(card, R.id.hot_statuses_tv));
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private int praiseCount(int statusesId) {
        // Read from the server record, not the card, so it shows what actually reached the server.
        return server.statuses.get(statusesId).get("praiseCount").getAsInt();
    }

    private boolean likedByMe(int statusesId) {
        // JsonArray.contains compares by JSON value, so an int primitive matches the id stored by
        // the app or by the seeding.
        return server.statuses.get(statusesId).getAsJsonArray("likes").contains(new JsonPrimitive(id(me)));
    }
}
