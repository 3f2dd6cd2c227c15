package net.garvoto.aiisreturdelete;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.garvoto.aiisreturdelete.activity.MainActivity;
import net.garvoto.android.aiisreturdelete.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app's screens in tests, as a user would through MainActivity. */
public class Screens {

    /** The "aiis" preferences that the app keeps its settings and login in. */
    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("aiis", Context.MODE_PRIVATE);
    }

    public static MainActivity startWithServer(String server) {
        preferences().edit().putString("server", server).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app with that server and logs in from the login screen. */
    public static MainActivity loginAs(String server, String username, String password) {
        MainActivity activity = startWithServer(server);
        type(activity, R.id.txtUsername, username);
        type(activity, R.id.txtPassword, password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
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

    /** Runs the main looper, 10 ms at a time, until done holds, as background threads post to it. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** The message of the alert shown last, or null while none is showing. */
    public static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing())
            return null;
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static String text(MainActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    public static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
