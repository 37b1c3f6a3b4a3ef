/*
 * Robolectric tests drive the Nearby page of MainActivity, its loudspeaker dialog and the screens
 * for posting a status against the stub server, then check what the UI shows and what the server
 * and the local database record. Each test seeds server state through api and post, fixes the
 * device location, starts MainActivity and pumps the main looper with waitUntil or waitFor until
 * asynchronous work lands. The photo tests register Gallery under the media store authority so the
 * picker reads fixed files. They chain activities by hand: a started intent is built with open,
 * and a finished screen's result is handed back to its caller with receiveResult.
 */
package com.prilabex.once;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prilabex.once.activity.MainActivity;
import com.prilabex.once.activity.issue.IssueActivity;
import com.prilabex.once.activity.issue.IssuePhotoActivity;
import com.prilabex.once.activity.me.CoinActivity;
import com.prilabex.once.common.BaseHttpClient;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Issue 4: the Nearby feed, the loudspeaker notices and posting a status. */
public class NearbyTest extends NearbyTestBase {

    /**
     * Collects each item's talk text in feed order, so a whole page can be compared with an
     * expected list in one assert.
     */
    private static List<String> talks(List<NearbyItemInfo> items) {
        List<String> t = new ArrayList<>();
        for (NearbyItemInfo i : items) {
            t.add(i.getTalk());
        }
        return t;
    }

    /** 12 statuses by 小红 further and further away, one by a user I blocked right here */
    private JsonObject me() throws Exception {
        JsonObject me = signIn(newUser("我", 1));
        JsonObject red = newUser("小红", 0);
        for (int i = 0; i < 12; i++) {
            // Each status lies 0.01 degrees of latitude further north than the one before, so
            // distance order matches posting order s0..s11. Twelve is more than one page of ten,
            // which leaves two statuses for the second page.
            post(red, "s" + i, LON, LAT + 0.01 * i);
        }
        JsonObject blocked = newUser("黑名单", 0);
        post(blocked, "blocked", LON, LAT);
        // The block goes straight into the server's map keyed by my id. The blocked status sits
        // exactly at my location, nearer than any other, so if it is missing from the first page,
        // blocked users are being filtered out.
        server.blocks.computeIfAbsent(me.get("userId").getAsInt(), k -> new java.util.HashSet<>()).add(blocked.get("userId").getAsInt());
        // The device is placed on the same point as s0, so s0 is at distance zero.
        locateAt(LON, LAT);
        return me;
    }

    @Test
    public void feedLoadsNearestFirstPagesOnScrollAndRefreshes() throws Exception {
        JsonObject me = me();
        Activity main = startMain().get();
        waitUntil(() -> feed(main).size() == 10);
        assertEquals(List.of("s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9"), talks(feed(main)));
        NearbyItemInfo first = feed(main).get(0);
        // The first item carries the server's id for s0, not just its text.
        assertEquals(server.statuses.values().stream().filter(s -> s.get("content").getAsString().equals("s0"))
                .findFirst().get().get("statusesId").getAsInt(), first.getStatusesId());
        // The image URL is built from the status's imgKey.
        assertTrue(first.getImageUrl().contains(status(first.getStatusesId()).get("imgKey").getAsString()));

        // scrolling to the end loads the next page
        RecyclerView grid = grid(main);
        // Reaching the last loaded index, 9, is what triggers the request for the next page.
        grid.smoothScrollToPosition(9);
        // 10 loaded plus the 2 remaining gives 12.
        waitUntil(() -> feed(main).size() == 12);
        assertEquals(List.of("s10", "s11"), talks(feed(main).subList(10, 12)));

        // pull to refresh starts again from the first page, with what was posted meanwhile
        post(newUser("小明", 1), "new", LON, LAT);
        // onRefresh is called directly in place of the pull gesture.
        nearbyPage(main).onRefresh();
        waitUntil(() -> "new".equals(feed(main).get(0).getTalk()));
        assertEquals(10, feed(main).size());
        // After the refresh "new" is at index 0, which moves s0..s8 to indices 1..9. The tenth
        // item is therefore s8, and the size of 10 shows the list was replaced, not appended to.
        assertEquals("s8", feed(main).get(9).getTalk());
    }

