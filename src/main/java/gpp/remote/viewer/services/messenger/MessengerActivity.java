/*
 * Hosts the messenger fragment with an up button in the action bar, needs two back presses to
 * leave, and ends the shared host session when it finishes for good.
 */
package gpp.remote.viewer.services.messenger;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;

public class MessengerActivity extends AppCompatActivity {

    private boolean mClose = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(R.string.messengerText);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Added only on first creation; on recreation the fragment manager brings back the saved
        // fragment, and replacing it again would lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, MessengerFragment.newInstance(), MessengerFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
            finish();

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A later back press goes to the default handler and leaves; the up button finishes at
            // once without the hint.
            if(mClose)
                super.onKeyDown(keyCode, event);
            else
            {
                Toast.makeText(this, R.string.toExitPressText, Toast.LENGTH_SHORT).show();
                mClose = true;
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Checked so a rotation, which destroys without finishing, keeps the connection open.
        if(isFinishing())
            HostSession.getInstance().closeSession();
    }
}
