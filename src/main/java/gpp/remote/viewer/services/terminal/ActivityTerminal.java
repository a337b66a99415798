package gpp.remote.viewer.services.terminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.core.sessions.HubSession;

/**
 * Command-line screen for the remote host. Commands go through the host session, while saved
 * commands are stored through the hub session. The screen closes when there is no host session or
 * when it disconnects.
 */
public class ActivityTerminal extends AppCompatActivity implements HostSession.OnTerminalListener, HostSession.OnHostSessionListener {
    private boolean mClose = false;
    private HostSession mHostSession = null;
    private HubSession mHubSession = null;
    private TextView mTerminalOutput = null;
    private ScrollView mScroll = null;
    private EditText mTerminalInput = null;
    private Button mSendCommand = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(R.string.cmdLineText);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mScroll = findViewById(R.id.scroll);
        mTerminalInput = findViewById(R.id.terminalInput);
        mTerminalOutput = findViewById(R.id.terminalOutput);
        mSendCommand = findViewById(R.id.sendCommand);
        mSendCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCommand(mTerminalInput.getText().toString());
            }
        });

        mHubSession = HubSession.getInstance();
        mHostSession = HostSession.getInstance();
        if (!mHostSession.isConnected()) {
            finish();
        } else {
            mHostSession.addOnHostSessionListeners(this);
            mHostSession.addOnTerminalListeners(this);
            // On a fresh start an empty command is sent so that onOutput can fill the screen.
            // After recreation the saved text is restored instead and nothing is sent.
            if (savedInstanceState == null) {
                mHostSession.sendTerminalData("");
            } else {
                mTerminalOutput.setText(savedInstanceState.getString("mTerminalOutput"));
                mScroll.scrollTo(0, mTerminalOutput.getHeight());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read back in onCreate.
        outState.putString("mTerminalOutput",mTerminalOutput.getText().toString());
    }

    public void sendCommand(String command) {
        // Output is cleared before each command, so the screen shows only the reply to the latest
        // one.
        mTerminalOutput.setText("");
        mHostSession.sendTerminalData(command);
        mTerminalInput.setText("");
    }

    @Override
    public void onOutput(String data) {
        // Every chunk goes on a new line. After a clear, the text therefore starts with an empty
        // line.
        mTerminalOutput.append("\n" + data);
        mScroll.scrollTo(0, mTerminalOutput.getHeight());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.terminal_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.ID_ACTION_COMMANDS:
                new DialogCommands().show(getSupportFragmentManager(),"commands_dialog");
                break;
            case R.id.ID_ACTION_ADD:
                new SaveCommandDialog().show(getSupportFragmentManager(),"save_command_dialog");
                break;
        }

        return true;
    }

    public void saveCommand(String description) {
        // The command comes from the input field, not from the dialog. It is trimmed, so blank
        // input saves nothing. The description is not checked.
        String command = mTerminalInput.getText().toString().trim();
        if (command.length() > 0) {
            mHubSession.addTerminalCommand(description, command);
        }
    }

    /**
     * Asks for a description and hands it to the host activity. The host must be an
     * ActivityTerminal because of the cast.
     */
    public static class SaveCommandDialog extends DialogFragment {
        public static SaveCommandDialog newInstance() {
            return new SaveCommandDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final EditText input = new EditText(getActivity());

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.cmdLineDesc)
                    .setView(input)
                    .setPositiveButton(R.string.createText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((ActivityTerminal)getActivity()).saveCommand(input.getText().toString());
                        }
                    })
                    .create();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;

        // Same Back handling as the processes screen. mClose is never reset, so after the first
        // press every Back leaves.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back has to be pressed twice to leave
            if (mClose) {
                super.onKeyDown(keyCode, event);
            } else {
                Toast.makeText(this, R.string.toExitPressText, Toast.LENGTH_SHORT).show();
                mClose = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            res = super.onKeyDown(keyCode, event);
        }

        return res;
    }

    protected void onDestroy() {
        // The session is closed only when the activity is really ending, not when it is recreated.
        if (isFinishing() && mHostSession != null) {
            mHostSession.closeSession();
        }
        if (mHostSession != null) {
            mHostSession.removeOnHostSessionListeners(this);
            mHostSession.removeOnTerminalListeners(this);
        }
        super.onDestroy();
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onUnableToConnect() {
    }

    @Override
    public void onDisconnect() {
        this.finish();
    }
}
