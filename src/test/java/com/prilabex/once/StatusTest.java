/*
 * Exercises the status detail screen end to end against the server the tests share. openDetail
 * signs in a user and has a second user post seven statuses at one spot. It then opens the newest
 * from the nearby grid and waits until the detail lists five of the owner's statuses. Tests act on
 * views with click and check both the screen text and the server's status JSON (likes,
 * praiseCount, reports, shareCount) through status(). The fields are per-test state filled by
 * openDetail, and vip must be set before openDetail, since that is when it is copied into the
 * signed-in user.
 */
package com.prilabex.once;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.prilabex.once.activity.DynamicReportActivity;
import com.prilabex.once.activity.DynamicViewActivity;
import com.prilabex.once.activity.DynamicViewActivity2;
import com.prilabex.once.activity.ExplosionWebActivity;
import com.prilabex.once.activity.NearbyDynamicActivity;
import com.prilabex.once.activity.PersonalDynamicActivity;
import com.prilabex.once.activity.data.DataActivity;
import com.prilabex.once.activity.me.vip.ChargeActivity;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.DynamicImageAdapter;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Issue 4: a status's detail (like, owner's statuses and profile), report, photos, share, explosion page. */
public class StatusTest extends NearbyTestBase {

    /**
     * JSON of the signed-in user; its userId is what likedByMe and the report check look for on
     * the server.
     */
    private JsonObject me;
    /**
     * JSON of the posting user; it must be set before ownerId is called.
     */
    private JsonObject owner;
    /**
     * Status ids in posting order, so ids.get(6) is the newest of seven and ids.get(5) the one
     * before it; JUnit makes a new instance per test, so the list starts empty each time.
     */
    private final List<Integer> ids = new ArrayList<>();
    /**
     * The main activity that openDetail started; later steps read its feed and grid to see a like
     * follow through and to open a second status.
     */
    private Activity main;
    /**
     * Read only when a test builds the signed-in user; left false, the detail shows just five of
     * the owner's statuses.
     */
    private boolean vip;

