package gpp.remote.viewer.services.desktop;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;

/**
 * Full-screen host of DesktopFragment, as ProcessesActivity hosts ProcessesFragment: no action
 * bar (the fragment has its own toolbars), Back twice to leave, and the host session closed when
 * the activity really ends.
 */
public class DesktopActivity extends AppCompatActivity {

    private boolean mClose = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_with_fragment);
        getSupportActionBar().hide();

        // Only on first creation; after recreation the fragment manager restores the fragment.
        if (savedInstanceState == null)
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, DesktopFragment.newInstance(), DesktopFragment.TAG)
                    .commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press only shows a hint; the next one leaves.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mClose) {
                super.onKeyDown(keyCode, event);
            } else {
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

        // Only a real exit closes the session, not a recreation such as rotation.
        if (isFinishing())
            HostSession.getInstance().closeSession();
    }
}
