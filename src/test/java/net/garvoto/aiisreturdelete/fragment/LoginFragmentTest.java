/*
 * Checks the login screen. Empty fields are refused locally, and the credentials are posted
 * form-encoded to loginRetur.php. On success the username, idx and linxcol are saved and
 * HomeFragment is shown with the reply's bukti. A refusal or a connection failure shows an alert
 * and keeps login on screen. The local loginAs points Screens.loginAs at the mock server's /aiis/
 * base path.
 */
package net.garvoto.aiisreturdelete.fragment;

import static net.garvoto.aiisreturdelete.Screens.alert;
import static net.garvoto.aiisreturdelete.Screens.await;
import static net.garvoto.aiisreturdelete.Screens.preferences;
import static net.garvoto.aiisreturdelete.Screens.shown;
import static net.garvoto.aiisreturdelete.Screens.text;
import static net.garvoto.aiisreturdelete.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import net.garvoto.aiisreturdelete.Screens;
import net.garvoto.aiisreturdelete.activity.MainActivity;
import net.garvoto.aiisreturdelete.model.Bukti;
import net.garvoto.android.aiisreturdelete.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    private MainActivity loginAs(String username, String password) {
        // The base ends in a slash, and script names are appended to it, giving paths such as
        // /aiis/loginRetur.php.
        return Screens.loginAs(server.url("/aiis/").toString(), username, password);
    }

    @Test
    public void loginSavesUserAndOpensHomeWithBukti() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"idx\":7,\"linxcol\":\"http://web/\",\"bukti\":"
                + "[{\"idx\":\"1\",\"bukti\":\"RT-1\"},{\"idx\":\"2\",\"bukti\":\"RT-2\"}]}"));
        // The home screen asks for barang as soon as it is shown, so this reply answers that
        // request.
        server.enqueue(new MockResponse().setBody("{\"brg\":[]}"));
        MainActivity activity = loginAs("gudang", "rahasia");
        await(() -> shown(activity) instanceof HomeFragment);

        // The login is the first request the server recorded.
        RecordedRequest request = server.takeRequest();
        assertEquals("/aiis/loginRetur.php", request.getPath());
        assertEquals("username=gudang&password=rahasia", request.getBody().readUtf8());
        SharedPreferences preferences = preferences();
        assertEquals("gudang", preferences.getString("username", null));
        // Only the username is kept; the password is never saved.
        assertFalse(preferences.contains("password"));
        // idx is stored as an int taken from the reply's number.
        assertEquals(7, preferences.getInt("idx", 0));
        assertEquals("http://web/", preferences.getString("linxcol", null));
        Spinner bukti = activity.findViewById(R.id.spBukti);
        assertEquals(2, bukti.getCount());
        // The bukti spinner keeps the reply's order, with RT-2 second.
        assertEquals("RT-2", ((Bukti) bukti.getItemAtPosition(1)).mBukti);

        // A new activity in the same test shares the saved preferences, so the username is filled
        // in again while the password field starts empty.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("gudang", text(next, R.id.txtUsername));
        assertEquals("", text(next, R.id.txtPassword));
    }

    @Test
    public void emptyFieldsAreRefusedWithoutRequest() {
        // An empty username is caught before the password is even checked, with the error set on
        // the username field.
        MainActivity activity = loginAs("", "rahasia");
        assertEquals(activity.getString(R.string.please_enter_username),
                ((EditText) activity.findViewById(R.id.txtUsername)).getError().toString());

        type(activity, R.id.txtUsername, "gudang");
        type(activity, R.id.txtPassword, "");
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals(activity.getString(R.string.please_enter_password),
                ((EditText) activity.findViewById(R.id.txtPassword)).getError().toString());
        // Neither refusal sent a request.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void refusedOrFailedLoginShowsReasonAndStays() throws Exception {
        // A 401 reply's plain body is shown as the alert's message.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("Wrong username or password"));
        MainActivity activity = loginAs("gudang", "salah");
        await(() -> alert() != null);
        assertEquals("Wrong username or password", alert());
        assertTrue(shown(activity) instanceof LoginFragment);

        // Shutting the server down makes the next attempt fail to connect instead of getting a
        // reply.
        server.shutdown();
        activity.findViewById(R.id.btnLogin).performClick();
        // The earlier alert can still be showing, so the wait is for one whose text contains the
        // connection failure.
        await(() -> alert() != null && alert().contains("Failed to connect"));
        assertTrue(shown(activity) instanceof LoginFragment);
    }
}
