/*
 * Hosts ProcessesFragment in a single content frame under an action bar whose Up button finishes
 * the activity. Back has to be pressed twice to leave. The shared session is closed only when the
 * activity is really finishing.
 */
package gpp.remote.viewer.services.processes;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;

public class ProcessesActivity extends AppCompatActivity {

    /**
     * Set by the first Back press and never cleared in this class, so every Back after the first
     * exits.
     */
    private boolean mClose = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(R.string.processControlText);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Adds the fragment only on first creation. After recreation the fragment manager has
        // already restored it.
        if (savedInstanceState == null)
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, ProcessesFragment.newInstance(), ProcessesFragment.TAG)
                    .commitAllowingStateLoss();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so items other than Home are consumed here as well.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (mClose) {
                // The second press goes to the default handling, which finishes the activity. The
                // result is ignored and true is returned either way.
                super.onKeyDown(keyCode, event);
            } else {

                Toast.makeText(this, R.string.toExitPressText, Toast.LENGTH_SHORT).show();
                mClose = true;
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // isFinishing separates a real exit from a configuration-change recreation, so a rotation
        // keeps the session open.
        if(this.isFinishing()){
            HostSession.getInstance().closeSession();
        }
    }
}
