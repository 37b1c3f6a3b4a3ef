/*
 * Shared setup for the app's Robolectric tests. Before each test it starts one StubServer if none
 * exists yet, points the JVM's HTTP proxy properties and BaseHttpClient.serverUrl at it, mounts
 * emulated external storage and keeps the application context in ctx. The helpers then build users
 * on the server and write a signed-in session into the device's preferences and database. Other
 * helpers read views and private fields, make image bytes, lay out the personal status list and
 * fake a GPS fix. waitFor pumps the main looper until results posted from background threads have
 * arrived.
 */
package com.prilabex.once;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prilabex.once.activity.PersonalDynamicActivity;
import com.prilabex.once.common.BaseHttpClient;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * Base of the app's tests: one stub server per test JVM on a free loopback port, the server setting
 * and the JVM's http proxy pointed at it, external storage mounted, and helpers to sign a user in and wait for the app.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class OnceTestBase {

    protected static StubServer server;

    protected Context ctx;

    /**
     * Runs before every test. The proxy properties and serverUrl are reset each time because a
     * test can point serverUrl elsewhere, as the offline helper does, and the next test must reach
     * the live server again.
     */
    @Before
    public void pointAtStubServer() throws Exception {
        // Locking on the class stops two threads that both see null from starting two servers.
        synchronized (OnceTestBase.class) {
            if (server == null) {
                server = new StubServer();
                // The port is chosen inside start, so the code below reads it back through port()
                // and url() instead of assuming a number.
                server.start(0);
            }
        }
        // Clients that honour the standard JVM proxy properties then send their requests to the
        // stub server, whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        BaseHttpClient.serverUrl = server.url();
        // files the app keeps go to Robolectric's temporary external storage, not the host's /data
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every helper below writes through this same application context, so the app under test
        // sees what they store.
        ctx = RuntimeEnvironment.getApplication();
    }

    /** a new user on the server with a complete profile */
    protected JsonObject newUser(String nickName, int sex) {
        // The server's object is changed in place and returned. headImgKey follows the assigned
        // id, so user 7 gets head-7.
        JsonObject u = server.newUser();
        u.addProperty("nickName", nickName);
        u.addProperty("sex", sex);
        u.addProperty("headImgKey", "head-" + u.get("userId").getAsInt());
        u.addProperty("signature", "签名" + nickName);
        u.addProperty("birthday", "1995-5-20");
        u.addProperty("age", 31);
        u.addProperty("addressCode", "110000-110100-110101");
        u.addProperty("addressString", "北京 北京市 东城区");
        return u;
    }

    /** signs the user in on this device as a finished sign-in and registration would */
    protected JsonObject signIn(JsonObject user) {
        // The token comes from the server first and is then stored on the device along with the
        // user id and a LoginInfo built from the same JSON. The two flags are stored as the string
        // "true", not as a boolean.
        String token = server.signIn(user);
        LoginInfo info = new LoginInfo();
        info.setAccessToken(token);
        // Gson copies only the JSON properties whose names match fields of UserInfo.
        info.setUserInfo(new Gson().fromJson(user, UserInfo.class));
        Util.saveAccessToken(ctx, token);
        Util.saveUserId(ctx, user.get("userId").getAsInt());
        DatabaseUtil.saveUser(ctx, info);
        Util.registed(ctx, "true");
        Util.chatedWithQ(ctx, "true");
        return user;
    }

    protected static int id(JsonObject user) {
        // Throws if the object has no userId, because get returns null before getAsInt is called.
        return user.get("userId").getAsInt();
    }

    protected static String text(Activity a, int id) {
        // The cast is unchecked, so the view with that id must be a TextView or a subclass such as
        // EditText.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static Object field(Object o, String name) throws Exception {
        // getDeclaredField only finds fields declared on the object's own runtime class, not on
        // its superclasses. The tests use it to reach private popup windows.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    protected static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage starts zero-filled, so this is an all-black w by h picture encoded
        // as JPEG.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** the list of a user's statuses, laid out */
    protected static ListView personalList(PersonalDynamicActivity pd) {
        ListView lv = (ListView) pd.findViewById(R.id.personal_dynamic_lv);
        // Measuring and laying out at a fixed 480 by 4000 makes the ListView build child rows for
        // the items that fit. The tall height keeps every row of a short test list on screen, so
        // getChildAt finds it.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 4000);
        return lv;
    }

    /** the view of that id in the list's row at the position */
    protected static View row(PersonalDynamicActivity pd, int position, int id) {
        ListView lv = personalList(pd);
        // Children are indexed from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition. With every row on screen that shift is 0.
        return lv.getChildAt(position - lv.getFirstVisiblePosition()).findViewById(id);
    }

    /** the device's location fix (what the Baidu stand-in hands on), with the location permissions granted */
    protected void locateAt(double lon, double lat) {
        // Both location permissions are granted before the fix is installed, so code that checks
        // them before reading a location can go on.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setTime(System.currentTimeMillis());
        // Only the GPS provider gets this fix.
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** runs the main looper until the condition holds (background calls post their results there) */
    protected void waitFor(BooleanSupplier condition) {
        // The deadline is fifteen seconds of real time, not looper time, because background
        // threads doing real HTTP need real time to finish.
        long end = System.currentTimeMillis() + 15000;
        // The condition is tested before each idle, so a condition that already holds skips the
        // loop and costs only the final idle.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs whatever background threads have posted to the paused main looper; their
            // callbacks run only here.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short real sleep gives background threads time to make progress between
                // idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception, so the test fails instead of going
                // on polling.
                throw new RuntimeException(e);
            }
        }
        // One last idle after the condition holds flushes work queued together with it, such as
        // view updates posted right after the watched state changed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** a device provider that holds nothing: tests stand in for one by overriding what the app calls */
    public abstract static class EmptyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports a successful start.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A null cursor stands for no rows; code that queries a subclass that does not
            // override this must cope with null.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            // Zero rows deleted or updated, so a subclass that keeps these methods makes no
            // changes.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }
}
