package gpp.remote.viewer.services.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.core.models.TerminalCommand;
import gpp.remote.viewer.core.sessions.HubSession;
import gpp.remote.viewer.services.ConnectedHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest extends ConnectedHost {
    private ActivityTerminal mActivity;
    private TextView mOutput;

    private void run(String command) {
        ((EditText) mActivity.findViewById(R.id.terminalInput)).setText(command);
        mActivity.findViewById(R.id.sendCommand).performClick();
    }

    /** Opens the saved commands and waits for the hub's list. */
    private ListView openCommands() {
        shadowOf(mActivity).clickMenuItem(R.id.ID_ACTION_COMMANDS);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment commands = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("commands_dialog");
        ViewFlipper flipper = commands.getDialog().findViewById(R.id.flipper);
        StandIn.await(() -> flipper.getDisplayedChild() != 0);
        return commands.getDialog().findViewById(R.id.commandsList);
    }

    /** The commands the stand-in hub keeps, as the app asks for them. */
    private ArrayList<TerminalCommand> hubCommands() {
        AtomicReference<ArrayList<TerminalCommand>> list = new AtomicReference<>();
        HubSession.OnTerminalCommandsListener listener = list::set;
        mHub.addOnTerminalCommandsListener(listener);
        mHub.getTerminalCommandsList();
        StandIn.await(() -> list.get() != null);
        mHub.removeOnTerminalCommandsListener(listener);
        return list.get();
    }

    @Test
    public void runsSavesRunsSavedAndDeletesCommands() {
        mActivity = start(ActivityTerminal.class).get();
        mOutput = mActivity.findViewById(R.id.terminalOutput);
        run("echo out-$((6*7))");
        StandIn.await(() -> mOutput.getText().toString().contains("out-42"));

        ((EditText) mActivity.findViewById(R.id.terminalInput)).setText("echo saved-$((7*7))");
        shadowOf(mActivity).clickMenuItem(R.id.ID_ACTION_ADD);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(save).getView()).setText("squares");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ArrayList<TerminalCommand> kept = hubCommands();
        assertEquals(1, kept.size());
        assertEquals("squares", kept.get(0).getDescription());
        assertEquals("echo saved-$((7*7))", kept.get(0).getCommand());

        ListView list = openCommands();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        StandIn.await(() -> mOutput.getText().toString().contains("saved-49"));

        list = openCommands();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(hubCommands().isEmpty());
    }

    /** Back leaves only when pressed twice, and leaving ends the host connection. */
    @Test
    public void backTwiceLeavesAndDisconnects() {
        ActivityController<ActivityTerminal> controller = start(ActivityTerminal.class);
        ActivityTerminal activity = controller.get();
        for (int press = 1; press <= 2; press++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(press == 2, activity.isFinishing());
        }
        assertEquals(activity.getString(R.string.toExitPressText), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        StandIn.await(() -> !mSession.isConnected());
    }
}
