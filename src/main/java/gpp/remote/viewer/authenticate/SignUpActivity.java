/*
 * Hosts SignUpFragment in the shared single-fragment layout. SignInFragment starts it with
 * REQUEST_CODE and reads back the extras named by LOGIN and PASSWORD.
 */
package gpp.remote.viewer.authenticate;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import gpp.remote.viewer.R;

public class SignUpActivity extends AppCompatActivity {
    public static final String LOGIN = "login";

    public static final String PASSWORD = "password";

    public static final int REQUEST_CODE = 83;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        // The fragment is added only on a fresh start, so recreation keeps the restored fragment
        // instead of adding a second one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, SignUpFragment.newInstance()).commitAllowingStateLoss();
    }
}
