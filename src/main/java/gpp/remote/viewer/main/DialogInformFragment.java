/*
 * Shows a modal alert with a title, message and one OK button, and tells the hosting activity when
 * OK is pressed. newInstance packs the texts and cancel flag into the fragment arguments.
 * onCreateDialog reads them back from there, or from saved state after recreation, and
 * onSaveInstanceState writes the same three keys so the dialog survives a configuration change.
 * The static dismiss finds the dialog only if it was shown under the "inform_dialog" tag.
 */
package gpp.remote.viewer.main;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class DialogInformFragment extends DialogFragment
{
    public static final String MESSAGE = "message";
    public static final String TITLE = "title";
    public static final String CANCELABLE  = "cancelable";

    private String title;
    private String message;
    private boolean cancelable;
   
    /**
     * The hosting activity must implement this, because the OK handler casts getActivity() to it;
     * any other activity throws ClassCastException on click.
     */
    public interface OnInformDialogListener 
    {        
        void onPositiveButtonClick();        
    }
    
    public static DialogInformFragment newInstance(String message,  String title, boolean cancelable)
    {
        final DialogInformFragment f = new DialogInformFragment();
        Bundle args = new Bundle();
        
        args.putString(MESSAGE, message);
        args.putString(TITLE, title);
        args.putBoolean(CANCELABLE, cancelable);
        f.setArguments(args);
        // Applied to the fragment too, because DialogFragment pushes its own cancelable flag onto
        // the dialog and would otherwise override the builder setting.
        f.setCancelable(cancelable);
        
        return f;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A null bundle means first creation, so values come from the arguments; after recreation
        // they come from onSaveInstanceState. A missing cancel flag reads as false.
        if (savedInstanceState == null)
        {
            this.title = getArguments().getString(TITLE);
            this.message = getArguments().getString(MESSAGE);
            this.cancelable = getArguments().getBoolean(CANCELABLE, false);
        }
        else
        {
            this.title = savedInstanceState.getString(TITLE);
            this.message = savedInstanceState.getString(MESSAGE);
            this.cancelable = savedInstanceState.getBoolean(CANCELABLE, false);
        }
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(this.title);
        builder.setMessage(this.message);
        builder.setCancelable(this.cancelable);
        builder.setPositiveButton("OK", ((dialog, which) -> ((OnInformDialogListener) getActivity()).onPositiveButtonClick()));        
        
        return builder.create();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(TITLE, this.title);
        outState.putString(MESSAGE, this.message);
        outState.putBoolean(CANCELABLE, this.cancelable);
    }
    
    public static void dismiss(FragmentManager fm)
    {
        // Gives null when nothing carries that tag, and the check turns that into a no-op; another
        // class stored under the tag would fail the cast.
        final DialogInformFragment f = (DialogInformFragment) fm.findFragmentByTag("inform_dialog");
        
        if (f != null)
            f.dismiss();
    }
}
