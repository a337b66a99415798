package gpp.remote.viewer.services.powermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.services.ConnectedHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PowerManagerTest extends ConnectedHost {
    private AppCompatActivity mActivity;

    /** Shows the dialog as the services panel does, bound to close the session when cancelled. */
    private DialogFragment show() {
        if (mActivity == null) mActivity = start(AppCompatActivity.class).get();
        DialogPowerMngFragment.newInstance(true).show(mActivity.getSupportFragmentManager(), "power_manager_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("power_manager_dialog");
    }

    /** Presses an action, then answers the confirmation. */
    private void press(DialogFragment power, int button, int answer) {
        power.getDialog().findViewById(button).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each action sends nothing on No and reaches the host on Yes, which closes the dialog but not the session. */
    @Test
    public void eachActionAsksThenReachesTheHost() {
        int[] buttons = {R.id.shutdownBtn, R.id.rebootBtn, R.id.suspendBtn, R.id.hibernateBtn, R.id.lock_button, R.id.logOffBtn};
        for (int button : buttons) {
            DialogFragment power = show();
            press(power, button, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(power.isAdded());
            press(power, button, DialogInterface.BUTTON_POSITIVE);
            assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("power_manager_dialog"));
        }
        List<String> expected = List.of("Shutdown", "Reboot", "Suspend", "Hibernate", "Lock", "LogOff");
        StandIn.await(() -> mHost.getPowerActions().size() >= expected.size());
        assertEquals(expected, mHost.getPowerActions());
        assertTrue(mSession.isConnected());
    }

    /** Back or an outside touch on the panel's dialog ends the connection. */
    @Test
    public void cancellingClosesTheConnection() {
        show().getDialog().cancel();
        StandIn.await(() -> !mSession.isConnected());
        assertFalse(mSession.isConnected());
        assertTrue(mHost.getPowerActions().isEmpty());
    }
}
