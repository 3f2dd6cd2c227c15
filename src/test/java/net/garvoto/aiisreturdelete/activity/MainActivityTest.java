package net.garvoto.aiisreturdelete.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import java.time.Duration;

import net.garvoto.aiisreturdelete.fragment.LoginFragment;
import net.garvoto.aiisreturdelete.fragment.SettingFragment;
import net.garvoto.android.aiisreturdelete.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static boolean upShown(MainActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void startShowsLoginWithSettingsOnTopUntilServerSavedThenAsksForCamera() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SettingFragment);
        assertTrue(upShown(activity));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        ShadowActivity shadow = shadowOf(activity);
        assertNull(shadow.getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void startWithSavedServerKeepsLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences("aiis", Context.MODE_PRIVATE)
                .edit().putString("server", "http://127.0.0.1/").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof LoginFragment);
        assertFalse(upShown(activity));
    }
}
