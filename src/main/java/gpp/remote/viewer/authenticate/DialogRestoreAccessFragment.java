/*
 * Dialog that collects an e-mail address and asks the shared HubSession to start restoring account
 * access for it. As in the new-password dialog, the positive button's handler is attached once the
 * dialog is shown. A blank entry therefore marks the field with an error and keeps the dialog
 * open. A static dismiss removes a shown instance found by its tag.
 */
package gpp.remote.viewer.authenticate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HubSession;

public class DialogRestoreAccessFragment extends DialogFragment {
    public static final String TAG = "restore_access_dialog";
    private EditText mEmailTxt = null;

    public static DialogRestoreAccessFragment newInstance() {
        return new DialogRestoreAccessFragment();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_restore_access, null);
        this.mEmailTxt = view.findViewById(R.id.email);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view).setTitle(R.string.restorePassText).setPositiveButton(R.string.restoreText, null).create();
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (validateData()) {
                // The raw field text is sent; only the validation check trims it.
                HubSession.getInstance().requestRestoreAccountAccess(this.mEmailTxt.getText().toString());
                dialog.dismiss();
            }
        }));
        return dialog;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme for the normal style.
        setStyle(STYLE_NORMAL, 0);
        setCancelable(true);
    }

    private boolean validateData() {
        // Trimming makes input of spaces alone count as empty. Any other non-blank text passes.
        if (this.mEmailTxt.getText().toString().trim().length() == 0) {
            this.mEmailTxt.setError(getString(R.string.emailEmpyText));
            return false;
        }
        return true;
    }

    public static void dismiss(FragmentManager manager) {
        // The tag must match TAG, which is also the literal SignInFragment passes when showing
        // this dialog.
        DialogRestoreAccessFragment fragmentByTag = (DialogRestoreAccessFragment) manager.findFragmentByTag("restore_access_dialog");
        if (fragmentByTag != null)
            fragmentByTag.dismiss();
    }
}
