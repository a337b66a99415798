/*
 * Dialog that asks for a new password twice. Once both entries pass checkPass, it sends the
 * password through the shared HubSession and closes itself. The positive button's click handler is
 * installed from an on-show listener, so a failed check shows a toast and leaves the dialog open.
 * Cancelling the dialog closes the hub session, and the static dismiss removes a shown instance
 * found by its tag.
 */
package gpp.remote.viewer.authenticate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HubSession;

public class DialogNewPasswordFragment extends DialogFragment {
    public static final String TAG = "new_password_dialog";
    private EditText mConfirmPasswordTxt = null;

    private EditText mPasswordTxt = null;

    public static DialogNewPasswordFragment newInstance() {
        return new DialogNewPasswordFragment();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_new_password, null);
        this.mPasswordTxt = view.findViewById(R.id.password);
        this.mConfirmPasswordTxt = view.findViewById(R.id.confirm_password);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view).setTitle(R.string.changePasswodText).setPositiveButton(R.string.changePasswodText, null).create();
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (validateData()) {
                HubSession.getInstance().sendNewPassword(mPasswordTxt.getText().toString());
                dialog.dismiss();
            }
        }));
        return dialog;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    /**
     * Both strings must be non-empty, at least six characters long and equal. For example
     * "abc123"/"abc123" passes, "abc12"/"abc12" fails on length, and "abc123"/"abc124" fails on
     * equality.
     */
    public boolean checkPass(String password, String confirmPassword) {
        return (!TextUtils.isEmpty(confirmPassword) && confirmPassword.length() >= 6 && !TextUtils.isEmpty(password) && password.length() >= 6 && password.equals(confirmPassword));
    }

    private boolean validateData() {
        if (!checkPass(this.mPasswordTxt.getText().toString(), this.mConfirmPasswordTxt.getText().toString())) {
            Toast.makeText(getActivity(), R.string.passwordNotMatchText, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Cancelling, for example with Back, ends the whole hub session, not just the dialog. The
     * required password change is then abandoned rather than left pending.
     */
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        HubSession.getInstance().closeSession();
    }

    public static void dismiss(FragmentManager manager) {
        // The literal tag must match TAG, which is the tag SignInFragment uses when showing this
        // dialog. With no match, nothing is shown and the call does nothing.
        DialogNewPasswordFragment fragmentByTag = (DialogNewPasswordFragment) manager.findFragmentByTag("new_password_dialog");
        if (fragmentByTag != null)
            fragmentByTag.dismiss();
    }
}
