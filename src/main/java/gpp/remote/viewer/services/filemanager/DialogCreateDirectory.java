/*
 * Prompts for a folder name and, on confirm, asks the host session to create a directory at the
 * current path joined to the name with "/". For example, path "/home/a" and name "docs" give
 * "/home/a/docs", while an empty name gives "/home/a/". The static dismiss closes the instance
 * found under TAG, if any.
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

public class DialogCreateDirectory extends DialogFragment {

    public static final String TAG = "create_directory_dialog";

    public static DialogCreateDirectory newInstance() {
        return new DialogCreateDirectory();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText dirName = new EditText(getActivity());
        // The hint is the dialog's only label for the field, since the title names the action.
        dirName.setHint(R.string.nameFolderText);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.createFolderText)
                .setView(dirName)
                .setPositiveButton(R.string.createText, (dialog, which) ->
                    HostSession.getInstance().createDirectory(HostSession.getInstance().getCurrentPath() + "/" +
                            dirName.getText().toString()))
                .create();
    }

    public static void dismiss(FragmentManager fm) {
        // The cast assumes that only this class is added under TAG.
        DialogCreateDirectory dialog = (DialogCreateDirectory) fm.findFragmentByTag(TAG);
        if(dialog != null) {
            dialog.dismiss();
        }
    }

}
