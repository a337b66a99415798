/*
 * Lists the microphones that the current host session reports, lets the user pick one, and
 * switches voice sending on or off. onAttach requires the host activity to implement
 * OnDialogMicsListener. onCreate fetches the host session and asks it for the microphone list,
 * with this dialog as the callback, before onCreateDialog builds the views. When onMics arrives it
 * wraps each name in a Mic, fills the list through MicsAdapter and flips to either the empty page
 * or the list page. Tapping a row reports its position to the activity and closes the dialog.
 */
package com.galravia.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galravia.core.HostSession;

import gpp.remote.control.R;

import java.util.ArrayList;

public class DialogMics extends DialogFragment implements HostSession.OnMicsListener {

	public interface OnDialogMicsListener {
		/**
		 * Receives the row position, which is the index into the list of names given to onMics.
		 */
		public void selectMic(int Micid);
	}

	private HostSession mHostSession = null;

	private ViewFlipper mFlipper = null;
	private ListView mMicsList = null;
	private CheckBox mTransmitVoice = null;

	private ArrayList<Mic> mMics = null;
	private MicsAdapter mAdapter = null;

	private OnDialogMicsListener mListener = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with a message naming the activity, so a wrong host fails
			// at attach time rather than on the first tap.
			mListener = (OnDialogMicsListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnDialogMicsListener");
		}
	}

	public static DialogMics newInstance() {
		return new DialogMics();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Pass null as the parent view because its going in the dialog layout
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_preview_items, null);

		mFlipper = (ViewFlipper) v.findViewById(R.id.flipper);
		mMicsList = (ListView) v.findViewById(R.id.itemsList);
		mTransmitVoice = (CheckBox) v.findViewById(R.id.transmitVoice);
		mTransmitVoice.setVisibility(View.VISIBLE);
		// The checkbox starts from the session's current voice state, and each change starts or
		// stops voice sending at once.
		mTransmitVoice.setChecked(mHostSession.isSendVoice());
		mTransmitVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					mHostSession.startSendVoice();
				else
					mHostSession.stopSendVoice();
			}
		});

		mMicsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight to a microphone because the adapter keeps the names
				// in the order they were received.
				mListener.selectMic(position);
				dismiss();

			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(v)
				.setTitle(R.string.selectMicText).setInverseBackgroundForced(true);

		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NORMAL, theme = 0;
		setStyle(style, theme);
		setCancelable(true);
		// onCreate runs before onCreateDialog, so the session is already set when the checkbox
		// reads and changes its state.
		mHostSession = ((ThisApplication) getActivity().getApplication()).getCurrentHostSession();
		mHostSession.getMicList(this);
	}

	class Mic {
		public String deviceName = null;

		public Mic(String title) {
			deviceName = title;
		}
	}

	//=======================================================
	// Implementing OnMicsListener 
	@Override
	public void onMics(ArrayList<String> microphones) {
		mMics = new ArrayList<Mic>();
		for(String item: microphones)
			mMics.add(new Mic(item));
		mAdapter = new MicsAdapter(getActivity(), mMics);
		mMicsList.setAdapter(mAdapter);
		// Flipper child 1 is shown for an empty list and child 2 for a filled one.
		if (microphones.size() == 0)
			mFlipper.setDisplayedChild(1);
		else
			mFlipper.setDisplayedChild(2);
	}

	class MicsAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<Mic> mItems = null;

		public MicsAdapter(Context context, ArrayList<Mic> items) {
			mInflater = LayoutInflater.from(context);
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Mic getItem(int position) {
			return mItems.get(position);
		}

		public ArrayList<Mic> getItems() {
			return mItems;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply the positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewItem viewItem;
			// New rows are inflated once and their views cached in a ViewItem tag, and recycled
			// rows reuse that tag, so hiding the progress bar and showing the icon happens only at
			// inflation.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.preview_item, null);
				viewItem = new ViewItem();
				viewItem.deviceName = (TextView) convertView.findViewById(R.id.itemName);
				ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				progressBar.setVisibility(View.GONE);
				viewItem.deviceIcon = (ImageView) convertView.findViewById(R.id.itemPreview);
				viewItem.deviceIcon.setVisibility(View.VISIBLE);
				convertView.setTag(viewItem);
			} else {
				viewItem = (ViewItem) convertView.getTag();
			}
			Mic item = mItems.get(position);
			viewItem.deviceName.setText(item.deviceName);
			// Every row gets the same microphone icon, and only the name text differs.
			viewItem.deviceIcon.setImageResource(R.drawable.microphone);
			return convertView;
		}

		class ViewItem {
			TextView deviceName;
			ImageView deviceIcon;
		}
	}
}