    @Test
    public void aSecondStopAtTheBottomWhileMoreLoadsSkipsNoPage() throws Exception {
        me();
        Activity main = startMain().get();
        waitUntil(() -> feed(main).size() == 10);
        RecyclerView grid = grid(main);
        // Lays out the last item first, so the two stops below happen at the bottom of the list.
        grid.scrollToPosition(9);
        waitUntil(() -> grid.findViewHolderForAdapterPosition(9) != null);
        // If each stop asked for a page of its own, a page would be skipped or loaded twice.
        // Exactly s10 and s11 at indices 10 and 11 shows the second stop changed nothing.
        for (int i = 0; i < 2; i++) { // stops twice at the bottom before the next page answers
            // A one-pixel scroll followed by stopScroll produces a stop of the scroll without
            // moving the list.
            grid.smoothScrollBy(0, 1);
            grid.stopScroll();
        }
        waitUntil(() -> feed(main).size() == 12);
        assertEquals(List.of("s10", "s11"), talks(feed(main).subList(10, 12)));
    }

    @Test
    public void offlineTheCachedFeedShowsAndRefreshSaysSoUntilTheNetworkReturns() throws Exception {
        me();
        Activity online = startMain().get();
        waitUntil(() -> feed(online).size() == 10);
        // The offline start below relies on the first page having been cached in the local
        // database under "nearby".
        waitUntil(() -> DatabaseUtil.getNearbyList(ctx, "nearby", -1, null).size() == 10);

        // the network goes: Android says so
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The app learns about the change from the broadcast; clearing the active network alone
        // would not reach its receivers.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The stub server still accepts this post. If "new" stays hidden, the offline app did not
        // fetch from it.
        post(newUser("小明", 1), "new", LON, LAT);
        Activity main = startMain().get();
        waitUntil(() -> feed(main).size() == 10);
        // Moves the looper clock 5 seconds on, so any delayed load would have run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertFalse(talks(feed(main)).contains("new"));

        View remind = nearbyPage(main).getView().findViewById(R.id.network_remind_rl);
        nearbyPage(main).onRefresh();
        // Refreshing while offline shows the network reminder at once.
        assertEquals(View.VISIBLE, remind.getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        // After 4 more seconds the reminder hides itself.
        assertEquals(View.GONE, remind.getVisibility());
        assertFalse(talks(feed(main)).contains("new"));

        // the network comes back while the app runs: a pull loads what was posted meanwhile
        shadowOf(cm).setActiveNetworkInfo(network);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets the connectivity broadcast reach its receivers before the refresh checks the
        // network state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        nearbyPage(main).onRefresh();
        assertEquals(View.GONE, remind.getVisibility());
        waitUntil(() -> "new".equals(feed(main).get(0).getTalk()));
    }

    private static Dialog speakerDialog(Activity main) {
        // Tapping the notice bar opens the loudspeaker dialog, which is then read as the newest
        // dialog.
        main.findViewById(R.id.remind_rl).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void send(Dialog d, String text) {
        ((EditText) d.findViewById(R.id.speak_content_et)).setText(text);
        d.findViewById(R.id.speaker_send_tv).performClick();
    }

    @Test
    public void loudspeakerNoticesScrollAndSendingOneCosts600Coins() throws Exception {
        JsonObject loud = newUser("喇叭哥", 0);
        loud.addProperty("coinTotal", 600);
        // The sender holds exactly the 600 coins a notice costs, and the server accepts it with
        // errCode 0.
        assertEquals(0, api(loud, "notice/send", "content", "大家好").get("errCode").getAsInt());
        JsonObject me = newUser("我", 1);
        me.addProperty("coinTotal", 1000);
        signIn(me);
        locateAt(LON, LAT);
        Activity main = startMain().get();
        TextView remind = (TextView) main.findViewById(R.id.remind_tv);
        // The bar shows a notice as "name:content".
        waitFor(() -> remind.getText().toString().contains("喇叭哥:大家好"));

        Dialog d = speakerDialog(main);
        // Empty text is refused on the device with a toast, and nothing reaches the server: the
        // notice count stays 1.
        send(d, "");
        assertEquals(ctx.getString(R.string.once_nearby_speaker_no_content_text), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.status.notices.size());

        send(d, "晚上一起吃饭");
        waitFor(() -> remind.getText().toString().contains("我:晚上一起吃饭"));
        // 1000 - 600 = 400 left, and the spent total becomes 600.
        assertEquals(400, me.get("coinTotal").getAsInt());
        assertEquals(600, me.get("coinUseTotal").getAsInt());
        // The local user row is updated too; it stores the value as the string "400".
        assertEquals("400", DatabaseUtil.getInfoOfUser(ctx, Util.getUserId(ctx), null, null).get(0).get("coinTotal"));

        // 400 coins left: the app offers to buy coins instead of sending
        send(speakerDialog(main), "再来一条");
        Dialog charge = ShadowDialog.getLatestDialog();
        assertTrue(charge.isShowing());
        charge.findViewById(R.id.charge_coin_tv).performClick();
        Intent coin = shadowOf(main).getNextStartedActivity();
        assertEquals(CoinActivity.class.getName(), coin.getComponent().getClassName());
        // CoinActivity receives the current user as JSON in the "info" extra.
        assertEquals(me.get("userId").getAsInt(), new Gson().fromJson(coin.getStringExtra("info"), UserInfo.class).getUserId());
        assertEquals(2, server.status.notices.size());
    }

    @Test
    public void theServerChargesTheNoticeAndRefusesWhenCoinsAreShort() throws Exception {
        JsonObject me = newUser("我", 1);
        me.addProperty("coinTotal", 1000);
        signIn(me);
        // Signing in stored 1000 locally. Lowering only the server copy makes the device's own
        // check pass, so the refusal can only come from the server.
        me.addProperty("coinTotal", 100); // spent elsewhere: the local copy still says 1000
        locateAt(LON, LAT);
        Activity main = startMain().get();
        send(speakerDialog(main), "没钱了");
        // The toast shows the server's refusal message.
        waitFor(() -> "金币不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, me.get("coinTotal").getAsInt());
        assertTrue(server.status.notices.isEmpty());
        // After the refusal the local coin count keeps its old value.
        assertEquals("1000", DatabaseUtil.getInfoOfUser(ctx, Util.getUserId(ctx), null, null).get(0).get("coinTotal"));
    }

    /** the device's media store: the gallery's photos, the newer one last (DATE_MODIFIED order); a file handed to the camera is scanned */
    public static class Gallery extends EmptyProvider {
        /**
         * Static because the provider instance is created by Robolectric, not by the test. Tests
         * assign the list before the provider is registered.
         */
        static List<String> paths = new ArrayList<>();
        /**
         * The argument of the most recent call; the camera test writes its picture to this path.
         */
        static String scanned;

        /**
         * Whatever the method, records the argument and answers with a fixed media content Uri
         * under EXTRA_STREAM.
         */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            scanned = arg;
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores selection, arguments and sort, and returns one row per path in list order.
            // Each row holds the path, 20000 and the file name, so the projection it is given must
            // have exactly three columns.
            MatrixCursor c = new MatrixCursor(projection);
            for (String p : paths) {
                c.addRow(new Object[]{p, 20000, new File(p).getName()});
            }
            return c;
        }
    }

    /**
     * Writes a 640x480 JPEG into the cache directory and returns its path.
     */
    private String photo(String name) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        Files.write(f.toPath(), jpeg(640, 480));
        return f.getPath();
    }

    /** MainActivity -> IssueActivity (request 501) -> IssuePhotoActivity (request 402) */
    private Activity[] openIssueAndPicker(Activity main) throws Exception {
        // The two request codes are asserted here, so changing either one fails every photo test
        // early.
        main.findViewById(R.id.talk_about_iv).performClick();
        ShadowActivity.IntentForResult issue = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(501, issue.requestCode);
        Activity issueActivity = open(issue.intent).get();
        issueActivity.findViewById(R.id.image_choose_tv).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(issueActivity).getNextStartedActivityForResult();
        assertEquals(402, pick.requestCode);
        // Index 0 is the issue screen and index 1 the picker, both built and visible.
        return new Activity[]{issueActivity, open(pick.intent).get()};
    }

    private static void returnResult(Activity from, Activity to, Intent request) {
        assertTrue(from.isFinishing());
        // Hands the finished screen's result code and data to the caller as the answer to request.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void postingAPhotoFromTheGalleryWithATextSharedToMoments() throws Exception {
        JsonObject me = signIn(newUser("我", 1));
        locateAt(LON, LAT);
        // Two files: the older one first, the newer one last, as the provider returns them.
        Gallery.paths = List.of(photo("old.jpg"), photo("new.jpg"));
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Activity main = startMain().get();
        Activity[] screens = openIssueAndPicker(main);
        Activity issue = screens[0], picker = screens[1];

        RecyclerView photos = (RecyclerView) picker.findViewById(R.id.recyclerview);
        // 3 items: the camera cell plus two photos.
        waitUntil(() -> photos.getAdapter().getItemCount() == 3);
        // Position 1 holds the newest photo, which was listed last by the provider, so the picker
        // shows photos newest first.
        tapItem(photos, 1); // the newest photo, after the camera cell
        // The picker returns the chosen file path in the "data" extra.
        assertEquals(Gallery.paths.get(1), shadowOf(picker).getResultIntent().getStringExtra("data"));
        returnResult(picker, issue, picker.getIntent());
        assertEquals(View.VISIBLE, issue.findViewById(R.id.choosed_image_iv).getVisibility());

        ((EditText) issue.findViewById(R.id.mood_et)).setText("第一条动态");
        issue.findViewById(R.id.issue_ll).performClick();
        waitFor(() -> server.statuses.size() == 1);
        JsonObject st = server.statuses.values().iterator().next();
        assertEquals("第一条动态", st.get("content").getAsString());
        assertEquals(me.get("userId").getAsInt(), st.get("userId").getAsInt());
        assertEquals(LAT, st.get("lat").getAsDouble(), 1e-6);
        // The upload variables stored for the status's image carry "x:imageType" = "1".
        assertEquals("1", server.uploadVars.get(st.get("imgKey").getAsString()).get("x:imageType"));
        // Posting also raises the user's status count from 0 to 1.
        assertEquals(1, me.get("statusesTotal").getAsInt());

        // shared to WeChat moments: the WeChat answer counts the share, then the screen closes with OK
        waitFor(() -> startedLast(WXEntryActivity.class));
        // Building the started WXEntryActivity stands in for WeChat's answer, which raises
        // shareCount and lets the screen close.
        open(shadowOf(issue).getNextStartedActivity());
        waitFor(issue::isFinishing);
        waitFor(() -> st.get("shareCount").getAsInt() == 1);
        assertEquals(Activity.RESULT_OK, shadowOf(issue).getResultCode());

        // the result reaches the Nearby page, which reloads with the new status
        shadowOf(main).receiveResult(issue.getIntent(), Activity.RESULT_OK, null);
        waitUntil(() -> feed(main).size() == 1);
        assertEquals("第一条动态", feed(main).get(0).getTalk());
    }

    @Test
    public void postingAPhotoFromTheCameraWithoutSharing() throws Exception {
        signIn(newUser("我", 1));
        locateAt(LON, LAT);
        // A camera activity registered with the IMAGE_CAPTURE filter and the DEFAULT category
        // gives the capture intent something to resolve to.
        android.content.ComponentName camera = new android.content.ComponentName("com.example.camera", "com.example.camera.Camera");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(camera);
        android.content.IntentFilter capture = new android.content.IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(camera, capture);
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Activity[] screens = openIssueAndPicker(startMain().get());
        Activity issue = screens[0], picker = screens[1];

        // Position 0 is the camera cell; it starts a capture with request 401.
        tapItem((RecyclerView) picker.findViewById(R.id.recyclerview), 0);
        ShadowActivity.IntentForResult shot = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(401, shot.requestCode);
        // the system drops the picker while the camera is in front and builds it again from its saved state
        android.os.Bundle state = new android.os.Bundle();
        ((android.app.ActivityThread) org.robolectric.RuntimeEnvironment.getActivityThread()).getInstrumentation()
                .callActivityOnSaveInstanceState(picker, state);
        picker = Robolectric.buildActivity(IssuePhotoActivity.class, picker.getIntent()).setup(state).get();
        // Gallery.scanned holds the path that was handed to the media store. Writing a JPEG there
        // plays the camera's part.
        Files.write(new File(Gallery.scanned).toPath(), jpeg(480, 640));
        shadowOf(picker).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // A camera photo is returned with "local" = "photo_take".
        assertEquals("photo_take", shadowOf(picker).getResultIntent().getStringExtra("local"));
        returnResult(picker, issue, picker.getIntent());

        // a photo without a text is refused
        issue.findViewById(R.id.issue_ll).performClick();
        // A photo without text is refused with a toast before any upload.
        assertEquals(ctx.getString(R.string.issue_mood_no_text), ShadowToast.getTextOfLatestToast());
        ((EditText) issue.findViewById(R.id.mood_et)).setText("自拍");
        ((android.widget.CheckBox) issue.findViewById(R.id.weixin_share_cb)).setChecked(false);
        issue.findViewById(R.id.issue_ll).performClick();
        waitFor(issue::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(issue).getResultCode());
        JsonObject st = server.statuses.values().iterator().next();
        assertEquals("自拍", st.get("content").getAsString());
        assertEquals(0, st.get("shareCount").getAsInt());
        assertFalse(startedLast(WXEntryActivity.class));
    }

    @Test
    public void aFailedPostClosesTheSpinnerAndSaysSo() throws Exception {
        signIn(newUser("我", 1));
        // IssueActivity is built on its own; posting from it needs no MainActivity.
        Activity issue = Robolectric.buildActivity(IssueActivity.class).setup().get();
        issue.findViewById(R.id.image_choose_tv).performClick();
        // Stands in for the picker's answer by returning the photo path in "data".
        shadowOf(issue).receiveResult(shadowOf(issue).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", photo("p.jpg")));
        ((EditText) issue.findViewById(R.id.mood_et)).setText("发不出去");
        // The valid token, restored before each fault.
        String token = Util.getAccessToken(ctx);
        // the upload token is refused, the server does not answer, the upload fails
        Runnable[] faults = {() -> Util.saveAccessToken(ctx, "gone"),
                () -> BaseHttpClient.serverUrl = "http://127.0.0.1:1",
                () -> System.setProperty("http.proxyPort", "1")};
        // Each round first restores the token and the server URL, then applies its fault.
        for (Runnable fault : faults) {
            Util.saveAccessToken(ctx, token);
            BaseHttpClient.serverUrl = server.url();
            fault.run();
            // Clears old toasts, so the wait only matches a toast from this round.
            ShadowToast.reset();
            issue.findViewById(R.id.issue_ll).performClick();
            waitFor(() -> ctx.getString(R.string.once_error_happen).equals(ShadowToast.getTextOfLatestToast()));
            // The private "dialog" field is read by reflection; it must be dismissed after the
            // failure.
            assertFalse(((Dialog) field(issue, "dialog")).isShowing());
        }
        // No failed round reaches the server, and the screen stays open for another try.
        assertTrue(server.statuses.isEmpty());
        assertFalse(issue.isFinishing());
    }

    @Test
    public void postingWithoutAPhotoIsRefused() throws Exception {
        signIn(newUser("我", 1));
        Activity issue = Robolectric.buildActivity(IssueActivity.class).setup().get();
        ((EditText) issue.findViewById(R.id.mood_et)).setText("没有图");
        issue.findViewById(R.id.issue_ll).performClick();
        // Text without a photo is refused with its own toast.
        assertEquals(ctx.getString(R.string.issue_mood_no_picture_text), ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        assertTrue(server.statuses.isEmpty());
        assertFalse(issue.isFinishing());
    }
}
