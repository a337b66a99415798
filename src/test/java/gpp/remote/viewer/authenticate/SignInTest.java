package gpp.remote.viewer.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import gpp.remote.viewer.R;
import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.core.sessions.HubSession;
import gpp.remote.viewer.main.DialogProgressFragment;
import gpp.remote.viewer.main.HostListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** The account jobs through SignInActivity and its dialogs against the stand-in hub. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StubServer mServer;
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = StandIn.start(new File("."));
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : mControllers) controller.pause().stop().destroy();
        HubSession.getInstance().closeSession();
        mServer.stop();
    }

    private SignInActivity open(Intent intent) {
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    private static EditText field(SignInActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static void signIn(SignInActivity activity, String login, String password) {
        field(activity, R.id.login).setText(login);
        field(activity, R.id.password).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    private static void awaitHostList(SignInActivity activity) {
        StandIn.await(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && HostListActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertTrue(activity.isFinishing());
    }

    /** The text of the Snackbar the screen shows, or null. */
    private static String snackbar(View view) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = snackbar(((ViewGroup) view).getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }

    /** Waits until the screen shows text in a Snackbar and no progress dialog. */
    private static void awaitSnackbar(SignInActivity activity, int text) {
        FragmentManager manager = signInFragment(activity).getChildFragmentManager();
        StandIn.await(() -> activity.getString(text).equals(snackbar(activity.getWindow().getDecorView()))
                && manager.findFragmentByTag(DialogProgressFragment.TAG) == null);
    }

    private static Fragment signInFragment(SignInActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static AlertDialog dialog(FragmentManager manager, String tag) {
        StandIn.await(() -> manager.findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) manager.findFragmentByTag(tag)).getDialog();
    }

    private static Account[] accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(GalraViaAccount.TYPE);
    }

    @Test
    public void signInShowsEachRefusalThenOpensTheHostList() {
        SignInActivity activity = open(null);
        signIn(activity, " ", "demo");
        assertEquals(activity.getString(R.string.loginEmpyText), field(activity, R.id.login).getError().toString());
        signIn(activity, "demo", "");
        assertEquals(activity.getString(R.string.passwordEmpyText), field(activity, R.id.password).getError().toString());

        signIn(activity, "demo", "wrong");
        awaitSnackbar(activity, R.string.errorText_1);

        signIn(activity, "demo", "demo");
        awaitHostList(activity);
        Account[] stored = accounts();
        assertEquals(1, stored.length);
        assertEquals("demo", stored[0].name);
        assertEquals("demo", AccountManager.get(mApp).getPassword(stored[0]));
    }

    @Test
    public void signInWithoutTheHubSaysItCannotConnect() {
        mServer.stop();
        SignInActivity activity = open(null);
        signIn(activity, "demo", "demo");
        awaitSnackbar(activity, R.string.unableToConnText);
    }

    @Test
    public void storedAccountSignsInByItselfWhenAutoSignInWasTicked() {
        SignInActivity first = open(null);
        ((CheckBox) first.findViewById(R.id.autoSignIn)).setChecked(true);
        signIn(first, "demo@example.com", "demo");
        awaitHostList(first);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("autoSignIn", false));
        mControllers.remove(0).pause().stop().destroy();

        SignInActivity next = open(null);
        assertEquals("demo@example.com", field(next, R.id.login).getText().toString());
        awaitHostList(next);
    }

    @Test
    public void signingInAsAnotherUserReplacesTheStoredAccount() {
        AccountManager.get(mApp).addAccountExplicitly(new Account("someone", GalraViaAccount.TYPE), "secret", null);
        SignInActivity activity = open(null);
        assertEquals("someone", field(activity, R.id.login).getText().toString());
        signIn(activity, "demo", "demo");
        awaitHostList(activity);
        StandIn.await(() -> accounts().length == 1);
        assertEquals("demo", accounts()[0].name);
    }

    @Test
    public void signingInAgainKeepsTheNewPasswordAndTheAutoSignInChoice() {
        AccountManager.get(mApp).addAccountExplicitly(new Account("demo", GalraViaAccount.TYPE), "old", null);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("autoSignIn", true).commit();
        SignInActivity activity = open(null);
        awaitSnackbar(activity, R.string.errorText_1);
        ((CheckBox) activity.findViewById(R.id.autoSignIn)).setChecked(false);
        signIn(activity, "demo", "demo");
        awaitHostList(activity);
        assertEquals("demo", AccountManager.get(mApp).getPassword(accounts()[0]));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("autoSignIn", true));
    }

    @Test
    public void aRotationDuringAutoSignInStartsNoSecondSignIn() throws Exception {
        try (ServerSocket silentHub = new ServerSocket(0)) {
            System.setProperty("hub.port", String.valueOf(silentHub.getLocalPort()));
            AccountManager.get(mApp).addAccountExplicitly(new Account("demo", GalraViaAccount.TYPE), "demo", null);
            PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("autoSignIn", true).commit();
            ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
            mControllers.add(controller);
            controller.recreate();
            FragmentManager manager = signInFragment(controller.get()).getChildFragmentManager();
            manager.executePendingTransactions();
            assertEquals(1, manager.getFragments().stream().filter(f -> DialogProgressFragment.TAG.equals(f.getTag())).count());
        }
    }

    @Test
    public void restoredAccessSignsInWithTheNewPassword() {
        SignInActivity activity = open(null);
        FragmentManager manager = signInFragment(activity).getChildFragmentManager();
        activity.findViewById(R.id.forgotPassword).performClick();
        AlertDialog restore = dialog(manager, DialogRestoreAccessFragment.TAG);
        EditText email = restore.findViewById(R.id.email);
        restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.emailEmpyText), email.getError().toString());
        email.setText("demo@example.com");
        restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlertDialog newPassword = dialog(manager, DialogNewPasswordFragment.TAG);
        ((EditText) newPassword.findViewById(R.id.password)).setText("renewed");
        ((EditText) newPassword.findViewById(R.id.confirm_password)).setText("renewed!");
        newPassword.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.passwordNotMatchText), ShadowToast.getTextOfLatestToast());
        ((EditText) newPassword.findViewById(R.id.confirm_password)).setText("renewed");
        newPassword.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitSnackbar(activity, R.string.informText_2);

        signIn(activity, "demo@example.com", "renewed");
        awaitHostList(activity);
    }

    /** "Add account" in the system's settings: the system binds the service and asks its authenticator. */
    @Test
    public void addingTheAccountFromTheSystemSettingsSignsInThroughSignInActivity() throws Exception {
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(mApp.getPackageName());
        ServiceInfo service = mApp.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(AuthenticatorService.class.getName(), service.name);
        XmlResourceParser xml = mApp.getResources().getXml(service.metaData.getInt("android.accounts.AccountAuthenticator"));
        while (xml.next() != XmlResourceParser.START_TAG) { }
        assertEquals(GalraViaAccount.TYPE, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.setupService(AuthenticatorService.class).onBind(bind));
        Bundle[] result = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle bundle) { result[0] = bundle; }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { result[0] = new Bundle(); }
        };
        authenticator.addAccount(response, GalraViaAccount.TYPE, null, null, new Bundle());
        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());

        result[0] = null;
        SignInActivity activity = open(intent);
        signIn(activity, "demo", "demo");
        StandIn.await(() -> result[0] != null);
        assertEquals("demo", result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(GalraViaAccount.TYPE, accounts()[0].type);
        assertNull(shadowOf(activity).getNextStartedActivity());

        result[0] = null;
        authenticator.addAccount(response, GalraViaAccount.TYPE, null, null, new Bundle());
        assertNotNull(result[0]);
        assertNull(result[0].getParcelable(AccountManager.KEY_INTENT));
    }
}
