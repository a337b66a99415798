package gpp.remote.viewer.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import gpp.remote.viewer.R;

/**
 * The app's settings, kept in the default shared preferences: screenQuality (a listValues entry,
 * "10" when unset), control, useWol and autoSignIn (each false when unset). The screens read them
 * with the same defaults.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        getActionBar().setDisplayHomeAsUpEnabled(true);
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
