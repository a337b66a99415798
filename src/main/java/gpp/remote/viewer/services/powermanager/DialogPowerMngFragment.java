/*
 * Shows a dialog of six host power and session actions (shutdown, reboot, suspend, hibernate,
 * lock, log off) for the shared HostSession. Each button first opens a yes/no confirmation, and
 * Yes calls the matching session method and closes the dialog. The fragment registers as a session
 * listener in onActivityCreated only while the session is connected, and otherwise dismisses at
 * once. It removes itself in onDestroy and dismisses when the session reports a disconnect.
 * Cancelling the dialog closes the whole session when newInstance was given true.
 */
package gpp.remote.viewer.services.powermanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;

public class DialogPowerMngFragment extends DialogFragment implements HostSession.OnHostSessionListener, View.OnClickListener {

    public static final String TAG = "power_manager_dialog";

    /**
     * Bundle key for the cancel flag, written in newInstance and read back in onCreate.
     */
    private static String DISCONNECT_WHEN_CANCELED = "disconnect_when_canceled";

    private HostSession mHostSession;

    private boolean mDisconnectWhenCanceled;

    /**
     * Keeps the flag in the fragment arguments rather than a field, so it is still there when the
     * framework recreates the fragment.
     */
    public static DialogPowerMngFragment newInstance(boolean disconnectWhenCanceled) {

        Bundle arguments = new Bundle();
        arguments.putBoolean(DISCONNECT_WHEN_CANCELED, disconnectWhenCanceled);

        DialogPowerMngFragment fragment = new DialogPowerMngFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_power_manager, null);

        // All six buttons share this fragment as their click listener, and onClick tells them
        // apart by view id.
        view.findViewById(R.id.shutdownBtn).setOnClickListener(this);
        view.findViewById(R.id.rebootBtn).setOnClickListener(this);
        view.findViewById(R.id.suspendBtn).setOnClickListener(this);
        view.findViewById(R.id.hibernateBtn).setOnClickListener(this);
        view.findViewById(R.id.lock_button).setOnClickListener(this);
        view.findViewById(R.id.logOffBtn).setOnClickListener(this);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.powerManagerText)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs on Back or a tap outside, not on the dismiss() calls made in code, so only a user
        // cancel can close the session here.
        super.onCancel(dialog);
        if (null != mHostSession) {
            if (mDisconnectWhenCanceled)
                mHostSession.closeSession();
        }
    }

    /**
     * Returns the builder unshown so the caller can add its buttons before calling show().
     */
    private AlertDialog.Builder showQuestion(int tittleRes, int messageRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(tittleRes);
        builder.setMessage(messageRes);

        return builder;
    }

    @Override
    public void onClick(final View v) {

        // The tapped view is captured so the Yes handler can choose the action from its id. No
        // closes only the question and leaves the power dialog open.
        showQuestion(R.string.attentionText, R.string.doYouWantText)
                .setPositiveButton(R.string.yesText, (dialog, which) -> {
                    switch (v.getId()) {
                        case R.id.hibernateBtn:
                            mHostSession.hibernateHost();
                            break;
                        case R.id.lock_button:
                            mHostSession.lockHost();
                            break;
                        case R.id.logOffBtn:
                            mHostSession.logOffHost();
                            break;
                        case R.id.rebootBtn:
                            mHostSession.rebootHost();
                            break;
                        case R.id.shutdownBtn:
                            mHostSession.shutdownHost();
                            break;
                        case R.id.suspendBtn:
                            mHostSession.suspendHost();
                            break;
                    }
                    // Runs after any id, including one not listed in the switch. Because this is a
                    // dismiss and not a cancel, the disconnect flag does not apply.
                    dismiss();
                })
                .setNegativeButton(R.string.noText, null)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHostSession = HostSession.getInstance();

        // The fragment must be built through newInstance, because the flag is read here from the
        // arguments it sets.
        mDisconnectWhenCanceled = getArguments().getBoolean(DISCONNECT_WHEN_CANCELED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mHostSession) {
            mHostSession.removeOnHostSessionListeners(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listening starts only while connected, and onDestroy removes it. Without a connection
        // there is nothing to act on, so the dialog closes straight away.
        if (mHostSession.isConnected()) {
            mHostSession.addOnHostSessionListeners(this);
        } else {
            dismiss();
        }
    }

    @Override
    public void onUnableToConnect() {

    }

    @Override
    public void onDisconnect() {
        // The disconnect callback can arrive after the fragment is detached, and dismissing then
        // would fail.
        if (isAdded()) {
            dismiss();
        }
    }

    @Override
    public void onConnect() {

    }
}
