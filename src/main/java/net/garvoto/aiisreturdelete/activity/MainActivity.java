/*
 * Hosts the app's fragments under a toolbar, showing the login fragment first and stacking the
 * settings fragment on top when no "server" preference is saved yet. One second after creation a
 * handler message asks for camera permission if it is not granted. Back and up both pop the
 * fragment back stack and hide the up arrow when it empties. Tapping the settings menu item three
 * times in quick succession also opens the settings fragment.
 */
package net.garvoto.aiisreturdelete.activity;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import net.garvoto.aiisreturdelete.fragment.LoginFragment;
import net.garvoto.aiisreturdelete.fragment.SettingFragment;
import net.garvoto.aiisreturdelete.util.Utilities;
import net.garvoto.android.aiisreturdelete.R;

public class MainActivity extends AppCompatActivity implements Handler.Callback {
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);

        Utilities.showFragment(this, new LoginFragment(), null);

        SharedPreferences preference = getSharedPreferences("aiis", MODE_PRIVATE);
        if (!preference.contains("server")) {
            Utilities.showFragment(this, new SettingFragment(), "home");
        }

        // Check if has access to camera
        mHandler = new Handler(this);
        // Delayed message; handleMessage ignores its what value and only checks the camera
        // permission.
        mHandler.sendEmptyMessageDelayed(0, 1000);

        mSettingCount = 0;
        // Start time for the tap counter, so the first tap soon after launch already counts as
        // fast.
        mLastClick = System.currentTimeMillis();
    }

    private Handler mHandler;

    public void showBack(boolean visible) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
    }

    @Override
    public void onBackPressed() {
        try {
            // popBackStack is asynchronous, so the count read right after still includes the entry
            // being popped; a count of 1 means the stack becomes empty and the up arrow is hidden.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();

                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    showBack(false);
                }
            } else {
                super.onBackPressed();
            }
        } catch (Exception ex) {
            // Any failure falls back to the default back behaviour.
            super.onBackPressed();
        }
    }

    private long mLastClick;
    private int mSettingCount;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getSupportFragmentManager().popBackStack();

            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                showBack(false);
            }
       } else if (item.getItemId() == R.id.settings) {
            long clickTime = System.currentTimeMillis();
            // Taps under 600 ms apart raise the counter; a slower tap resets it. Example: taps at
            // 0, 400 and 900 ms (after a long pause) give 0, 1, 2, so the third tap opens settings
            // and resets the counter.
            if (clickTime - mLastClick < 600)
                mSettingCount++;
            else
                mSettingCount = 0;

            mLastClick = clickTime;

            if (mSettingCount == 2) {
                mSettingCount = 0;

                // Avoids stacking a second SettingFragment when one already fills R.id.content.
                if (!(getSupportFragmentManager().findFragmentById(R.id.content) instanceof SettingFragment))
                    Utilities.showFragment(this, new SettingFragment(), "home");
            }

        }

        return super.onOptionsItemSelected(item);
    }

    private Menu mMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.top, menu);
        return true;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2; returning false lets the message pass on, with no further handling
            // here.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    2);
        }

        return false;
    }

}
