/*
 * Checks the settings screen. On a first start, the server field and the saved "server" preference
 * both hold the built-in default address. Once a server is saved, opening settings with the
 * three-tap gesture shows that address and keeps it. An empty server is refused with an error on
 * the field, and saving stores the server and returns to login. Like MainActivityTest, it
 * instruments the activity package so the tap timing follows Robolectric's clock.
 */
package net.garvoto.aiisreturdelete.fragment;

import static net.garvoto.aiisreturdelete.Screens.idle;
import static net.garvoto.aiisreturdelete.Screens.preferences;
import static net.garvoto.aiisreturdelete.Screens.shown;
import static net.garvoto.aiisreturdelete.Screens.startWithServer;
import static net.garvoto.aiisreturdelete.Screens.tapSettings;
import static net.garvoto.aiisreturdelete.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import net.garvoto.aiisreturdelete.activity.MainActivity;
import net.garvoto.android.aiisreturdelete.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.garvoto.aiisreturdelete.activity")
public class SettingFragmentTest {

    @Test
    public void serverFieldOpensWithDefaultOnceAndNeverOverwritesSavedOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String fallback = "https://server.example/aiis_retur_delete_android/";
        assertEquals(fallback, text(activity, R.id.txtServer));
        // The default is written to the preferences at start, not only shown in the field.
        assertEquals(fallback, preferences().getString("server", null));

        activity = startWithServer("http://127.0.0.1:8080/retur/");
        // Taps after pauses of 1000, 100 and 100 ms open settings through the quick-tap gesture.
        tapSettings(activity, 1000, 100, 100);
        assertEquals("http://127.0.0.1:8080/retur/", text(activity, R.id.txtServer));
        // Opening settings leaves an already saved server as it was, both in the field and in the
        // preferences.
        assertEquals("http://127.0.0.1:8080/retur/", preferences().getString("server", null));
    }

    @Test
    public void saveRefusesEmptyServerAndStays() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText server = activity.findViewById(R.id.txtServer);
        // Clearing the field removes the default that start-up put there.
        server.setText("");
        activity.findViewById(R.id.btnSave).performClick();
        idle(0);
        // The error is set on the field, and settings stays on screen.
        assertEquals(activity.getString(R.string.please_enter_server), server.getError().toString());
        assertTrue(shown(activity) instanceof SettingFragment);
    }

    @Test
    public void saveStoresServerAndGoesBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtServer)).setText("http://127.0.0.1:9000/x/");
        activity.findViewById(R.id.btnSave).performClick();
        // idle(0) runs the pop that saving triggers before the screen is checked.
        idle(0);
        assertEquals("http://127.0.0.1:9000/x/", preferences().getString("server", null));
        // Settings was pushed over login, so going back after a save shows login again.
        assertTrue(shown(activity) instanceof LoginFragment);
    }
}
