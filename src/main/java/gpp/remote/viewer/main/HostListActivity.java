/*
 * Host-list screen with a left sliding menu of host services. On first creation onCreate adds the
 * license-check fragment and puts the host list and service fragments into the content frame and
 * the menu. On every creation it shows help on first run and, on Android 13 and later, asks for
 * notification permission, pointing to settings if refused. The shared hub session refreshes the
 * host list on each new intent and is closed when the activity finishes. Back keeps asking for a
 * store rating until Yes or Never is chosen.
 */
package gpp.remote.viewer.main;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HubSession;

public class HostListActivity extends SlidingFragmentActivity
{
    private HubSession mHubSession;
    private SharedPreferences mPreferences = null;
    private SlidingMenu mSlidingMenu;
    
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; a refusal brings a snackbar that opens the app's notification settings.
     */
    private final ActivityResultLauncher<String> mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted ->
    {
        // Repeats onCreate's version guard, since this permission exists only from Android 13 on.
        if (!isGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            Snackbar.make(findViewById(android.R.id.content).getRootView(),
                    R.string.request_notification_permission_text, Snackbar.LENGTH_LONG).setAction(R.string.settingsText,
                    v ->
                    {
                        final Intent i = new Intent();
                        i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(i);
                    }).show();
        }
    });

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Only an online session is asked to fetch the host list again when the activity is reused
        // with a new intent.
        if (mHubSession != null && mHubSession.isOnline())
            mHubSession.getHostList(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        setContentView(R.layout.activity_with_fragment);
        setBehindContentView(R.layout.sliding_menu_first);

        mHubSession = HubSession.getInstance();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Configure the sliding menu
        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        // With TOUCHMODE_NONE, swipes over the content do not open the menu.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        mSlidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        mSlidingMenu.setShadowDrawable(R.drawable.sliding_shadow_to_right);
        mSlidingMenu.setShadowWidth(15);
        mSlidingMenu.setSlidingEnabled(true);

        // Limited to first creation because after recreation the fragment manager restores these
        // fragments itself, and adding them again would duplicate them.
        if (savedInstanceState == null)
        {
            FragmentManager fm = getSupportFragmentManager();
            // commitAllowingStateLoss avoids an exception if state was already saved, at the cost
            // of possibly losing the transaction.
            fm.beginTransaction().add(CheckLicenseFragment.newInstance(), "check_license_fragment").commitAllowingStateLoss();
            fm.beginTransaction().replace(R.id.content_frame, HostListFragment.newInstance(), "host_list").commitAllowingStateLoss();
            fm.beginTransaction().replace(R.id.first_menu, HostServicesFragment.newInstance(), "host_services").commitAllowingStateLoss();
        }

        // The flag defaults to true, so help appears on the first launch; commit stores false
        // synchronously so later launches skip it.
        if (mPreferences.getBoolean("firsRun", true) != false)
        {
            DialogHelpFragment.newInstance().show(getSupportFragmentManager(), "help_dialog");
            mPreferences.edit().putBoolean("firsRun", false).commit();
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationManager.areNotificationsEnabled())
            mActivityResultLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // isFinishing separates a real exit from a pause such as switching apps, so the session
        // closes only when the activity is leaving for good.
        if (isFinishing())
        {
            if (mHubSession != null && mHubSession.isOnline())
                mHubSession.closeSession();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Until sendRating is true, this prompt replaces the normal back action. Yes and Never set
        // the flag, while No exits without setting it, so the prompt returns on a later exit.
        if (mPreferences.getBoolean("sendRating", false) == false)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pleaseRateText);
            builder.setMessage(R.string.pleaseRateMsgText);
            builder.setPositiveButton(R.string.yesText, (dialog, which) ->
            {
                mPreferences.edit().putBoolean("sendRating", true).commit();

                Uri uri = Uri.parse("market://details?id=gpp.remote.control");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // No app on the device opens store links; the host list stays.
                }
            });

            builder.setNegativeButton(R.string.neverRateText, (dialog, which) ->
            {
                mPreferences.edit().putBoolean("sendRating", true).commit();
                finish();
            });

            builder.setNeutralButton(R.string.noText, (dialog, which) -> finish());

            builder.show();
        }
        else
            super.onBackPressed();
    }
}
