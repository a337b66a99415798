/*
 * Shows an indeterminate spinner dialog with a title and message, which callers later close
 * through the static dismiss. newInstance stores the texts and cancel flag as arguments.
 * onCreateDialog restores them from the arguments on first creation or from saved state
 * afterwards, and onSaveInstanceState writes the same keys back. Callers must show it under TAG
 * for dismiss to find it.
 */
package gpp.remote.viewer.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class DialogProgressFragment extends DialogFragment
{
    public static final String TAG = "progress_dialog";

    public static final String MESSAGE = "message";

    public static final String TITLE = "title";

    public static final String CANCELABLE = "cancelable";

    private String mTitle;

    private String mMessage;

    private boolean mIsCancelable;
    
    public static DialogProgressFragment newInstance(String message, String title, boolean cancelable)
    {
        final DialogProgressFragment f = new DialogProgressFragment();
        Bundle args = new Bundle();

        args.putString(MESSAGE, message);
        args.putString(TITLE, title);
        args.putBoolean(CANCELABLE, cancelable);
        f.setArguments(args);
        f.setCancelable(cancelable);
        
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            mTitle = getArguments().getString(TITLE);
            mMessage = getArguments().getString(MESSAGE);
            mIsCancelable = getArguments().getBoolean(CANCELABLE, false);
        }
        else
        {
            mTitle = savedInstanceState.getString(TITLE);
            mMessage = savedInstanceState.getString(MESSAGE);
            mIsCancelable = savedInstanceState.getBoolean(CANCELABLE, false);
        }

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(mTitle);
        progressDialog.setMessage(mMessage);
        // Only outside-touch cancelling follows the flag here; cancelling with Back is set by the
        // fragment's setCancelable call in newInstance.
        progressDialog.setCanceledOnTouchOutside(mIsCancelable);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        
        return progressDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(TITLE, mTitle);
        outState.putString(MESSAGE, mMessage);
        outState.putBoolean(CANCELABLE, mIsCancelable);
    }

    public static void dismiss(FragmentManager fm)
    {
        // findFragmentByTag gives null when nothing was shown under TAG, so the call then does
        // nothing.
        final DialogProgressFragment f = (DialogProgressFragment) fm.findFragmentByTag(TAG);

        if (f != null)
            f.dismiss();
    }
}
