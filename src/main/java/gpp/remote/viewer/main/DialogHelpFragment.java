package gpp.remote.viewer.main;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;

/**
 * How to use the app: shown from the host list's menu and by HostListActivity on the first run.
 */
public class DialogHelpFragment extends DialogFragment {

    public static DialogHelpFragment newInstance() {
        return new DialogHelpFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.helpTitleText)
                .setMessage(R.string.helpMessageText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
