/*
 * Checks MainActivity's screen flow. At start, settings is pushed over login until a server is
 * saved; three quick taps on the toolbar's settings item open settings; and back or up pops one
 * screen at a time. It also checks that the camera permission is requested only after a short
 * delay. The up arrow is read from the action bar's display options, and time is moved only
 * through Screens.idle on Robolectric's main looper.
 */
package net.garvoto.aiisreturdelete.activity;

import static net.garvoto.aiisreturdelete.Screens.idle;
import static net.garvoto.aiisreturdelete.Screens.shown;
import static net.garvoto.aiisreturdelete.Screens.startWithServer;
import static net.garvoto.aiisreturdelete.Screens.tapSettings;
import static net.garvoto.aiisreturdelete.Screens.upShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import net.garvoto.aiisreturdelete.fragment.LoginFragment;
import net.garvoto.aiisreturdelete.fragment.SettingFragment;
import net.garvoto.android.aiisreturdelete.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that MainActivity's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = "net.garvoto.aiisreturdelete.activity")
public class MainActivityTest {

    @Test
    public void startShowsLoginWithSettingsOnTopUntilServerSavedThenAsksForCamera() {
        // Robolectric gives each test fresh preferences, so no server is saved here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof SettingFragment);
        assertTrue(upShown(activity));
        // Settings sits on the back stack as one entry above login, which is why a single back
        // returns to login.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        ShadowActivity shadow = shadowOf(activity);
        // No permission has been requested straight after setup; the request only comes later.
        assertNull(shadow.getLastRequestedPermission());
        idle(1000);
        // Within 1000 ms of looper time, a permission request with request code 2 has been made.
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void startWithSavedServerKeepsLogin() {
        // With a server saved, login is the only screen and shows no up arrow.
        MainActivity activity = startWithServer("http://127.0.0.1/");
        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(upShown(activity));
    }

    @Test
    public void threeQuickTapsOnSettingsOpenSettingsOnce() {
        MainActivity activity = startWithServer("http://127.0.0.1/");
        // The first pause of 1000 ms separates the gesture from start-up. The next two taps, 300
        // ms apart, count as quick, so three taps open settings.
        tapSettings(activity, 1000, 300, 300);
        assertTrue(shown(activity) instanceof SettingFragment);
        assertTrue(upShown(activity));

        // Repeating the gesture while settings is already shown must not push a second copy, so
        // the back stack stays at one entry.
        tapSettings(activity, 1000, 300, 300);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void twoQuickTapsOrSlowTapsDoNotOpenSettings() {
        MainActivity activity = startWithServer("http://127.0.0.1/");
        // Two quick taps are one short of the gesture.
        tapSettings(activity, 1000, 300);
        assertTrue(shown(activity) instanceof LoginFragment);
        // Taps 600 ms apart are too slow to count, even four of them. The quick window therefore
        // lies between 300 and 600 ms.
        tapSettings(activity, 1000, 600, 600, 600);
        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(upShown(activity));
    }

    @Test
    public void backPopsOneScreenThenLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back from settings pops it, and idle(0) runs anything the pop posts before the screen is
        // checked.
        activity.onBackPressed();
        idle(0);
        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(upShown(activity));
        assertFalse(activity.isFinishing());

        // With the back stack empty, back no longer pops a screen but finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upPopsOneScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // android.R.id.home is the item the up arrow sends, and it must pop settings just as back
        // does.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle(0);
        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(upShown(activity));
    }
}
