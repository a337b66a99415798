/*
 * Shows an about box from a custom layout whose close button dismisses it, with a title that
 * appends the app's version name. getVersionName reads that name from the package manager for the
 * package that holds the given activity's class.
 */
package com.galravia.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import gpp.remote.control.R;

public class DialogAbout extends DialogFragment {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Pass null as the parent view because its going in the dialog layout
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_about, null);

		Button okButton = (Button) v.findViewById(R.id.aboutCloseBtn);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setView(v)
				.setTitle("GPP Remote Viewer " + getVersionName(getActivity().getApplicationContext(), getActivity()))
				.setInverseBackgroundForced(true);		

		return builder.create();
	}

	public static String getVersionName(Context context, FragmentActivity activity) {
		String version = null;
		try {
			// The component is built only to get the package name of the activity's class.
			ComponentName comp = new ComponentName(context, activity.getClass());
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			// If the lookup throws NameNotFoundException, the exception is caught and ignored and
			// null is returned.
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

}
