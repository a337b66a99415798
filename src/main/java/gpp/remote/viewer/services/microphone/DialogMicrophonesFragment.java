package gpp.remote.viewer.services.microphone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;

import java.util.ArrayList;

/**
 * Lists the host's microphones to pick one, plus a checkbox for sending this device's voice. The
 * list arrives later through onMics.
 */
public class DialogMicrophonesFragment extends DialogFragment  implements HostSession.OnMicsListener {
	
    private static final int AUDIO_RECORD_REQUEST_CODE = 19;
    private String[] mPermissions = { Manifest.permission.RECORD_AUDIO };
    
    private Handler mHandler = new Handler();
	private HostSession mHostSession = null;
	private ViewFlipper mFlipper = null;
	private ListView mMicsList = null;
	private CheckBox mTransmitVoice = null;
	private ArrayList<Mic> mMics = null;
	private MicsAdapter mAdapter = null;
	private OnDialogMicsListener mListener = null;
	
	public interface OnDialogMicsListener {
		void selectMic(int devIndex, boolean micOut);
	}
	
	/**
	 * The parent fragment, or else the hosting activity, must implement OnDialogMicsListener. Any
	 * other host fails at attach time with a ClassCastException naming the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	mListener = (OnDialogMicsListener)(getParentFragment() != null ? getParentFragment() : activity);
	    } catch (ClassCastException e) {
	    	throw new ClassCastException(activity.toString() + " must implement OnDialogMicsListener");
	    }
	}
	
	public static DialogMicrophonesFragment newInstance() {
		return new DialogMicrophonesFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_preview_items, null);
	    mFlipper = v.findViewById(R.id.flipper);
	    mMicsList = v.findViewById(R.id.itemsList);
	    mTransmitVoice = v.findViewById(R.id.transmitVoice);
	    mTransmitVoice.setVisibility(View.VISIBLE);
	    // The checkbox starts from the session's state. The listener is attached afterwards, so
	    // setting this initial value does not trigger a permission request.
	    mTransmitVoice.setChecked(mHostSession.isMicrophoneStreamOut());
	    mTransmitVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every toggle, on or off, asks for the permission first. The start or stop
				// happens in onRequestPermissionsResult, based on the checkbox state at that time.
				// Setting it back to the session's state after a denial asks nothing.
				if (isChecked != mHostSession.isMicrophoneStreamOut())
					requestPermissions(mPermissions, AUDIO_RECORD_REQUEST_CODE);
			}
		});
	    mMicsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the list in the order onMics received it, so it is used
				// directly as the device index. The checkbox tells whether this device's voice goes too.
				mListener.selectMic(position, mTransmitVoice.isChecked());
				dismiss();
			}
		});
	    
	    return new AlertDialog.Builder(getActivity())
	                   .setView(v)
	                   .setTitle(R.string.selectMicText)
	                   .setInverseBackgroundForced(true)   
	                   .create();
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setStyle(DialogFragment.STYLE_NORMAL, 0);
    	setCancelable(true);

	    // Current host session
		mHostSession = HostSession.getInstance();
		// The result is delivered to onMics, which fills the list and flipper created in
		// onCreateDialog.
		mHostSession.addOnMicsListeners(this);
		mHostSession.getMicList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHostSession.removeOnMicsListeners(this);
	}
   @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == AUDIO_RECORD_REQUEST_CODE)
        {
            // Results are empty when the permission request was interrupted
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {

                // Runs 100 ms later and only while the fragment is still added, so a dismissed
                // dialog leaves the session untouched.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            if (mTransmitVoice.isChecked())
                                mHostSession.startMicrophoneStreamOut();
                            else
                                mHostSession.stopMicrophoneStreamOut();
                        }
                    }
                }, 100);
            }
            else {
                Toast.makeText(getContext(), R.string.transmitVoiceDeniedText, Toast.LENGTH_SHORT).show();
                mTransmitVoice.setChecked(mHostSession.isMicrophoneStreamOut());
            }
        }
    }

	
	@Override
	public void onMics(ArrayList<String> microphones) {
		// Rebuilt on every callback, so a repeated delivery replaces the list instead of appending
		// to it.
		mMics = new ArrayList<Mic>();
		for (String item: microphones) {
			mMics.add(new Mic(item));
		}
		mAdapter = new MicsAdapter(getActivity(), mMics);
    	// Child 0 stays visible until the list arrives. After that, child 1 is shown for an empty
    	// list and child 2 otherwise.
    	mMicsList.setAdapter(mAdapter);
		// Mic list flipper
    	if (microphones.size() == 0) 
			mFlipper.setDisplayedChild(1);
    	else mFlipper.setDisplayedChild(2);
	}

	class Mic {
		public String deviceName = null;
		public Mic(String deviceName) {this.deviceName=deviceName;}
	}
	
	
	class MicsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Mic> mItems;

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
			return position;
		}

		class ViewItem {
			ImageView deviceIcon;
			TextView deviceName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewItem viewItem = null;

			// Each freshly inflated row caches its child views in its tag and recycled rows reuse
			// them. The progress bar and icon are set up only here because every row looks the
			// same.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.preview_item, null);
				viewItem = new ViewItem();

				viewItem.deviceName = convertView.findViewById(R.id.itemName);
				convertView.findViewById(R.id.progressBar).setVisibility(View.GONE);
				viewItem.deviceIcon = convertView.findViewById(R.id.itemPreview);
				viewItem.deviceIcon.setVisibility(View.VISIBLE);

				convertView.setTag(viewItem);
			} else {
				viewItem = (ViewItem) convertView.getTag();
			}

			Mic item = mItems.get(position);
			viewItem.deviceName.setText(item.deviceName);
			viewItem.deviceIcon.setImageResource(R.drawable.microphone);

			return convertView;
		}
	}

}
