/*
 * Helpers shared by the Nearby tests. They seed the stub server over plain HTTP as a separate
 * client would, find the Nearby fragment, its grid and its adapter list through MainActivity's
 * fragment manager, and pump the main looper until a condition holds. A @Before step empties
 * statuses and notices, so every test starts from a server with none.
 */
package com.prilabex.once;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilabex.once.activity.MainActivity;
import com.prilabex.once.common.ImageAdapter;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.fragment.NearbyFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Helpers of the Nearby area's tests: statuses posted on the server, the device's place, the feed. */
public abstract class NearbyTestBase extends OnceTestBase {

    /**
     * One fixed point used both for posts and for the device's location.
     */
    protected static final double LON = 116.40, LAT = 39.90;

    /** each test starts with no statuses and no notices on the server */
    @org.junit.Before
    public void noStatuses() {
        server.statuses.clear();
        server.status.notices.clear();
    }

    /** a call to the stub server as the user, as another device of theirs would make it */
    protected static JsonObject api(JsonObject user, String path, Object... kv) throws Exception {
        // Calls /v12/<path>, adding the access token from server.signIn(user). Proxy.NO_PROXY
        // keeps these calls apart from the http.proxyPort property a test sets.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/v12/" + path + "?access-token="
                + server.signIn(user)).openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        StringBuilder body = new StringBuilder();
        // kv alternates keys and values, and an odd count throws. Keys go in as they are; values
        // are URL-encoded as UTF-8, so ("lon", 116.4, "lat", 39.9) gives "lon=116.4&lat=39.9".
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Parses the body as a JSON object; an error status throws from getInputStream.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), "UTF-8")).getAsJsonObject();
    }

    /** the user posts a status (an uploaded image and a text) from (lon, lat); its id */
    protected static int post(JsonObject user, String text, double lon, double lat) throws Exception {
        // A random key per post; the image is stored on the server before the status that refers
        // to it is created.
        String key = "img-" + UUID.randomUUID();
        server.files.put(key, jpeg(300, 200));
        JsonObject r = api(user, "statuses/create", "imgKey", key, "content", text, "lon", lon, "lat", lat);
        assertEquals(0, r.get("errCode").getAsInt());
        // The id sits under "statusedInfo", spelled as the server spells it.
        return r.getAsJsonObject("statusedInfo").get("statusesId").getAsInt();
    }

    protected static JsonObject status(int id) {
        return server.statuses.get(id);
    }

    /** runs the main looper, its clock going forward, until the condition holds */
    protected void waitUntil(BooleanSupplier condition) {
        // A 15-second wall-clock limit. Each round moves the looper clock 50 ms on and sleeps 10
        // ms of real time, so HTTP work on background threads can finish.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected ActivityController<MainActivity> startMain() {
        // The activity is created, started, resumed and made visible.
        return Robolectric.buildActivity(MainActivity.class).setup().visible();
    }

    protected static NearbyFragment nearbyPage(Activity main) {
        // Returns the first NearbyFragment attached to MainActivity, and fails if there is none.
        for (Fragment f : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof NearbyFragment) {
                return (NearbyFragment) f;
            }
        }
        throw new AssertionError("no nearby page");
    }

    protected static RecyclerView grid(Activity main) {
        return (RecyclerView) nearbyPage(main).getView().findViewById(R.id.recyclerview);
    }

    protected static List<NearbyItemInfo> feed(Activity main) {
        // The feed is read from the grid's adapter, so it reflects what the page currently holds.
        return ((ImageAdapter) grid(main).getAdapter()).getInfos();
    }

    /** taps the item at the adapter position once it is laid out */
    protected void tapItem(RecyclerView list, int position) {
        // A view holder is null until its item is laid out, so the list scrolls there first.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** whether the activity the app started last is of that class */
    protected boolean startedLast(Class<?> c) {
        // peek does not consume the intent, so a later getNextStartedActivity still returns it.
        Intent i = shadowOf((android.app.Application) ctx).peekNextStartedActivity();
        return i != null && i.getComponent() != null && c.getName().equals(i.getComponent().getClassName());
    }

    /** builds the activity an intent the app started asks for */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
        // The class comes from the intent's component name; an intent without a component throws.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().visible();
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
    }
}
