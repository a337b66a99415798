/*
 * Shows the app's version on the about screen. It reads the version from the package manager for
 * this app's own package, and shows the unknown-value text when the package is not found or the
 * version name is null. The action bar's up button finishes the activity.
 */
package gpp.remote.viewer.main;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import gpp.remote.viewer.R;

/**
 * The app's name, version and what it does. The up button closes it.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        getSupportActionBar().setTitle(R.string.aboutTitleText);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is handled like a missing version name, so both cases show the same
            // unknown text.
            versionName = null;
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.aboutVersionText,
                versionName == null ? getString(R.string.unknownValueText) : versionName));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
