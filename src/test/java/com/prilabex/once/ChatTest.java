/*
 * Robolectric tests that drive the messages list and the chat screen against the stub server
 * reached through OnceTestBase. Helpers create two users, post messages on the server as the other
 * side, open chats the way the messages list does, and read back the shown rows or the messages
 * the server stored. Each test arranges server state first, then works the screens through clicks,
 * results and broadcasts, and uses waitFor for work that finishes in the background. Shadows stand
 * in for the microphone, audio output, camera, media provider and content streams.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prilabex.once.activity.DynamicViewActivity2;
import com.prilabex.once.activity.GiftSendActivity;
import com.prilabex.once.activity.MainActivity;
import com.prilabex.once.activity.MessagePhotoCheckActivity;
import com.prilabex.once.activity.StrangerChatActivity;
import com.prilabex.once.activity.me.vip.ChargeActivity;
import com.prilabex.once.common.ChatDetail;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.common.chat.ChatMessage;
import com.prilabex.once.common.voice.SpeexRecorder;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.ChatApi;

/** Issue 7: the messages list and the chat (text, photo, voice, gift, pushed messages, VIP-only chats). */
public class ChatTest extends OnceTestBase {

    private JsonObject me;
    private JsonObject friend;

    @Before
    public void makeStorageDirectory() {
        // Tests that save photos, voice clips or caches need the storage directory to exist.
        Util.getStorageDirectory().mkdirs();
    }

    @After
    public void quietMicrophone() {
        // Drops any microphone source set by a test, so later tests start without one.
        ShadowAudioRecord.clearSource();
    }

    private void twoUsers() {
        // "我" is signed in and becomes the user of the app; "小红" only exists on the server.
        me = signIn(newUser("我", 1));
        friend = newUser("小红", 0);
    }

    /** the other user sends a message on the server, as their own app would */
    private JsonObject send(JsonObject from, JsonObject to, int type, String content, String attr1) {
        JsonObject m = new JsonObject();
        m.addProperty("clientMessageId", java.util.UUID.randomUUID().toString());
        m.addProperty("toUserId", id(to));
        m.addProperty("messageType", type);
        m.addProperty("messageContent", content);
        m.addProperty("clientType", 1);
        m.addProperty("attr1", attr1);
        m.addProperty("attr2", "");
        m.addProperty("attr3", "");
        return (JsonObject) server.chat.send(id(from), m).get("messageDetail");
    }

    private ChatApi.Conversation conversation(JsonObject other) {
        // The stub server's conversation between the signed-in user and other.
        return server.chat.conversation(id(me), id(other));
    }

    /** the chat screen as the messages list opens it */
    private StrangerChatActivity openChat(JsonObject other) {
        // Passes the conversation id and the other user as UserInfo JSON, the extras the chat
        // reads.
        Intent intent = new Intent(ctx, StrangerChatActivity.class);
        intent.putExtra("conversationId", conversation(other).id);
        intent.putExtra("friend_info", new Gson().toJson(new Gson().fromJson(other, UserInfo.class)));
        return startChat(intent);
    }

