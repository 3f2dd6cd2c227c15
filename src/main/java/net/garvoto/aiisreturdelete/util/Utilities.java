/*
 * Static UI helpers shared by the fragments: fragment swapping that also sets MainActivity's back
 * arrow, alerts, keyboard hiding, date and time formatting, and a single progress dialog. The
 * dialog lives in a static field, so show and hide pair up across calls. Showing closes any
 * earlier dialog first, and hiding with none open only clears the field.
 */
package net.garvoto.aiisreturdelete.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.garvoto.aiisreturdelete.activity.MainActivity;
import net.garvoto.android.aiisreturdelete.R;

public class Utilities {

    /**
     * The one dialog on screen, or null; it keeps the Context given to showProgressDialog until
     * hideProgressDialog clears it.
     */
    private static ProgressDialog mProgressDialog = null;

    /**
     * Pops one entry per loop, at once, until the count reads zero.
     */
    public static void clearBackStack(FragmentActivity activity) {
        while (activity.getSupportFragmentManager().getBackStackEntryCount() > 0)
            activity.getSupportFragmentManager().popBackStackImmediate();
    }

    public static void showFragment(MainActivity activity, Fragment fragment, String backTag) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // A non-null tag records the replace on the back stack and shows the back arrow; null
        // replaces without history and hides the arrow.
        if (backTag != null) {
            ft.addToBackStack(backTag);
        }
        ft.replace(R.id.content, fragment);
        // commit only schedules the transaction, so the new fragment appears after the current UI
        // work finishes, while the arrow below changes at once.
        ft.commit();
        if (backTag != null) {
            activity.showBack(true);
        } else {
            activity.showBack(false);
        }
    }

    public static void showAlert(Context context, String message) {
        // The single button has no listener, so pressing it just closes the alert.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton("OK", null)
                .show();
    }

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String formatDate(Date date) {
        // A new formatter is made on each call, using the default locale and time zone, with
        // zero-padded day and month and a four-digit year.
        return new SimpleDateFormat("dd/MM/yyyy").format(date);
    }

    public static String formatTime(Date date) {
        // Uses the 24-hour clock, so 2:05 pm gives "14:05".
        return new SimpleDateFormat("HH:mm").format(date);
    }

    public static void showProgressDialog(Context context, String message) {
        // Closing any earlier dialog first leaves at most one on screen and keeps the field
        // pointing at the visible one.
        hideProgressDialog();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(message);
        // Back does not dismiss it, so only hideProgressDialog closes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public static void hideProgressDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        mProgressDialog = null;
    }
}