    /** 小红 posted r0..r6 here; I open her newest from the Nearby page */
    private ActivityController<NearbyDynamicActivity> openDetail() throws Exception {
        // The vip flag goes into the user JSON before signIn, so the screens see it from the
        // start.
        me = newUser("我", 1);
        me.addProperty("isVip", vip);
        signIn(me);
        owner = newUser("小红", 0);
        // Seven posts, r0 to r6, at the same place; a non-VIP detail shows five, so two stay
        // hidden until the VIP load in the second test.
        for (int i = 0; i < 7; i++) {
            ids.add(post(owner, "r" + i, LON, LAT));
        }
        // The device is placed at the posting spot so the nearby feed returns all seven.
        locateAt(LON, LAT);
        main = startMain().get();
        // Waits for both the seven-item feed and the owner's row in the local database, so the
        // detail opens with the owner already known locally.
        waitUntil(() -> feed(main).size() == 7 && DatabaseUtil.getUser(ctx, ownerId(), null, null) != null);
        // Grid position 0 holds the newest status, r6, as the first test checks.
        tapItem(grid(main), 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(NearbyDynamicActivity.class.getName(), detail.getComponent().getClassName());
        ActivityController<NearbyDynamicActivity> c = open(detail);
        // The other statuses load asynchronously; returning before the count reaches five would
        // let tests race that load.
        waitUntil(() -> others(c.get()).size() == 5);
        return c;
    }

    private int ownerId() {
        return owner.get("userId").getAsInt();
    }

    /**
     * Reads the detail grid's adapter list; adapter position 0 is the header, so others().get(i)
     * is grid position i + 1.
     */
    private static List<NearbyItemInfo> others(Activity detail) {
        RecyclerView grid = (RecyclerView) detail.findViewById(R.id.recyclerview);
        return ((DynamicImageAdapter) grid.getAdapter()).getInfos();
    }

    /**
     * Checks the likes array stored on the server, so it becomes true only once the request has
     * arrived, unlike the on-screen count.
     */
    private boolean likedByMe(int id) {
        return status(id).getAsJsonArray("likes").contains(me.get("userId"));
    }

    @Test
    public void detailLikeAndUnlikeOwnersStatusesAndProfile() throws Exception {
        Activity detail = openDetail().get();
        int newest = ids.get(6);
        assertEquals("r6", text(detail, R.id.signature_tv));
        assertEquals("小红", text(detail, R.id.nick_name_tv));
        assertEquals(status(newest).get("createTime").getAsString(), text(detail, R.id.dynamic_time_tv));
        // The detail's own list begins with the status on display, so others() includes the newest
        // too.
        assertEquals(ids.get(6).intValue(), others(detail).get(0).getStatusesId());

        // The on-screen count changes at once and is asserted directly, while the server change is
        // awaited.
        click(detail, R.id.praise_ll);
        assertEquals("1", text(detail, R.id.praise_num_tv));
        waitFor(() -> likedByMe(newest));
        assertEquals(1, status(newest).get("praiseCount").getAsInt());
        assertEquals("1", feed(main).get(0).getFavorable()); // the Nearby grid follows
        // A second tap on the same control unlikes, bringing both the screen and the server back
        // to 0.
        click(detail, R.id.praise_ll);
        assertEquals("0", text(detail, R.id.praise_num_tv));
        waitFor(() -> !likedByMe(newest));
        assertEquals(0, status(newest).get("praiseCount").getAsInt());

        // The avatar starts the profile with the owner's UserInfo and the five statuses the detail
        // holds, both as Gson JSON extras.
        click(detail, R.id.icon_sdv);
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(DataActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ownerId(), new Gson().fromJson(profile.getStringExtra("info"), UserInfo.class).getUserId());
        List<NearbyItemInfo> dynamic = new Gson().fromJson(profile.getStringExtra("dynamic"),
                new TypeToken<List<NearbyItemInfo>>() {}.getType());
        assertEquals(5, dynamic.size());

        // neither VIP nor her friend: more of her statuses only after becoming VIP
        click(detail, R.id.load_remind_rl);
        // The load-more row opens a dialog instead of loading; its become-VIP button starts the
        // charge screen and the list stays at five.
        Dialog vip = ShadowDialog.getLatestDialog();
        vip.findViewById(R.id.be_vip_tv).performClick();
        assertTrue(startedLast(ChargeActivity.class));
        assertEquals(5, others(detail).size());
    }

    @Test
    public void aTappedStatusTakesTheHeaderAndItsLikeCountsRight() throws Exception {
        // Prepared before opening and used later to mark the signed-in user as VIP in the local
        // database.
        ContentValues vip = new ContentValues();
        vip.put("isVip", "true");
        ActivityController<NearbyDynamicActivity> c = openDetail();
        Activity detail = c.get();
        click(detail, R.id.praise_ll); // like the newest
        waitFor(() -> likedByMe(ids.get(6)));

        RecyclerView grid = (RecyclerView) detail.findViewById(R.id.recyclerview);
        tapItem(grid, 3); // the third of her other statuses (position 0 is the header)
        // Grid position 3 maps to others() index 2 because the header takes position 0.
        NearbyItemInfo third = others(detail).get(2);
        assertEquals(third.getTalk(), text(detail, R.id.signature_tv));
        assertEquals(third.getCreateTime(), text(detail, R.id.dynamic_time_tv));
        // The like now goes to the tapped status; it had no likes, so the count reads 1, and the
        // newest keeps its own like.
        click(detail, R.id.praise_ll);
        assertEquals("1", text(detail, R.id.praise_num_tv));
        waitFor(() -> likedByMe(third.getStatusesId()));
        assertTrue(likedByMe(ids.get(6)));

        // a VIP loads her remaining statuses
        DatabaseUtil.updateInfoOfUser(ctx, vip, Util.getUserId(ctx));
        // The screen is rebuilt from the same intent so the new VIP flag is in place during setup;
        // visible() attaches its views to a window.
        detail = Robolectric.buildActivity(NearbyDynamicActivity.class, detail.getIntent()).setup().visible().get();
        // A local that is effectively final, because detail was reassigned and the lambdas below
        // must capture it.
        Activity d = detail;
        waitUntil(() -> others(d).size() == 5);
        click(d, R.id.load_remind_rl);
        // After the VIP load, all seven of the owner's statuses are listed.
        waitUntil(() -> others(d).size() == 7);
    }

    @Test
    public void reportingAStatusWithAReason() throws Exception {
        Activity detail = openDetail().get();
        int newest = ids.get(6);
        // The operations control starts the report screen with the shown status id in the
        // statusesId extra.
        click(detail, R.id.dynamic_operating_ll);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(newest, intent.getIntExtra("statusesId", -1));
        Activity report = open(intent).get();
        ListView reasons = (ListView) report.findViewById(R.id.report_reason_lv);
        // The list has one row for each entry of the dynamic_report_reasons array.
        assertEquals(ctx.getResources().getStringArray(R.array.dynamic_report_reasons).length, reasons.getCount());
        // Picks the third reason, index 2; the stored report must later hold that same array entry
        // as its text.
        reasons.performItemClick(null, 2, 2);
        click(report, R.id.report_tv);
        // The screen finishes only after a successful report, so waiting for it also waits for the
        // server.
        waitFor(report::isFinishing);
        assertEquals(ctx.getString(R.string.once_nearby_persional_dynamic_report_success_text), ShadowToast.getTextOfLatestToast());
        JsonObject r = status(newest).getAsJsonArray("reports").get(0).getAsJsonObject();
        assertEquals(me.get("userId").getAsInt(), r.get("userId").getAsInt());
        assertEquals(ctx.getResources().getStringArray(R.array.dynamic_report_reasons)[2], r.get("text").getAsString());

        // a status deleted meanwhile: the report fails and the screen stays
        api(owner, "statuses/delete", "statusesId", ids.get(5));
        Intent other = new Intent(ctx, DynamicReportActivity.class).putExtra("statusesId", ids.get(5));
        // Built directly with the deleted status id, without going through the detail.
        Activity again = Robolectric.buildActivity(DynamicReportActivity.class, other).setup().get();
        click(again, R.id.report_tv);
        waitFor(() -> ctx.getString(R.string.once_error_happen).equals(ShadowToast.getTextOfLatestToast()));
        // On failure the error toast shows and the report screen stays open.
        assertFalse(again.isFinishing());
    }

    private File saved(String key) {
        // The place the viewer saves a downloaded photo: the storage directory, then
        // once_cache/download/image, then the image key plus .jpg.
        return new File(Util.getStorageDirectory(), "once_cache/download/image/" + key + ".jpg");
    }

    private Activity viewer(Activity detail) throws Exception {
        // Tapping the main photo starts the newer viewer; the activity returned is already set up.
        click(detail, R.id.image_sdv);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(DynamicViewActivity2.class.getName(), intent.getComponent().getClassName());
        return open(intent).get();
    }

    @Test
    public void viewingThePhotoFullScreenAndSavingIt() throws Exception {
        Activity detail = openDetail().get();
        Activity view = viewer(detail);
        // The detail passes a single photo, so the pager has one page.
        assertEquals(1, ((ViewPager) view.findViewById(R.id.image_vp)).getAdapter().getCount());
        // The server's imgKey is also the saved file's base name.
        String key = status(ids.get(6)).get("imgKey").getAsString();
        click(view, R.id.save_image_tv);
        // The success toast joins the saved message with the file's full path.
        waitFor(() -> (ctx.getString(R.string.once_download_image_save_text) + saved(key).getPath()).equals(ShadowToast.getTextOfLatestToast()));
        // The file's bytes must match exactly what the server holds for that key.
        assertArrayEquals(server.files.get(key), Files.readAllBytes(saved(key).toPath()));
        // A second save is checked without waiting: the already-saved toast, with the same path,
        // appears at once.
        click(view, R.id.save_image_tv);
        assertEquals(ctx.getString(R.string.once_download_image_saved_text) + saved(key).getPath(), ShadowToast.getTextOfLatestToast());

        // another photo of the feed, of the same width, is saved too, under its own name
        tapItem(grid(main), 1);
        Activity detail2 = open(shadowOf(main).getNextStartedActivity()).get();
        String key2 = status(ids.get(5)).get("imgKey").getAsString();
        click(viewer(detail2), R.id.save_image_tv);
        waitFor(() -> saved(key2).length() > 0);
        // Different keys mean different files, so the second save cannot pass on the first one's
        // file.
        assertNotEquals(key, key2);
    }

    @Test
    public void theOlderPhotoViewerPagesAndSaves() throws Exception {
        signIn(newUser("我", 1));
        JsonObject red = newUser("小红", 0);
        List<String> urls = new ArrayList<>();
        urls.add("http://cdn.images.example/img-gone"); // not on the server: no page
        // Two real photos follow, so three URLs are passed while only two can load.
        for (int i = 0; i < 2; i++) {
            urls.add("http://cdn.images.example/" + status(post(red, "p" + i, LON, LAT)).get("imgKey").getAsString());
        }
        // position 2 points at the last of the three URLs.
        Intent intent = new Intent(ctx, DynamicViewActivity.class).putExtra("imageUrls", new Gson().toJson(urls)).putExtra("position", 2);
        Activity view = Robolectric.buildActivity(DynamicViewActivity.class, intent).setup().visible().get();
        ViewPager pager = (ViewPager) view.findViewById(R.id.image_vp);
        // The adapter appears asynchronously, so the test waits for it before counting pages.
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        // With the missing URL dropped, list position 2 becomes page 1, since each later index
        // moves down by one.
        assertEquals(1, pager.getCurrentItem());
        click(view, R.id.save_image_tv);
        // The key is the URL's last path segment, the text after the final slash.
        String key = urls.get(2).substring(urls.get(2).lastIndexOf('/') + 1);
        waitFor(() -> saved(key).length() > 0);
        assertArrayEquals(server.files.get(key), Files.readAllBytes(saved(key).toPath()));
    }

    @Test
    public void savingWithoutAPhotoDoesNothingAndAFailedSaveSaysSo() throws Exception {
        // A viewer with no extras has no photo, and clicking save there is expected to do nothing.
        click(Robolectric.buildActivity(DynamicViewActivity2.class).setup().get(), R.id.save_image_tv);
        Intent intent = new Intent(ctx, DynamicViewActivity2.class)
                .putExtra("imageUrls", new Gson().toJson(List.of("http://cdn.images.example/img-gone")));
        click(Robolectric.buildActivity(DynamicViewActivity2.class, intent).setup().get(), R.id.save_image_tv);
        waitFor(() -> ctx.getString(R.string.once_error_happen).equals(ShadowToast.getTextOfLatestToast()));
        // A failed download leaves no file under the image's name.
        assertFalse(saved("img-gone").exists());
    }

    @Test
    public void theDetailOfAUserNotYetOnThisDeviceShowsTheirNameOnceLoaded() throws Exception {
        signIn(newUser("我", 1));
        owner = newUser("小红", 0);
        // A hand-built item skips the nearby feed, so the owner is not yet in the local database
        // when the detail starts.
        NearbyItemInfo item = new NearbyItemInfo();
        item.setUserId(ownerId());
        item.setStatusesId(post(owner, "r", LON, LAT));
        // favorable holds the like count as a string, the same value the first test reads through
        // getFavorable.
        item.setFavorable("0");
        Activity detail = open(new Intent(ctx, NearbyDynamicActivity.class).putExtra("item", new Gson().toJson(item))
                .putExtra("imageUrl", "http://cdn.images.example/img-r")).get();
        // The name is filled in later, so the test waits for it instead of checking right after
        // setup.
        waitFor(() -> "小红".equals(text(detail, R.id.nick_name_tv)));
    }

    private PopupWindow sharePanel(Activity detail) {
        // The share button shows a popup, found through the application shadow's latest popup; it
        // must be showing.
        click(detail, R.id.share_ll);
        PopupWindow p = shadowOf((android.app.Application) ctx).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return p;
    }

    /** WeChat answers through its entry activity, which the stand-in starts */
    private void weChatAnswers() throws Exception {
        // The share must have started the entry activity; opening its intent lets it handle the
        // reply that the share count waits on.
        assertTrue(startedLast(WXEntryActivity.class));
        open(shadowOf((android.app.Application) ctx).getNextStartedActivity());
    }

    @Test
    public void sharingAStatusToWeChatMomentsQzoneAndWeibo() throws Exception {
        vip = true; // her statuses open in full
        ActivityController<NearbyDynamicActivity> c = openDetail();
        Activity detail = c.get();
        // The waits below read shareCount from this one object instead of calling status() again,
        // so it has to reflect later server updates.
        JsonObject st = status(ids.get(6));

        // her profile -> her statuses -> her other status to WeChat: the one open beneath is not counted
        click(detail, R.id.icon_sdv);
        ActivityController<Activity> profile = open(shadowOf(detail).getNextStartedActivity());
        // The next arrow on the profile opens the owner's status list.
        click(profile.get(), R.id.dynamic_next_iv);
        ActivityController<PersonalDynamicActivity> list = open(shadowOf(profile.get()).getNextStartedActivity());
        // Row 1 is ids.get(5); its share button sets the list's popupWindow field, which is read
        // here by reflection.
        row(list.get(), 1, R.id.share_ll).performClick();
        ((PopupWindow) field(list.get(), "popupWindow")).getContentView().findViewById(R.id.weixin_rl).performClick();
        weChatAnswers();
        waitFor(() -> status(ids.get(5)).get("shareCount").getAsInt() == 1);
        // The newest status, open on the detail underneath, keeps a share count of 0.
        assertEquals(0, st.get("shareCount").getAsInt());
        list.pause().stop().destroy();
        profile.pause().stop().destroy();

        sharePanel(detail).getContentView().findViewById(R.id.weixin_rl).performClick();
        weChatAnswers();
        waitFor(() -> st.get("shareCount").getAsInt() == 1);
        // Each target adds one to the same status: friend, moments and then Qzone take it from 1
        // to 3.
        sharePanel(detail).getContentView().findViewById(R.id.friend_circle_rl).performClick();
        weChatAnswers();
        waitFor(() -> st.get("shareCount").getAsInt() == 2);
        // Qzone needs no entry-activity step before the count rises.
        sharePanel(detail).getContentView().findViewById(R.id.qq_space_rl).performClick();
        waitFor(() -> st.get("shareCount").getAsInt() == 3);

        // Weibo: the Weibo app answers the screen itself with a new intent
        sharePanel(detail).getContentView().findViewById(R.id.xinlang_rl).performClick();
        // The share comes back to the detail activity itself; newIntent delivers it to the
        // existing instance.
        waitFor(() -> startedLast(NearbyDynamicActivity.class));
        c.newIntent(shadowOf((android.app.Application) ctx).getNextStartedActivity());
        // The detail stays open, and the Weibo reply leaves the count at 3.
        assertFalse(detail.isFinishing());
        assertEquals(3, st.get("shareCount").getAsInt());
    }

    @Test
    public void theExplosionPushOpensThePageWhoseUserLinksOpenProfiles() throws Exception {
        // The same user setup as openDetail, but with three posts and no detail screen.
        me = newUser("我", 1);
        me.addProperty("isVip", vip);
        signIn(me);
        owner = newUser("小红", 0);
        for (int i = 0; i < 3; i++) {
            ids.add(post(owner, "e" + i, LON, LAT));
        }
        main = startMain().get();
        // the push as OnceBaseActivity's receiver gets it (Android hands it the activity that registered it)
        ((com.prilabex.once.activity.me.OnceBaseActivity) main).broadcastReceiver.onReceive(main,
                new Intent("action.explosion").putExtra("explosion_url", "http://h5.app.example/explosion"));
        // The receiver starts the explosion page.
        assertTrue(startedLast(ExplosionWebActivity.class));
        Activity page = open(shadowOf(main).getNextStartedActivity()).get();
        android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.webview);
        // The page loads the pushed URL with the access token added as the token query parameter.
        assertEquals("http://h5.app.example/explosion?token=" + Util.getAccessToken(ctx), shadowOf(web).getLastLoadedUrl());

        // a link that is not a user's loads in the page
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://h5.app.example/more");
        // Ordinary links load in the same web view.
        assertEquals("http://h5.app.example/more", shadowOf(web).getLastLoadedUrl());

        // A userInfo link carries the user id in its query; handling it loads that user and then
        // opens the profile.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "link.example://userInfo?userId=" + ownerId());
        waitFor(() -> startedLast(DataActivity.class));
        Intent profile = shadowOf(page).getNextStartedActivity();
        // The profile gets the user's JSON, and its dynamic extra holds the three statuses newest
        // first, with e2 at index 0.
        assertEquals("小红", new Gson().fromJson(profile.getStringExtra("info"), UserInfo.class).getNickName());
        List<NearbyItemInfo> dynamic = new Gson().fromJson(profile.getStringExtra("dynamic"),
                new TypeToken<List<NearbyItemInfo>>() {}.getType());
        assertEquals(3, dynamic.size());
        assertEquals("e2", dynamic.get(0).getTalk());
        assertEquals(ids.get(2).intValue(), dynamic.get(0).getStatusesId());
        // Handling the link also saved the user in the local database.
        assertEquals("小红", DatabaseUtil.getUser(ctx, ownerId(), null, null).getNickName());
    }

    @Test
    public void aUserLinkThatCannotBeLoadedClosesTheLoadingDialog() throws Exception {
        signIn(newUser("我", 1));
        Activity page = open(new Intent(ctx, ExplosionWebActivity.class).putExtra("explosion_url", "http://h5.app.example/explosion")).get();
        android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.webview);
        // a user the server does not know
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "link.example://userInfo?userId=987654");
        waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // a user the device still holds whose account is gone
        ShadowToast.reset();
        LoginInfo gone = new LoginInfo();
        gone.setUserInfo(new Gson().fromJson("{\"userId\":987655,\"nickName\":\"走了\"}", UserInfo.class));
        // Saving the user locally shows that a local record alone does not open a profile once the
        // server has no such account.
        DatabaseUtil.saveUser(ctx, gone);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "link.example://userInfo?userId=987655");
        waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No profile opens for the missing account, even though a local record exists.
        assertFalse(startedLast(DataActivity.class));
    }
}
