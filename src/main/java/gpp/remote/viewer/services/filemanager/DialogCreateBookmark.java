/*
 * Asks for a name and, on confirm, has the hub session save the host's current path as a bookmark
 * under that name for the current host's id. The static dismiss closes the instance shown under
 * TAG and does nothing if there is none.
 */
package gpp.remote.viewer.services.filemanager;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.core.sessions.HubSession;

public class DialogCreateBookmark extends DialogFragment {

    public static final String TAG = "create_bookmark_dialog";

    public static DialogCreateBookmark newInstance() {
        return new DialogCreateBookmark();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built in code as the dialog's only view; its text is read only when the positive button
        // fires, so an empty entry is sent as an empty name.
        EditText bookmarkName = new EditText(getActivity());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.enterNameBookmarkText)
                .setView(bookmarkName)
                .setPositiveButton(R.string.createText, (dialog, which) -> HubSession.getInstance()
                        .addPathBookmark(HostSession.getInstance().getHost().getHostId(),
                                HostSession.getInstance().getCurrentPath(), bookmarkName.getText().toString()))
                .create();
    }

    public static void dismiss(FragmentManager fm) {
        // The cast assumes that only this class is added under TAG.
        DialogCreateBookmark dialog = (DialogCreateBookmark) fm.findFragmentByTag(TAG);
        if(dialog != null) {
            dialog.dismiss();
        }
    }

}
