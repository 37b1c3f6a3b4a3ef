/*
 * Drives app start-up through Robolectric to check where the main activity sends a user. Without
 * signing in, it finishes itself and launches the entrance activity, which shows the login
 * fragment. After signIn it stays open and builds a five-page pager with the nearby and hot
 * fragments first. Each test builds a fresh activity with setup(), so create, start and resume
 * have all run before the assertions.
 */
package com.prilabex.once;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prilabex.once.activity.MainActivity;
import com.prilabex.once.activity.entrance.EntranceActivity;
import com.prilabex.once.activity.entrance.LoginFragment;
import com.prilabex.once.fragment.HotFragment2;
import com.prilabex.once.fragment.NearbyFragment;
import com.prilabex.once.view.OnceViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends OnceTestBase {

    @Test
    public void newUserIsSentToSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        // The intent the finishing activity fired is taken here and passed on when the entrance
        // screen is built, so that screen gets the same extras MainActivity sent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EntranceActivity.class.getName(), next.getComponent().getClassName());

        EntranceActivity entrance = Robolectric.buildActivity(EntranceActivity.class, next).setup().get();
        assertTrue(entrance.getFragmentManager().findFragmentById(R.id.content_rl) instanceof LoginFragment);
    }

    @Test
    public void registeredUserSeesTheMainPager() {
        // Sign-in has to come before the activity is built, because the first test shows that
        // setup() alone already routes a signed-out user away.
        signIn(newUser("小明", 1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        OnceViewPager pager = (OnceViewPager) main.findViewById(R.id.main_vp);
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof NearbyFragment);
        assertTrue(main.getSupportFragmentManager().getFragments().get(1) instanceof HotFragment2);
    }
}
