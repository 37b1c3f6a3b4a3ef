/*
 * Launches the launcher activity under Robolectric with native graphics and, if it finishes at
 * once, builds the activity it started instead. It then draws that screen's decor view into an
 * ARGB bitmap and writes it as a full-quality PNG to the path in the once.png system property. The
 * only check is that the file is not empty, so the test captures the screen rather than judging
 * it.
 */
package com.prilabex.once;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.prilabex.once.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: launches the launcher activity as the app is installed (the stub server
 * running) and saves a PNG of the screen it shows to -Donce.png (default target/first-screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScreenTest extends OnceTestBase {

    @Test
    public void launcherScreenIsSaved() throws Exception {
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (shown.isFinishing()) {
            // A launcher that finishes during setup has already asked for another activity, so its
            // class name comes from the started intent, and the same intent is reused so its
            // extras reach that screen.
            Intent next = shadowOf(shown).getNextStartedActivity();
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        waitFor(() -> true);
        View root = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup; createBitmap throws if either size
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("once.png", "target/first-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }
}