    private StrangerChatActivity startChat(Intent intent) {
        // Old broadcasts are cleared, so only this chat's "action.info.refresh" can satisfy the
        // wait below.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        StrangerChatActivity chat = Robolectric.buildActivity(StrangerChatActivity.class, intent).setup().get();
        // the stored history is on screen once the chat tells the messages list it was read
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "action.info.refresh".equals(i.getAction())));
        return chat;
    }

    /**
     * The rows currently held by the chat list's adapter, in display order.
     */
    private static List<ChatMessage> rows(StrangerChatActivity chat) {
        ListView lv = (ListView) chat.findViewById(R.id.chat_lv);
        List<ChatMessage> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            rows.add((ChatMessage) lv.getAdapter().getItem(i));
        }
        return rows;
    }

    /**
     * Contents of rows of one message type, decoded as UTF-8 from each row's bytes.
     */
    private static List<String> texts(StrangerChatActivity chat, int type) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage m : rows(chat)) {
            if (m.messageType == type) {
                texts.add(new String(m.bytes, StandardCharsets.UTF_8));
            }
        }
        return texts;
    }

    private List<JsonObject> sentBy(JsonObject user, ChatApi.Conversation c) {
        List<JsonObject> list = new ArrayList<>();
        // Copies the conversation's messages while holding the server.chat lock, so the list is
        // read under that lock.
        synchronized (server.chat) {
            for (JsonObject m : c.messages) {
                if (m.get("fromUserId").getAsInt() == id(user)) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    private int badge(JsonObject user, ChatApi.Conversation c) {
        // The server's unread count of the conversation, as seen by user.
        return server.chat.detail(c, id(user)).get("badge").getAsInt();
    }

    private Activity main;

    private ListView openMessagesPage(int rows) {
        // Opens the main screen, switches to the messages tab and waits for exactly rows rows with
        // every nick name filled in.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.tab_message_tv).performClick();
        ListView lv = (ListView) main.findViewById(R.id.message_lv);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows && nickNamesShown(lv));
        return lv;
    }

    private static boolean nickNamesShown(ListView lv) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Builds each row view fresh from the adapter; an empty nick name means its user data
            // has not arrived yet.
            if (((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.nick_name_tv)).length() == 0) {
                return false;
            }
        }
        return true;
    }

    private static View row(ListView lv, String nickName) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (nickName.equals(((TextView) v.findViewById(R.id.nick_name_tv)).getText().toString())) {
                return v;
            }
        }
        // Fails the test when no row has that nick name.
        throw new AssertionError("no row of " + nickName);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // ---- the messages list ----

    @Test
    public void messagesListShowsEachConversationWithBadgeAndHidesBlockedUsers() {
        // Three messages arrive, two from 小红 and one from a user whom "我" blocks afterwards. Only
        // 小红's row must show, with her last message (a photo), its time and both messages unread.
        twoUsers();
        JsonObject blocked = newUser("讨厌鬼", 1);
        send(friend, me, 0, "早上好", "");
        JsonObject last = send(friend, me, 1, "photo-key", "100");
        send(blocked, me, 0, "理我一下", "");
        server.blocks.computeIfAbsent(id(me), k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(id(blocked));

        ListView lv = openMessagesPage(1);
        View row = row(lv, "小红");
        assertEquals("[图片]", text(row, R.id.message_content_tv));
        assertEquals(last.get("createTime").getAsString(), text(row, R.id.time_tv));
        // Both of 小红's messages count as unread.
        assertEquals("2", text(row, R.id.badge_tv));
        assertEquals(View.VISIBLE, row.findViewById(R.id.is_friend_iv).getVisibility());
        // the unread total is on the messages tab
        TextView tabBadge = (TextView) main.findViewById(R.id.tab_message_badge_tv);
        assertEquals(View.VISIBLE, tabBadge.getVisibility());
        // The tab's total is 2, so the blocked user's message is not counted.
        assertEquals("2", tabBadge.getText().toString());
    }

    @Test
    public void longPressDeletesAConversation() {
        twoUsers();
        JsonObject other = newUser("小蓝", 1);
        send(friend, me, 0, "你好", "");
        send(other, me, 0, "嗨", "");
        ListView lv = openMessagesPage(2);

        // Row order is not assumed; the row is found by its chat object id.
        int pos = -1;
        for (int i = 0; i < 2; i++) {
            if (((ChatDetail) lv.getAdapter().getItem(i)).getChatObjId() == id(friend)) {
                pos = i;
            }
        }
        // Calls the long-click listener directly; the row view is not needed, so null is passed.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted after the confirmation before checking the list and the database.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("小蓝", text(lv.getAdapter().getView(0, null, lv), R.id.nick_name_tv));
        // The local database also loses the chat and its stored messages.
        assertEquals(1, DatabaseUtil.getChatList(ctx, id(me), null).size());
        assertTrue(DatabaseUtil.getMessage(ctx, id(me), conversation(friend).id, "0,10").isEmpty());
    }

    @Test
    public void theShownRowsStayReadableWhileTheListReloads() {
        twoUsers();
        send(friend, me, 0, "你好", "");
        ListView lv = openMessagesPage(1);
        // the reload starts 500 ms later; its background part is held until the list is drawn again
        List<Runnable> held = new ArrayList<>();
        // Background tasks are collected but never run, so the reload cannot finish during the
        // test.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ctx.sendBroadcast(new Intent("action.info.refresh"));
        // 600 ms covers the 500 ms delay, so the reload has started; held shows it reached the
        // background step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(held.isEmpty());
        assertEquals("你好", text(lv.getAdapter().getView(0, null, lv), R.id.message_content_tv));
    }

    @Test
    public void aChatStoredWithoutMessagesStillShows() {
        twoUsers();
        // A conversation whose only message was sent by "我".
        send(me, friend, 0, "你好", "");
        // its chat was stored, its messages were not (its unread list was empty)
        DatabaseUtil.saveChat(ctx, id(me), new Gson().fromJson(server.chat.detail(conversation(friend), id(me)), ChatDetail.class));
        ListView lv = openMessagesPage(1);
        // The row shows up with an empty message line.
        assertEquals("", text(row(lv, "小红"), R.id.message_content_tv));
    }

    @Test
    public void aFailingChatListStillShowsTheStoredChats() {
        twoUsers();
        send(friend, me, 0, "你好", "");
        // The first visit stores the chat locally.
        openMessagesPage(1);
        // signed out elsewhere: the chat list call answers an error
        server.tokens.remove(Util.getAccessToken(ctx));
        // With the token gone, the second visit's chat list call fails, and the row comes from the
        // stored chat.
        assertEquals("你好", text(row(openMessagesPage(1), "小红"), R.id.message_content_tv));
    }

    // ---- the chat ----

    @Test
    public void openingAChatShowsHistoryLoadsOlderOnPullAndMarksItRead() {
        twoUsers();
        // 25 messages are more than one page.
        for (int i = 1; i <= 25; i++) {
            send(friend, me, 0, "消息" + i, "");
        }
        ListView lv = openMessagesPage(1);
        // Opens the chat through the list row, then starts the intent that the row click produced.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        StrangerChatActivity chat = startChat(open);
        assertEquals("小红", ((TextView) chat.findViewById(R.id.nick_name_tv)).getText().toString());

        waitFor(() -> texts(chat, 0).size() == 20);
        // The first page holds the newest 20, messages 6 to 25.
        assertEquals("消息6", texts(chat, 0).get(0));
        assertEquals("消息25", texts(chat, 0).get(19));
        // The first row is of type 8, the type that the ten-minute test counts, and the next row
        // is shown as received.
        assertEquals(8, rows(chat).get(0).messageType);
        assertTrue(rows(chat).get(1).left);
        // Opening the chat clears the unread count on the server and in the local chat record.
        waitFor(() -> badge(me, conversation(friend)) == 0);
        waitFor(() -> DatabaseUtil.getChat(ctx, id(me), id(friend)).getBadge() == 0);

        // A pull for older messages brings in the remaining five, so message 1 comes first.
        chat.onRefresh();
        waitFor(() -> texts(chat, 0).size() == 25);
        assertEquals("消息1", texts(chat, 0).get(0));
    }

    @Test
    public void sendingATextAndNotAnEmptyOne() {
        twoUsers();
        StrangerChatActivity chat = openChat(friend);
        EditText input = (EditText) chat.findViewById(R.id.message_et);
        View sendButton = chat.findViewById(R.id.message_send_iv);
        // The send button shows only while the input holds text; the add button takes its place
        // otherwise.
        assertEquals(View.GONE, sendButton.getVisibility());

        input.setText("晚上好");
        assertEquals(View.VISIBLE, sendButton.getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.add_or_text_iv).getVisibility());
        sendButton.performClick();
        waitFor(() -> sentBy(me, conversation(friend)).size() == 1);
        assertEquals("晚上好", sentBy(me, conversation(friend)).get(0).get("messageContent").getAsString());
        // The input is emptied once the send is done.
        waitFor(() -> input.length() == 0);
        ChatMessage shown = rows(chat).get(rows(chat).size() - 1);
        assertFalse(shown.left);
        assertEquals("晚上好", new String(shown.bytes, StandardCharsets.UTF_8));
        // The friend now has one unread message.
        assertEquals(1, badge(friend, conversation(friend)));
        // an emptied input takes the send button away again
        input.setText("");
        assertEquals(View.GONE, sendButton.getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.add_or_text_iv).getVisibility());
    }

    @Test
    public void aMessageToSomeoneWhoBlockedMeIsRefused() {
        twoUsers();
        StrangerChatActivity chat = openChat(friend);
        // The block is added after the chat opened, so only the send itself can meet it.
        server.blocks.computeIfAbsent(id(friend), k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(id(me));
        ((EditText) chat.findViewById(R.id.message_et)).setText("在吗");
        chat.findViewById(R.id.message_send_iv).performClick();
        waitFor(() -> "消息发送失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sentBy(me, conversation(friend)).isEmpty());
        // A refused message keeps its text in the input, and the server stores nothing.
        assertEquals("在吗", ((EditText) chat.findViewById(R.id.message_et)).getText().toString());
    }

    /** confirms the preview that the chat opened and hands its result back */
    private void confirmPreview(StrangerChatActivity chat) {
        // The preview must be the chat's latest started-for-result activity. It is built from that
        // intent, must show an image, is confirmed with issue_ll, and its result code goes back to
        // the chat.
        IntentForResult preview = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MessagePhotoCheckActivity.class.getName(), preview.intent.getComponent().getClassName());
        MessagePhotoCheckActivity check = Robolectric.buildActivity(MessagePhotoCheckActivity.class, preview.intent)
                .setup().get();
        assertNotNull(((ImageView) check.findViewById(R.id.choosed_image_iv)).getDrawable());
        check.findViewById(R.id.issue_ll).performClick();
        assertTrue(check.isFinishing());
        shadowOf(chat).receiveResult(preview.intent, shadowOf(check).getResultCode(), null);
    }

    /** the device's media provider, as far as a camera intent with a file output needs it */
    public static class MediaScanner extends EmptyProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Returns a Bundle holding a file Uri for the path given as arg.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    @Test
    public void sendingPhotosFromCameraAndGalleryAndOpeningOneFullScreen() throws Exception {
        twoUsers();
        // Serves the "media" authority with MediaScanner during this test.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CameraActivity";
        // Makes the image-capture intent resolve to a camera activity.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);
        StrangerChatActivity chat = openChat(friend);

        chat.findViewById(R.id.add_or_text_iv).performClick();
        // 100 ms lets the panel's show step run before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.add_ll).getVisibility());

        // the camera writes its photo into the file it was given
        chat.findViewById(R.id.camera_iv).performClick();
        IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
        // The chat passes the file to write through the "output" extra; a 1600 x 1200 JPEG is
        // written there.
        File photo = new File(((Uri) capture.intent.getParcelableExtra("output")).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(1600, 1200));
        }
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null);
        confirmPreview(chat);
        waitFor(() -> sentBy(me, conversation(friend)).size() == 1);
        // The camera file is deleted once the photo is sent.
        waitFor(() -> !photo.exists());

        // a gallery pick
        chat.findViewById(R.id.photo_iv).performClick();
        IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] galleryJpeg = jpeg(300, 500);
        // Reads of the picked content Uri return a 300 x 500 JPEG.
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(galleryJpeg));
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        confirmPreview(chat);
        waitFor(() -> sentBy(me, conversation(friend)).size() == 2);

        for (JsonObject m : sentBy(me, conversation(friend))) {
            assertEquals(1, m.get("messageType").getAsInt());
            String key = m.get("messageContent").getAsString();
            assertNotNull(server.files.get(key));
            // Both photos are type 1 messages, their keys point at uploaded files, and each upload
            // carries x:imageType "3".
            assertEquals("3", server.uploadVars.get(key).get("x:imageType"));
        }
        // the camera photo was scaled to 480 wide before the upload
        assertEquals("480", sentBy(me, conversation(friend)).get(0).get("attr1").getAsString());

        ListView lv = (ListView) chat.findViewById(R.id.chat_lv);
        waitFor(() -> texts(chat, 1).size() == 2);
        int last = lv.getAdapter().getCount() - 1;
        // Tapping the newest photo opens the full-screen viewer at position 1, the second of the
        // two photos, with the second photo's key among the image URLs.
        lv.getAdapter().getView(last, null, lv).findViewById(R.id.message_rl).performClick();
        Intent full = shadowOf(chat).getNextStartedActivity();
        assertEquals(DynamicViewActivity2.class.getName(), full.getComponent().getClassName());
        assertEquals(1, full.getIntExtra("position", -1));
        String secondKey = sentBy(me, conversation(friend)).get(1).get("messageContent").getAsString();
        assertTrue(full.getStringExtra("imageUrls").contains(secondKey));
        // The viewer must start with that intent.
        Robolectric.buildActivity(DynamicViewActivity2.class, full).setup();
    }

    /** a microphone that hears a 440 Hz tone in real time */
    private static void microphoneHearsATone() {
        // Samples continue from n across reads, so the tone runs on without a break.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    // Amplitude 8000 at 8000 samples per second.
                    a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000.0));
                }
                try {
                    // At 8000 samples per second, size / 8 is the read's length in milliseconds:
                    // 160 samples take 20 ms, so recording keeps pace with real time.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return size;
            }
        });
    }

    private static void touch(View v, int action) {
        // A single-pointer event of the given action at (1, 1).
        MotionEvent e = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void hold(long millis) throws InterruptedException {
        // The recorder runs on its own thread, so real time passes first; then the main looper
        // catches up by the same amount.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void recordingAndSendingAVoiceMessageButNotAShortOne() throws Exception {
        twoUsers();
        microphoneHearsATone();
        StrangerChatActivity chat = openChat(friend);
        chat.findViewById(R.id.voice_or_text_iv).performClick();
        TextView voiceButton = (TextView) chat.findViewById(R.id.voice_btn);
        assertEquals(View.VISIBLE, voiceButton.getVisibility());

        // too short: nothing is uploaded or sent
        touch(voiceButton, MotionEvent.ACTION_DOWN);
        touch(voiceButton, MotionEvent.ACTION_UP);
        int files = server.files.size();

        touch(voiceButton, MotionEvent.ACTION_DOWN);
        // The button label switches while held and switches back after release, and the microphone
        // indicator shows meanwhile.
        assertEquals("松开 发送", voiceButton.getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.microphone_iv).getVisibility());
        hold(1200);
        touch(voiceButton, MotionEvent.ACTION_UP);
        assertEquals("按住 说话", voiceButton.getText().toString());
        waitFor(() -> sentBy(me, conversation(friend)).size() == 1);
        assertEquals(files + 1, server.files.size());

        JsonObject voice = sentBy(me, conversation(friend)).get(0);
        assertEquals(2, voice.get("messageType").getAsInt());
        assertEquals("1", voice.get("attr1").getAsString());
        String key = voice.get("messageContent").getAsString();
        // The voice message is type 2 with attr1 "1", and its upload carries x:imageType "4".
        assertEquals("4", server.uploadVars.get(key).get("x:imageType"));
        byte[] spx = server.files.get(key);
        // An Ogg page header takes 27 bytes plus one segment-table byte, so the Speex header's
        // 8-byte "Speex   " starts at byte 28.
        assertEquals("OggS", new String(spx, 0, 4, StandardCharsets.ISO_8859_1));
        assertEquals("Speex   ", new String(spx, 28, 8, StandardCharsets.ISO_8859_1));
        // about 1.2 s of 20 ms frames at 20 bytes each, not an empty file
        assertTrue(spx.length > 800);
        // The sent voice message appears as the newest row.
        assertEquals(2, rows(chat).get(rows(chat).size() - 1).messageType);
    }

    @Test
    public void playingAReceivedVoiceMessage() throws Exception {
        twoUsers();
        microphoneHearsATone();
        File clip = new File(ctx.getCacheDir(), "clip.spx");
        // Records a 2-second clip of the tone on a separate thread and puts it on the server as
        // "voice-1".
        SpeexRecorder recorder = new SpeexRecorder(clip.getPath());
        new Thread(recorder).start();
        recorder.setRecording(true);
        Thread.sleep(2000);
        recorder.setRecording(false);
        server.files.put("voice-1", java.nio.file.Files.readAllBytes(clip.toPath()));
        send(friend, me, 2, "voice-1", "1");

        long[] heard = new long[2];
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            synchronized (heard) {
                for (int i = 0; i + 1 < bytes.length; i += 2) {
                    // Output is 16-bit little-endian PCM. Each sample is rebuilt from two bytes,
                    // counted, and its square added to the sum.
                    long s = (short) ((bytes[i] & 0xff) | bytes[i + 1] << 8);
                    heard[0]++;
                    heard[1] += s * s;
                }
            }
        });
        StrangerChatActivity chat = openChat(friend);
        waitFor(() -> texts(chat, 2).size() == 1);
        ListView lv = (ListView) chat.findViewById(R.id.chat_lv);
        View row = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
        row.findViewById(R.id.voice_left_ll).performClick();
        // The left-side voice icon becomes an animation while the clip plays.
        assertTrue(((ImageView) row.findViewById(R.id.voice_left_iv)).getDrawable() instanceof AnimationDrawable);

        waitFor(() -> {
            synchronized (heard) {
                // 6000 samples are 0.75 s of output at 8000 samples per second.
                return heard[0] >= 6000;
            }
        });
        // the tone comes back out (8000 amplitude: mean square near 3.2e7)
        synchronized (heard) {
            // The mean square only has to pass 5e6, which leaves room for codec loss.
            assertTrue(heard[1] / heard[0] > 5_000_000L);
        }
        // The downloaded clip is kept in the voice cache under its key.
        assertTrue(new File(Util.getStorageDirectory(), "once_cache/voice/voice-1.spx").exists());
    }

    @Test
    public void sendingAGiftFromTheChat() {
        twoUsers();
        me.addProperty("coinTotal", 1000);
        // Signs in again with the updated user record that has 1000 coins.
        signIn(me);
        StrangerChatActivity chat = openChat(friend);
        chat.findViewById(R.id.gift_iv).performClick();
        IntentForResult gift = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(GiftSendActivity.class.getName(), gift.intent.getComponent().getClassName());
        // The gift screen opens for result with the friend's id.
        assertEquals(id(friend), gift.intent.getIntExtra("friendId", 0));

        GiftSendActivity send = Robolectric.buildActivity(GiftSendActivity.class, gift.intent).setup().get();
        // Waits until the gift screen shows a total price before sending.
        waitFor(() -> ((TextView) send.findViewById(R.id.gift_price_total_tv)).length() > 0);
        ((EditText) send.findViewById(R.id.discourse_et)).setText("送你一朵花");
        send.findViewById(R.id.send_tv).performClick();
        waitFor(send::isFinishing);
        // The gift screen's result code and intent go back to the chat.
        shadowOf(chat).receiveResult(gift.intent, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());

        // A gift is a type 3 message; coins are spent, and its text shows as the newest row on the
        // sender's side.
        assertEquals(3, sentBy(me, conversation(friend)).get(0).get("messageType").getAsInt());
        assertTrue(me.get("coinTotal").getAsInt() < 1000);
        assertEquals(List.of("送你一朵花"), texts(chat, 3));
        assertFalse(rows(chat).get(rows(chat).size() - 1).left);
    }

    @Test
    public void aMessagePushedWhileTheChatIsOpenAppears() {
        twoUsers();
        send(friend, me, 0, "第一条", "");
        StrangerChatActivity chat = openChat(friend);
        // Waits until the first message is shown and read.
        waitFor(() -> texts(chat, 0).size() == 1 && badge(me, conversation(friend)) == 0);

        send(friend, me, 0, "在吗", "");
        // the new-message push, as the push service delivers it
        ctx.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE)
                .putExtra(XGPushBaseReceiver.EXTRA_TITLE, "小红").putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "在吗"));
        // The push makes the chat load the new message, and the chat marks it read again.
        waitFor(() -> texts(chat, 0).size() == 2);
        assertEquals("在吗", texts(chat, 0).get(1));
        assertTrue(rows(chat).get(rows(chat).size() - 1).left);
        waitFor(() -> badge(me, conversation(friend)) == 0);
    }

    @Test
    public void aVipOnlyChatShowsItsDialogAndLeadsToCharge() {
        twoUsers();
        // The friend is hot, and a member has already written to the friend.
        friend.addProperty("hotStatus", true);
        JsonObject vip = newUser("会员甲", 1);
        vip.addProperty("isVip", true);
        send(vip, friend, 0, "你好", "");

        StrangerChatActivity chat = openChat(friend);
        // Opening a chat with a hot user, as a non-member, shows a dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        GridView grid = (GridView) dialog.findViewById(R.id.gridview);
        // The dialog's grid lists the member who wrote to the friend, once that member's nick name
        // has loaded.
        waitFor(() -> grid.getAdapter().getCount() == 1 && ((UserInfo) grid.getAdapter().getItem(0)).getNickName() != null);
        assertEquals("会员甲", ((UserInfo) grid.getAdapter().getItem(0)).getNickName());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_with_vip_tv).getVisibility());

        // the server refuses a non-member's message in a hot chat
        ((EditText) chat.findViewById(R.id.message_et)).setText("你好");
        chat.findViewById(R.id.message_send_iv).performClick();
        waitFor(() -> "消息发送失败".equals(ShadowToast.getTextOfLatestToast()));
        // The server refuses the message and nothing is stored.
        assertTrue(sentBy(me, conversation(friend)).isEmpty());

        // The charge button opens ChargeActivity for this friend and closes the chat.
        dialog.findViewById(R.id.charge_vip_tv).performClick();
        Intent charge = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChargeActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals(id(friend), charge.getIntExtra("friendId", 0));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void aMemberChatsWithAHotUserWithoutTheDialog() {
        twoUsers();
        friend.addProperty("hotStatus", true);
        me.addProperty("isVip", true);
        StrangerChatActivity chat = openChat(friend);
        // For a member, the VIP notice stays hidden and the message is sent.
        assertEquals(View.GONE, chat.findViewById(R.id.chat_with_vip_tv).getVisibility());
        ((EditText) chat.findViewById(R.id.message_et)).setText("你好");
        chat.findViewById(R.id.message_send_iv).performClick();
        waitFor(() -> sentBy(me, conversation(friend)).size() == 1);
    }

    @Test
    public void aMessageMoreThanTenMinutesAfterTheLastOneAppearsUnderItsTime() {
        twoUsers();
        JsonObject first = send(friend, me, 0, "第一条", "");
        // Moves the first message's timestamp back by 700 seconds, more than ten minutes.
        first.addProperty("createTimeStamp", String.valueOf(first.get("createTimeStamp").getAsDouble() - 700));
        StrangerChatActivity chat = openChat(friend);
        waitFor(() -> texts(chat, 0).size() == 1 && badge(me, conversation(friend)) == 0);

        send(friend, me, 0, "在吗", "");
        ctx.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE)
                .putExtra(XGPushBaseReceiver.EXTRA_TITLE, "小红").putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "在吗"));
        // Each message then has its own type 8 row, while the text rows stay in order.
        waitFor(() -> texts(chat, 8).size() == 2);
        assertEquals(List.of("第一条", "在吗"), texts(chat, 0));
    }

    @Test
    public void aPhotoInAVipOnlyChatIsUploadedAndItsRefusalShown() throws Exception {
        twoUsers();
        friend.addProperty("hotStatus", true);
        StrangerChatActivity chat = openChat(friend);
        // Waits for the send area to show before picking a photo.
        waitFor(() -> chat.findViewById(R.id.message_send_ll).getVisibility() == View.VISIBLE);
        int files = server.files.size();
        chat.findViewById(R.id.photo_iv).performClick();
        IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/9");
        byte[] galleryJpeg = jpeg(300, 500);
        AtomicInteger open = new AtomicInteger();
        // Counts open streams: one more for each supplied stream, one fewer for each close.
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            open.incrementAndGet();
            return new ByteArrayInputStream(galleryJpeg) {
                @Override
                public void close() {
                    open.decrementAndGet();
                }
            };
        });
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        confirmPreview(chat);
        waitFor(() -> "消息发送失败".equals(ShadowToast.getTextOfLatestToast()));
        // The photo is uploaded even though its message is refused.
        assertEquals(files + 1, server.files.size());
        // the picked image is read twice, for the preview and for the upload, and closed each time
        assertEquals(0, open.get());
    }

    @Test
    public void aChatOpenedWithoutItsExtrasShowsTheServerError() {
        twoUsers();
        // An intent without conversation id or friend extras.
        StrangerChatActivity chat = Robolectric.buildActivity(StrangerChatActivity.class,
                new Intent(ctx, StrangerChatActivity.class)).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server error shows as a toast and no nick name is filled in.
        assertEquals("", text(chat, R.id.nick_name_tv));
    }

    @Test
    public void backingOutOfACameraPreviewWithoutItsFile() {
        // imageType 444 with no file to show.
        Intent intent = new Intent(ctx, MessagePhotoCheckActivity.class).putExtra("imageType", 444);
        MessagePhotoCheckActivity check = Robolectric.buildActivity(MessagePhotoCheckActivity.class, intent).setup().get();
        // The preview reports the failure right away, and both its back button and the back key
        // still work.
        assertEquals("消息发送失败", ShadowToast.getTextOfLatestToast());
        check.findViewById(R.id.back_issue_ll).performClick();
        assertTrue(check.isFinishing());
        check = Robolectric.buildActivity(MessagePhotoCheckActivity.class, intent).setup().get();
        // onKeyDown must report the back key as handled.
        assertTrue(check.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void aVoiceClipCutOffWhileDownloadingIsNotKept() throws Exception {
        twoUsers();
        // The voice message points at "voice-2", which the stub server does not hold.
        send(friend, me, 2, "voice-2", "1");
        StrangerChatActivity chat = openChat(friend);
        waitFor(() -> texts(chat, 2).size() == 1);
        ListView lv = (ListView) chat.findViewById(R.id.chat_lv);
        File clip = new File(Util.getStorageDirectory(), "once_cache/voice/voice-2.spx");
        CountDownLatch seen = new CountDownLatch(1);
        // the CDN sends the start of the clip, then the connection breaks; the avatars' requests get nothing
        try (ServerSocket cdn = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        try (Socket s = cdn.accept()) {
                            // Requests for anything else are closed unanswered. For the clip, the
                            // reply declares a 0x400 (1024) byte chunk but sends only 4 bytes and
                            // then holds the connection open.
                            if (new Scanner(s.getInputStream()).nextLine().contains("voice-2")) {
                                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nOggS"
                                        .getBytes(StandardCharsets.ISO_8859_1));
                                // Returning after the latch closes the socket through
                                // try-with-resources, which cuts the download short.
                                seen.await();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            // Sends the app's HTTP requests through the local socket instead of the stub server.
            System.setProperty("http.proxyPort", String.valueOf(cdn.getLocalPort()));
            lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.voice_left_ll).performClick();
            // The partial clip appears on disk, then the connection is cut, and the clip must be
            // deleted.
            waitFor(clip::exists);
            seen.countDown();
            waitFor(() -> !clip.exists());
        } finally {
            // Points the proxy back at the stub server so later tests reach it.
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
    }
}
