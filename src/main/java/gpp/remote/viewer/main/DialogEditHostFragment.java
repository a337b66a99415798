package gpp.remote.viewer.main;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HubSession;

/**
 * Edits the description of one host and its "notify when online" flag. Save sends the text with
 * HubSession.editHost, and flips the flag with setHostOnlineNotify only when the box was changed,
 * because the hub toggles it on each request.
 */
public class DialogEditHostFragment extends DialogFragment {

    private static final String HOST_ID = "host_id";
    private static final String DESCRIPTION = "description";
    private static final String NOTIFY = "notify";

    public static DialogEditHostFragment newInstance(int hostId, String description, boolean notify) {
        DialogEditHostFragment f = new DialogEditHostFragment();
        Bundle args = new Bundle();
        args.putInt(HOST_ID, hostId);
        args.putString(DESCRIPTION, description);
        args.putBoolean(NOTIFY, notify);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int hostId = getArguments().getInt(HOST_ID);
        final boolean notify = getArguments().getBoolean(NOTIFY);

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_host, null);
        final EditText description = v.findViewById(R.id.edit_host_description);
        final CheckBox notifyOnline = v.findViewById(R.id.edit_host_notify);
        // After recreation the views restore what the user had typed and ticked.
        if (savedInstanceState == null) {
            description.setText(getArguments().getString(DESCRIPTION));
            notifyOnline.setChecked(notify);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.editHostTitleText)
                .setView(v)
                .setPositiveButton(R.string.saveText, (dialog, which) -> {
                    HubSession hubSession = HubSession.getInstance();
                    hubSession.editHost(hostId, description.getText().toString());
                    if (notifyOnline.isChecked() != notify)
                        hubSession.setHostOnlineNotify(hostId);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
