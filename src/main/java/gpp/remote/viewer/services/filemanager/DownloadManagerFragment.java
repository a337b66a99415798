/*
 * Lists the download manager's items with progress bars, file-type icons and thumbnails.
 * onCreateView builds the list and its swipe and tap handlers. onActivityCreated, which runs after
 * it, registers the fragment with the download manager and the adapter for thumbnail events, then
 * attaches the adapter. onDestroy removes both registrations. The adapter works directly on the
 * manager's item list, so swiping a row away also removes it from the manager. Tapping a finished
 * file opens it in another app through the FileProvider.
 */
package gpp.remote.viewer.services.filemanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissListViewTouchListener;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeOnScrollListener;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.FileSystemObject;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.core.utils.DownloadItem;
import gpp.remote.viewer.core.utils.DownloadManager;

import java.util.ArrayList;

public class DownloadManagerFragment extends Fragment implements DownloadManager.OnDownloadManagerListener {
	
	private HostSession mHostSession = null;
	private ViewFlipper mFlipper = null;
	private ListView mDownloadList = null;
	private DownloadAdapter mAdapter = null;

	public static DownloadManagerFragment newInstance() {
		return new DownloadManagerFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mHostSession = HostSession.getInstance();
		mHostSession.getDownloadManager().addOnDownloadManagerListener(this);
		// The adapter is given the manager's own list, so removals in the swipe handler change the
		// manager's items too.
		mAdapter = new DownloadAdapter(getActivity(), mHostSession.getDownloadManager()
				.getDownloadItems());
		// The adapter redraws when a thumbnail arrives, so image rows can replace their
		// placeholder icon.
		mHostSession.addOnFileThumbnailListeners(mAdapter);
		
        // The animation wrapper needs the list view to run its slide-in effect. mDownloadList
        // already exists because onCreateView ran first.
        SwingLeftInAnimationAdapter animAdapter = new SwingLeftInAnimationAdapter(mAdapter);
        animAdapter.setAbsListView(mDownloadList);
		
		mDownloadList.setAdapter(animAdapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onActivityCreated may never have run, which would leave mHostSession null and nothing to
		// remove.
		if (mHostSession != null) {
			mHostSession.getDownloadManager().removeOnDownloadManagerListener(this);
			mHostSession.removeOnFileThumbnailListeners(mAdapter);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.download_manager, container, false);
		
		mFlipper = rootView.findViewById(R.id.flipper);
		mDownloadList = rootView.findViewById(R.id.downList);
		SwipeDismissListViewTouchListener touchListener =
		        new SwipeDismissListViewTouchListener(
		                mDownloadList,
		                new OnDismissCallback() {
		                    @Override
		                    public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
		                    	// Positions come highest first, so removing one never shifts the
		                    	// index of a later, lower position.
		                    	for (int position : reverseSortedPositions) {
		                    		// cancel takes no item, so it is called before the
		                    		// in-progress item leaves the list.
		                    		if(mAdapter.getItem(position).isInProgress()) mHostSession.getDownloadManager().cancel();
		                    		mAdapter.remove(mAdapter.getItem(position));
		                    		mAdapter.notifyDataSetChanged();
		                    		// After the last item goes, the sliding menu is toggled and
		                    		// the flipper returns to child 0, the empty page.
		                    		if(mAdapter.getItems().size() == 0){
		                    			SlidingFragmentActivity hostSlideMenu = (SlidingFragmentActivity)getActivity();
		                    			hostSlideMenu.toggle();
		                    			mFlipper.setDisplayedChild(0);
		                    		}
		                    	}
		                    }
		                },
		                new SwipeOnScrollListener());
		mDownloadList.setOnTouchListener(touchListener);
		mDownloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only items at progress 100 can be opened. A tap on an unfinished download does
				// nothing.
				if(mAdapter.getItem(position).getProgress() != 100) return;
				// A finished folder that held no file has none to open.
				if(mAdapter.getItem(position).getFile() == null) return;
				
				Intent install = new Intent();
				install.setAction(android.content.Intent.ACTION_VIEW);
				// The path is lower-cased before the extension lookup, so "Setup.APK" is looked up
				// as "apk". The type is null when the extension is unknown.
				// A file:// address crashes on Android 7+, so the file goes out through the app's
				// provider (authority = package + ".provider", see the manifest) with read access.
				Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider",
						mAdapter.getItem(position).getFile());
				install.setDataAndType(uri, getMimeType(mAdapter.getItem(position).getFile().getAbsolutePath().toLowerCase()));
				install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				try {
					startActivity(install);
				} catch(ActivityNotFoundException e) {
					// Shown when no installed app accepts the data and MIME type.
					Toast.makeText(getActivity(), "No handler for this type of file.", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		return rootView;
	}
	
	/**
	 * Takes the text after the last dot as the extension and asks MimeTypeMap for its type. For
	 * "/sdcard/a.tar.gz", split gives ["/sdcard/a", "tar", "gz"], so "gz" is looked up.
	 */
	private String getMimeType(String url) {
	    String ext = null;
	    String type = null;
	    String[] arr = url.split("\\.");
	    ext = arr[arr.length - 1];
	    if (ext != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(ext);
	    }
	    return type;
    }
	
	@Override
	public void onDownload(DownloadItem downloadItem) {
		// The first download event switches from the empty page (child 0) to the list (child 1).
		if(mFlipper.getDisplayedChild() == 0) mFlipper.setDisplayedChild(1);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Backs the download list and also listens for thumbnails on the fragment's behalf.
	 */
	class DownloadAdapter extends BaseAdapter implements HostSession.OnFileThumbnailListener{
		private LayoutInflater mInflater;
		private ArrayList<DownloadItem> mItems;
		
		public DownloadAdapter(Context context, ArrayList<DownloadItem> items){
			mInflater = LayoutInflater.from(context);
			this.mItems = items;
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public DownloadItem getItem(int position) {
			return mItems.get(position);
		}
		
		/**
		 * Removes by object equality, not by position.
		 */
		public void remove(DownloadItem item){
			mItems.remove(item);
		}
		
		public ArrayList<DownloadItem> getItems(){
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
				convertView = mInflater.inflate(R.layout.download_item, null);
				
				viewItem = new ViewItem();
				viewItem.fileName = convertView.findViewById(R.id.itemName);
				viewItem.complText = convertView.findViewById(R.id.downloadCmpl);
				viewItem.fileIcon = convertView.findViewById(R.id.itemIcon);
				viewItem.downloadProgress = convertView.findViewById(R.id.progressBar);
				
				convertView.setTag(viewItem);
			} else {
				viewItem = (ViewItem) convertView.getTag();
			}
			
			FileSystemObject data = mItems.get(position).getDownloadObject();

			// Icons are chosen by exact, case-sensitive matches on the dotted extension, so ".JPG"
			// gets the unknown icon. Anything that is not a file gets the folder icon.
			if(data.getObjectType() == FileSystemObject.FileType.File) {
				if(data.getExtension().equals(".zip") || data.getExtension().equals(".rar") || data.getExtension().equals(".tar")) {
					viewItem.fileIcon.setImageResource(R.drawable.arhive);
				} else if(data.getExtension().equals(".jpg") || data.getExtension().equals(".png") || data.getExtension().equals(".bmp") || data.getExtension().equals(".gif")) {
					// Only a cached thumbnail is used. Without one, the generic image icon shows
					// until onFileThumbnail triggers a redraw.
					Bitmap thumbnail = mHostSession.getFileThumbnailFromCache(data);
					if (thumbnail == null) {
						viewItem.fileIcon.setImageResource(R.drawable.image);
					} else {
						viewItem.fileIcon.setImageBitmap(thumbnail);
					}
				} else if(data.getExtension().equals(".avi") || data.getExtension().equals(".flv") || data.getExtension().equals(".wmv") || data.getExtension().equals(".mp4") || data.getExtension().equals(".3gp")) {
					viewItem.fileIcon.setImageResource(R.drawable.video);
				} else if(data.getExtension().equals(".mp3") || data.getExtension().equals(".wav") || data.getExtension().equals(".ogg") || data.getExtension().equals(".wma")) {
					viewItem.fileIcon.setImageResource(R.drawable.audio);
				} else if(data.getExtension().equals(".html") || data.getExtension().equals(".mht") || data.getExtension().equals(".htm")) {
					viewItem.fileIcon.setImageResource(R.drawable.html);
				} else if(data.getExtension().equals(".txt") || data.getExtension().equals(".ini") || data.getExtension().equals(".cfg")) {
					viewItem.fileIcon.setImageResource(R.drawable.text);
				} else if(data.getExtension().equals(".apk")){
					viewItem.fileIcon.setImageResource(R.drawable.apk);
				} else {
					viewItem.fileIcon.setImageResource(R.drawable.unknown);
				}
			} else {
				viewItem.fileIcon.setImageResource(R.drawable.folder);
			}

			viewItem.fileName.setText(data.getFileName());
			viewItem.downloadProgress.setProgress(mItems.get(position).getProgress());
			
			// At 100 the completion text replaces the progress bar. Any other value shows the bar.
			if(mItems.get(position).getProgress() == 100){
				viewItem.complText.setVisibility(View.VISIBLE);
				viewItem.downloadProgress.setVisibility(View.GONE);
			} else {
				viewItem.complText.setVisibility(View.GONE);
				viewItem.downloadProgress.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}

		class ViewItem {
			TextView fileName;
			ImageView fileIcon;
			TextView complText;
			ProgressBar downloadProgress;
		}

		@Override
		public void onFileThumbnail(String fileName, Bitmap thumbnail) {
			// Any thumbnail redraws the whole list. fileName is not checked against the rows.
			notifyDataSetChanged();
		}
	}
}
