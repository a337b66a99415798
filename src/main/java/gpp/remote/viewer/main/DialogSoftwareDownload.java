/*
 * Downloads the desktop software behind a horizontal progress dialog and reports completion in a
 * separate alert. On first creation, onActivityCreated either starts the download or first asks
 * for write-storage permission; the permission result then either starts it or closes the dialog.
 * The downloader comes from getInstance in onCreate, and this fragment registers as its listener
 * each time the activity is created. Progress moves the bar, finishing shows the alert and
 * dismisses, and cancelling the dialog cancels the download.
 */
package gpp.remote.viewer.main;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.utils.Log;
import gpp.remote.viewer.utils.PCSoftwareDownloader;

public class DialogSoftwareDownload extends DialogFragment implements PCSoftwareDownloader.OnDownloadListener
{
    public static final String TAG = "software_download_dialog";

    /**
     * Matched in onRequestPermissionsResult; results with any other code are ignored.
     */
    private static final int WRITE_FILES_REQUEST_CODE = 19;

    private PCSoftwareDownloader mPCSoftwareDownloader;
    
    private ProgressDialog mProgressDialog;
    
    public static DialogSoftwareDownload newInstance()
    {
        return new DialogSoftwareDownload();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        boolean newStart = (savedInstanceState == null);
        // The flag tells getInstance whether this is a first creation (true) or a recreation from
        // saved state (false).
        mPCSoftwareDownloader = PCSoftwareDownloader.getInstance(newStart);
    }
    
    @Override
    public void onDestroyView()
    {
        // For a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        
        super.onDestroyView();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        mPCSoftwareDownloader.setOnDownloadListener(this);
        
        // Limited to first creation, so recreation neither starts a second download nor asks for
        // permission again.
        if (savedInstanceState == null)
        {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_FILES_REQUEST_CODE);
            else
                mPCSoftwareDownloader.startDownload();
        }
    }
    
    @Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Runs when the user cancels the dialog, for example with Back since outside touches are
		// off, and stops the download as well.
		mPCSoftwareDownloader.cancelDownload();	
	}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(R.string.pleaseWaitText);
        mProgressDialog.setMessage(getActivity().getString(R.string.downloadServerText));
        // Values from onProgress are measured against this maximum, so 50 fills half the bar.
        mProgressDialog.setMax(100);
        mProgressDialog.setCanceledOnTouchOutside(false);

        return mProgressDialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
	    switch (requestCode)
	    {
		    case WRITE_FILES_REQUEST_CODE:
			    // An empty results array, as from an interrupted request, counts as a denial.
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			        mPCSoftwareDownloader.startDownload();
			    else
			    {				 				
			        // Dismissal is posted 100 ms later instead of running inside the permission
			        // callback.
			        new Handler().postDelayed(() -> dismiss(), 100);
			    }
		break;
	    }
    }

	@Override
	public void onProgress(int value)
	{
		// isAdded drops updates that arrive after the fragment has left its activity.
		if (isAdded())
			mProgressDialog.setProgress(value);
	}

	@Override
	public void onFinish()
	{
		Log.i("GPPRV", "Download PC software is finish!");
		
		if (isAdded())
		{
			if (getActivity() == null)
				return;
			
			// Moved to the UI thread because the listener may be called from another thread; the
			// completion alert is shown before the progress dialog is dismissed.
			getActivity().runOnUiThread(() ->
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.informationText);
				builder.setMessage(R.string.downloadServerCompleteText);
				builder.setPositiveButton("OK", null);
				builder.show();	
				
				dismiss();
			});		
		}
	}

	@Override
	public void onCancel()
	{
        Log.i("GPPRV", "Download PC software is canceled.");

		// Closes only the progress dialog, not the fragment through dismiss().
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}
}
