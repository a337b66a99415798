package gpp.remote.viewer.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import gpp.remote.viewer.R;
import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.core.sessions.HubSession;
import gpp.remote.viewer.main.HostListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.server.StubServer;

/** Creating an account from the sign-in screen against the stand-in hub. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private StubServer mServer;
    private ActivityController<SignInActivity> mSignIn;
    private ActivityController<SignUpActivity> mSignUp;

    @Before
    public void setUp() throws Exception {
        mServer = StandIn.start(new File("."));
    }

    @After
    public void tearDown() {
        mSignUp.pause().stop().destroy();
        mSignIn.pause().stop().destroy();
        HubSession.getInstance().closeSession();
        mServer.stop();
    }

    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void submitAndExpect(SignUpActivity activity, int message) {
        activity.findViewById(R.id.btnSignUp).performClick();
        StandIn.await(() -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signUpChecksTheFormThenFillsInTheSignInScreen() {
        mSignIn = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity signIn = mSignIn.get();
        signIn.findViewById(R.id.sign_up_button).performClick();
        Intent started = shadowOf(signIn).getNextStartedActivity();
        mSignIn.pause();
        mSignUp = Robolectric.buildActivity(SignUpActivity.class, started).setup();
        SignUpActivity signUp = mSignUp.get();

        submitAndExpect(signUp, R.string.loginEmpyText);
        set(signUp, R.id.login, "newbie");
        submitAndExpect(signUp, R.string.passwordEmpyText);
        set(signUp, R.id.password, "secret1");
        set(signUp, R.id.confirmPassword, "secret2");
        submitAndExpect(signUp, R.string.passwordNotMatchText);
        set(signUp, R.id.confirmPassword, "secret1");
        submitAndExpect(signUp, R.string.emailEmpyText);
        set(signUp, R.id.email, "demo@example.com");
        set(signUp, R.id.confirmEmail, "newbie@example.com");
        submitAndExpect(signUp, R.string.emailNotMatchText);
        set(signUp, R.id.confirmEmail, "demo@example.com");
        submitAndExpect(signUp, R.string.errorText_8);

        set(signUp, R.id.email, "newbie@example.com");
        set(signUp, R.id.confirmEmail, "newbie@example.com");
        signUp.findViewById(R.id.btnSignUp).performClick();
        StandIn.await(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        shadowOf(signIn).receiveResult(started, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
        mSignIn.resume();
        assertEquals("newbie@example.com", ((EditText) signIn.findViewById(R.id.login)).getText().toString());
        assertEquals("secret1", ((EditText) signIn.findViewById(R.id.password)).getText().toString());

        signIn.findViewById(R.id.sign_in_button).performClick();
        StandIn.await(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        assertEquals(HostListActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signIn.isFinishing());
    }
}
