/*
 * Shows the drives reported by the current host session as a list and opens a drive's file listing
 * when a row is tapped. The fragment registers itself as the session's drives listener and then
 * asks for the drives. The reply reaches onDrives, which wraps the list in a DrivesdAdapter. A
 * click hands the drive name back to the same session through getFilesList and also flips the
 * hosting ActivityFileManager's switcher.
 */
package com.galravia.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravia.core.Drive;
import com.galravia.core.HostSession;
import com.galravia.main.ThisApplication;

import gpp.remote.control.R;

import java.util.ArrayList;

public class DrivesManager extends Fragment
									implements HostSession.OnDrivesListener {

	private HostSession mHostSession = null;
	private DrivesdAdapter mDrivesAdapter = null;
	private ListView mDrivesList = null;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// The session comes from the application, so it outlives this fragment. The listener is
		// registered before getDrives so the reply can reach onDrives. onCreateView runs before
		// onActivityCreated, so mDrivesList already exists when the drives arrive.
		mHostSession = ((ThisApplication) getActivity().getApplication()).getCurrentHostSession();
		mHostSession.setReturnDrivesListener(this);
		mHostSession.getDrives();
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// The session outlives the fragment, so it stops holding it as the drives listener.
		if (mHostSession != null)
			mHostSession.setReturnDrivesListener(null);
	}
	
	/**
	 * Wraps the caller's list without copying it, so remove and getItems act on the same list the
	 * session delivered.
	 */
	class DrivesdAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<Drive> mItems;

		public DrivesdAdapter(Context context, ArrayList<Drive> items) {
			mInflater = LayoutInflater.from(context);
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Drive getItem(int position) {
			return mItems.get(position);
		}

		public void remove(Drive item) {
			mItems.remove(item);
		}

		public ArrayList<Drive> getItems() {
			return mItems;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewItem viewItem;
			
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.drive_item, null);
				
				viewItem = new ViewItem();
				
				viewItem.driveIcon = (ImageView)convertView.findViewById(R.id.driveIcon);
				viewItem.driveName = (TextView)convertView.findViewById(R.id.driveName);
				viewItem.freeSpace = (ProgressBar)convertView.findViewById(R.id.freeSpace);
				// The bar works in percent: 0 to 100 of the drive's space in use.
				viewItem.freeSpace.setMax(100);
				
				convertView.setTag(viewItem);

			}else{
				viewItem = (ViewItem) convertView.getTag();
			}

			final Drive item = getItem(position);
			
			// Any drive type other than Fixed, CDRom or Removable gets the generic unknown icon.
			switch (item.driveType) {
			case Fixed:
				viewItem.driveIcon.setImageResource(R.drawable.hdd);
				break;
			case CDRom:
				viewItem.driveIcon.setImageResource(R.drawable.cdrom);
				break;
			case Removable:
				viewItem.driveIcon.setImageResource(R.drawable.usb_device);
				break;
			default:
				viewItem.driveIcon.setImageResource(R.drawable.unknown);
				break;
			}
			
			viewItem.driveName.setText(item.name);
			
			// The division is skipped when size is zero, so that row's bar is not set. For
			// example, size 500 and freeSize 125 give 125 * 100 / 500 = 25 percent free, so the
			// bar shows 75 percent used.
			if (item.size != 0) {
				viewItem.freeSpace.setProgress(100 - (int)(item.freeSize * 100 / item.size));
			}
			
			return convertView;
		}

		class ViewItem {
			ImageView driveIcon;
			TextView driveName;
			ProgressBar freeSpace;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.drives_manager, container, false);
		
		mDrivesList = (ListView)v.findViewById(R.id.drivesList);
		mDrivesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				((ActivityFileManager)getActivity()).mSwitcher.showNext();
				((ActivityFileManager)getActivity()).toggle();
				// The adapter exists only after onDrives, and the list has no rows before then, so
				// a click always finds it set. The drive name is what identifies the drive to
				// getFilesList.
				mHostSession.getFilesList(mDrivesAdapter.getItem(position).name);
			}
		});
		
		return v;
	}

	@Override
	public void onDrives(ArrayList<Drive> drives) {

		// Each reply builds a new adapter rather than updating the old one, so the list always
		// mirrors the latest drives.
		mDrivesAdapter = new DrivesdAdapter(getActivity(), drives);
		mDrivesList.setAdapter(mDrivesAdapter);
	}
}
