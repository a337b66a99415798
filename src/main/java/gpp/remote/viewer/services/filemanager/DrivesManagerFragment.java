/*
 * Shows the remote host's drives and opens the chosen drive's folder listing. onActivityCreated
 * registers for drive results and requests them. onDestroy unregisters. Each onDrives reply
 * replaces the adapter and loads the files of the first drive. A tap toggles the hosting
 * activity's sliding menu and lists the tapped drive by its name. Each row shows a type icon and a
 * bar for the share of the drive in use.
 */
package gpp.remote.viewer.services.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.Drive;
import gpp.remote.viewer.core.sessions.HostSession;

import java.util.ArrayList;

public class DrivesManagerFragment extends Fragment implements HostSession.OnDrivesListener {
	
	private HostSession mHostSession = null;
	private DrivesAdapter mDrivesAdapter = null;
	private ListView mDrivesList = null;

	public static DrivesManagerFragment newInstance() {
		return new DrivesManagerFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mHostSession = HostSession.getInstance();
		// The listener must be registered before getDrives so that the reply reaches onDrives.
		mHostSession.addOnDrivesListeners(this);
		mHostSession.getDrives(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mHostSession stays null if onActivityCreated never ran.
		if (mHostSession != null) mHostSession.removeOnDrivesListeners(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.drives_manager, container, false);
		mDrivesList = v.findViewById(R.id.drivesList);
		mDrivesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The hosting activity must be an ActivityFileManager. Its sliding menu is toggled
				// before the tapped drive's listing is requested.
				ActivityFileManager hostSlideMenu = (ActivityFileManager)getActivity();
				hostSlideMenu.toggle();
				((ActivityFileManager)getActivity()).getFilesList(mDrivesAdapter.getItem(position).getName());
			}
		});
		return v;
	}


	@Override
	public void onDrives(ArrayList<Drive> drives) {
		// A fresh adapter is built for each reply rather than updating the old one.
		mDrivesAdapter = new DrivesAdapter(getActivity(), drives);
		mDrivesList.setAdapter(mDrivesAdapter);
		// Opens the first drive's listing straight away. This expects at least one drive, since
		// get(0) on an empty list throws IndexOutOfBoundsException.
		mHostSession.getFilesList(drives.get(0).getName());
	}
	
	class DrivesAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Drive> mItems;
		
		public DrivesAdapter(Context context, ArrayList<Drive> items){
			mInflater = LayoutInflater.from(context);
			this.mItems = items;
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Drive getItem(int position) {
			return mItems.get(position);
		}
		
		public ArrayList<Drive> getItems(){
			return mItems;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewItem viewItem = null;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.drive_item, null);
				
				viewItem = new ViewItem();
				viewItem.driveIcon = convertView.findViewById(R.id.driveIcon);
				viewItem.driveName = convertView.findViewById(R.id.driveName);
				viewItem.freeSpace = convertView.findViewById(R.id.freeSpace);
				// The bar's maximum is set once when the row is inflated, and recycled rows keep
				// it.
				viewItem.freeSpace.setMax(100);
				
				convertView.setTag(viewItem);
			} else {
				viewItem = (ViewItem) convertView.getTag();
			}

			Drive item = getItem(position);
			
			// Fixed, Removable and CDRom have their own icons. Every other type falls to the
			// unknown icon.
			switch(item.getType()){
				case Fixed:
					viewItem.driveIcon.setImageResource(R.drawable.hdd);
				break;
				case Removable:
					viewItem.driveIcon.setImageResource(R.drawable.usb_device);
				break;
				case CDRom: 
					viewItem.driveIcon.setImageResource(R.drawable.cdrom);
				break;
				default:
					viewItem.driveIcon.setImageResource(R.drawable.unknown);
				break;
			}
		
			viewItem.driveName.setText(item.getName());
			// The bar shows the share in use. For size 500 and free 125, 125*100/500 = 25 percent
			// free, so the bar is set to 75. A size of 0 skips the update to avoid dividing by
			// zero.
			if(item.getSize() != 0)
				viewItem.freeSpace.setProgress(100-(int)((item.getFreeSize()*100) / item.getSize()));
			
			return convertView;
		}

		class ViewItem {
			ImageView driveIcon;
			TextView driveName;
			ProgressBar freeSpace;
		}
	}
}
