package net.garvoto.aiisreturdelete.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import java.time.Duration;

import net.garvoto.aiisreturdelete.fragment.LoginFragment;
import net.garvoto.aiisreturdelete.fragment.SettingFragment;
import net.garvoto.android.aiisreturdelete.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that MainActivity's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = "net.garvoto.aiisreturdelete.activity")
public class MainActivityTest {

    public static MainActivity startWithServer(String server) {
        RuntimeEnvironment.getApplication().getSharedPreferences("aiis", Context.MODE_PRIVATE)
                .edit().putString("server", server).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    public static boolean upShown(MainActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the toolbar's settings item after each pause, in milliseconds. */
    public static void tapSettings(MainActivity activity, long... pauses) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (long pause : pauses) {
            idle(pause);
            toolbar.getMenu().performIdentifierAction(R.id.settings, 0);
        }
        idle(0);
    }

    @Test
    public void startShowsLoginWithSettingsOnTopUntilServerSavedThenAsksForCamera() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof SettingFragment);
        assertTrue(upShown(activity));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        ShadowActivity shadow = shadowOf(activity);
        assertNull(shadow.getLastRequestedPermission());
        idle(1000);
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void startWithSavedServerKeepsLogin() {
        MainActivity activity = startWithServer("http://127.0.0.1/");
        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(upShown(activity));
    }

    @Test
    public void threeQuickTapsOnSettingsOpenSettingsOnce() {
        MainActivity activity = startWithServer("http://127.0.0.1/");
        tapSettings(activity, 1000, 300, 300);
        assertTrue(shown(activity) instanceof SettingFragment);
        assertTrue(upShown(activity));

        tapSettings(activity, 1000, 300, 300);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void twoQuickTapsOrSlowTapsDoNotOpenSettings() {
        MainActivity activity = startWithServer("http://127.0.0.1/");
        tapSettings(activity, 1000, 300);
        assertTrue(shown(activity) instanceof LoginFragment);
        tapSettings(activity, 1000, 600, 600, 600);
        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(upShown(activity));
    }

    @Test
    public void backPopsOneScreenThenLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        idle(0);
        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(upShown(activity));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upPopsOneScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle(0);
        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(upShown(activity));
    }
}
