/*
 * Fragment that downloads files and folders from the current host session one at a time and shows
 * their progress in a swipeable list. addDownload appends an item to both the shown list and the
 * queue, and starts it only if the queue was empty. Each DownloadItem receives the session's
 * callbacks, writes the bytes under the external storage Download folder and posts list refreshes
 * through its Handler. When an item finishes or is cancelled, next removes it from the queue and
 * starts the first remaining one. The queue is changed only inside methods or blocks locked on the
 * fragment.
 */
package com.galravia.filemanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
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

import com.galravia.core.FSObject;
import com.galravia.core.HostSession;
import com.galravia.main.ThisApplication;
import com.haarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.haarman.listviewanimations.itemmanipulation.SwipeDismissListViewTouchListener;
import com.haarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import gpp.remote.control.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadManager extends Fragment 
{
	/**
	 * Adapter over the shown downloads, drawing an icon, the name and either a progress bar or a
	 * completed label.
	 */
	class DownloadAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private ArrayList<DownloadItem> mItems;
		
		class ViewItem
		{
			TextView fileName;
			TextView complText;
			ImageView fileIcon;
			ProgressBar downloadProgress;
		}
		
		public DownloadAdapter(Context context, ArrayList<DownloadItem> items)
		{
			mInflater = LayoutInflater.from(context);
			mItems = items;
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public DownloadItem getItem(int position) {
			return mItems.get(position);
		}
	
		public void remove(DownloadItem item) {
			mItems.remove(item);
		}
		
		public ArrayList<DownloadItem> getItems() {
			return mItems;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewItem vItem;
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.download_item, null);
				vItem = new ViewItem();
				vItem.fileName = ((TextView)convertView.findViewById(R.id.itemName));
				vItem.complText = ((TextView)convertView.findViewById(R.id.downloadCmpl));
				vItem.fileIcon = ((ImageView)convertView.findViewById(R.id.itemIcon));
				vItem.downloadProgress = ((ProgressBar)convertView.findViewById(R.id.progressBar));
				convertView.setTag(vItem);
			}
			else
				vItem = (ViewItem)convertView.getTag();
			FSObject dirItem = mItems.get(position).getFSObject();
			if (dirItem.type == FSObject.FileType.File)
			{
				// A thumbnail wins; otherwise the icon follows an exact match on the lowercase
				// extension with its dot, so ".JPG" falls to the unknown icon.
				if(dirItem.thumbnail != null)
					vItem.fileIcon.setImageBitmap(dirItem.thumbnail);
				else
				{
					if(dirItem.extention.equals(".zip") || dirItem.extention.equals(".rar") || 
					   dirItem.extention.equals(".tar"))
						vItem.fileIcon.setImageResource(R.drawable.arhive);
					else if ( dirItem.extention.equals(".jpg") || dirItem.extention.equals(".png") ||
							  dirItem.extention.equals(".bmp") || dirItem.extention.equals(".gif"))
						vItem.fileIcon.setImageResource(R.drawable.image);
					else if ( dirItem.extention.equals(".avi") || dirItem.extention.equals(".flv") || 
							  dirItem.extention.equals(".wmv") || dirItem.extention.equals(".mp4") || 
							  dirItem.extention.equals(".3gp"))
						vItem.fileIcon.setImageResource(R.drawable.video);
					else if ( dirItem.extention.equals(".mp3") || dirItem.extention.equals(".wav") || 
							  dirItem.extention.equals(".ogg") || dirItem.extention.equals(".wma"))
						vItem.fileIcon.setImageResource(R.drawable.audio);
					else if ( dirItem.extention.equals(".html") || dirItem.extention.equals(".mht") || 
							  dirItem.extention.equals(".htm"))
						vItem.fileIcon.setImageResource(R.drawable.html);
					else if ( dirItem.extention.equals(".txt") || dirItem.extention.equals(".ini") || 
							  dirItem.extention.equals(".cfg"))
						vItem.fileIcon.setImageResource(R.drawable.text);
					else if (dirItem.extention.equals(".apk"))
						vItem.fileIcon.setImageResource(R.drawable.apk);
					else
						vItem.fileIcon.setImageResource(R.drawable.unknown);						
				}
			}
			else
				vItem.fileIcon.setImageResource(R.drawable.folder);
			vItem.fileName.setText(dirItem.fileName);
			vItem.downloadProgress.setProgress(mItems.get(position).getProgress());
			// At 100 the bar is hidden and the completed label shown; below that it is the
			// reverse.
			if (mItems.get(position).getProgress() == 100)
			{
				vItem.complText.setVisibility(View.VISIBLE);
				vItem.downloadProgress.setVisibility(View.GONE);
			}
			else
			{
				vItem.complText.setVisibility(View.GONE);
				vItem.downloadProgress.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	
	
	/**
	 * One queued download, acting as the session listener for a single file or for a whole folder.
	 */
	class DownloadItem implements HostSession.OnFileDownloadListener, HostSession.OnFolderDownloadListener
	{
		/**
		 * Bound to the looper of the thread that creates the item, so refreshes posted from the
		 * download callbacks run there.
		 */
		private Handler handler = new Handler();
		
		private int 			mProgress = 0;
		private File 			mFile = null;
		private long 			mReceivedBytes = 0;
		private FileOutputStream mFileStream = null;
		
		private FSObject 		mObject = null;
		private long 			mObjectSize = 0;
		/**
		 * True from start until finish or cancel; the swipe handler uses it to decide between
		 * cancelling the session and dropping the item from the queue.
		 */
		private boolean 		mInProgress = false;
		
		public DownloadItem(FSObject data) {
			mObject = data;
		}
		
		public FSObject getFSObject() {
			return mObject;
		}
		public File getFile() {
			return mFile;
		}
		public int getProgress() {
			return mProgress;
		}
		public boolean inProgress() {
			return mInProgress;
		}
		
		public DownloadItem start()
		{
			mInProgress = true;
			switch(mObject.type)
			{
				case File:
					// The output file is opened before the request so the first onDownload has a
					// stream; for a folder the session asks for each file through onCreateFile.
					onCreateFile(mObject.fileName);
					mObjectSize = mObject.size;
					mHostSession.downloadFile(mObject, this);
					break;
				case Folder:
					mHostSession.downloadFolder(mObject, this, this);
					break;
			}
			return this;
		}
		@Override
		public void onDownload(byte[] data)
		{
			try{
				mFileStream.write(data);
				mReceivedBytes += data.length;
				// Example: 512 of 2048 bytes gives 25. For a folder mObjectSize is the folder
				// total from onDownloadFolderSize, so progress runs across all its files.
				mProgress = (int)(mReceivedBytes * 100 / mObjectSize);
				handler.post(new Runnable() {
		            public void run() {
		            	mAdapter.notifyDataSetChanged();
		            }
		        });
				// At the expected total the stream closes; only a single file moves the queue on
				// here, while a folder waits for onFinish.
				if (mObjectSize == mReceivedBytes) 
				{	
					mFileStream.close();
					mFileStream = null;
					if(mObject.type == FSObject.FileType.File)
					{
						mInProgress = false;
						next(this);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onCancel() 
		{
			try {
				// A folder cancelled before its first file has no stream yet.
				if (mFileStream != null)
					mFileStream.close();
				mFileStream = null;
				mInProgress = false;
				next(this);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onDownloadFolderSize(long size) {
			mObjectSize = size;
		}
		
		@Override
		public void onFinish()
		{
			mInProgress = false;
			next(this);
		}
		@Override
		public void onCreateFile(String path) 
		{
			try {
				// Paths come from the host, so each is resolved and checked to stay inside the
				// Download folder; a rejected path leaves mFile unchanged and opens no stream.
				mFile = resolveDownloadPath(path);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			mFile.mkdirs();
			// An existing entry at the target is deleted so the download starts from a new empty
			// file.
			if(mFile.exists())
				mFile.delete();
			try {
				// A folder sends one file after another; the previous file's stream is closed first.
				if (mFileStream != null)
					mFileStream.close();
				mFile.createNewFile();
				mFileStream = new FileOutputStream(mFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onCreateDirectory(String path) {
			try {
				resolveDownloadPath(path).mkdir();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Joins path to the external storage Download folder and compares canonical forms, so ".."
	 * segments and symlinks are resolved first. Example: "a/../../x" resolves to a sibling of
	 * Download and throws IOException, while "a/b.txt" is returned as Download/a/b.txt.
	 */
	private File resolveDownloadPath(String path) throws IOException
	{
		File base = new File(Environment.getExternalStorageDirectory().toString()+"/Download");
		File target = new File(base, path);
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
			throw new IOException("Path outside download folder: " + path);
		return target;
	}
	
	
	private HostSession mHostSession = null;
	private ViewFlipper mFlipper = null;
	private ListView mDownloadList = null;
	private DownloadAdapter mAdapter = null;
	/**
	 * Every item shown in the list, whether finished or not.
	 */
	private ArrayList<DownloadItem> mDownloadItems = new ArrayList<DownloadItem>();
	/**
	 * Pending downloads in order; the first entry is the running one.
	 */
	private ArrayList<DownloadItem> mScheduledItems = new ArrayList<DownloadItem>();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mHostSession = ((ThisApplication)getActivity().getApplication()).getCurrentHostSession();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.download_manager, container, false);
		mFlipper = ((ViewFlipper)v.findViewById(R.id.flipper));
		mDownloadList = ((ListView)v.findViewById(R.id.downList));
		// Swipe to remove: a running item is cancelled on the session, and a waiting one is taken
		// out of the queue.
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mDownloadList, new OnDismissCallback()
		{
			@Override
			public void onDismiss(AbsListView listView, int[] reverseSortedPositions) 
			{
				// Positions arrive highest first, so removing one never shifts the index of those
				// still to come.
				for (int position : reverseSortedPositions)
				{
					synchronized (DownloadManager.this)
					{
						if(mAdapter.getItem(position).inProgress())
							mHostSession.cancelDownload();
						else
							mScheduledItems.remove(mAdapter.getItem(position));
					}
					mAdapter.remove(mAdapter.getItem(position));
					mAdapter.notifyDataSetChanged();
					// With the list empty, the sliding menu is toggled and the flipper goes back
					// to its empty child.
					if(mAdapter.getItems().size() == 0)
					{
						((SlidingFragmentActivity)getActivity()).toggle();
						mFlipper.setDisplayedChild(0);
					}
				}
			}
		});
		mDownloadList.setOnTouchListener(touchListener);
		mDownloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long id) 
			{
				// Only completed items open, through ACTION_VIEW with a MIME type guessed from the
				// file name; a toast is shown when no app handles it.
				if (mAdapter.getItem(pos).getProgress() == 100)
				{
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(mAdapter.getItem(pos).mFile), getMimeType(mAdapter.getItem(pos).mFile.getAbsolutePath().toLowerCase()));
					try{
						startActivity(intent);
					}catch(ActivityNotFoundException e){
						Toast.makeText(getActivity(), "No handler for this type of file.", 4000).show();
					}
				}
			}
		});
		mAdapter = new DownloadAdapter(getActivity(), mDownloadItems);
        SwingLeftInAnimationAdapter animAdapter = new SwingLeftInAnimationAdapter(mAdapter);
        animAdapter.setAbsListView(mDownloadList);
        
		mDownloadList.setAdapter(animAdapter);
		return v;
	}
	
	/**
	 * Takes the text after the last dot as the extension, so "a.tar.gz" gives "gz"; a name with no
	 * dot passes the whole string. The result is null for an unknown extension.
	 */
	private String getMimeType(String url) 
	{
		String type = null;
		String[] name = url.split("\\.");
	    String extension = name[name.length-1];
	    if (extension != null) 
	    {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    return type;
	}
	
	public synchronized void addDownload(FSObject selected)
	{
		// Downloads are refused only when the storage state is MEDIA_REMOVED.
		if (Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState())) 
			Toast.makeText(getActivity(), "Without a sdcard. Downloading is not possible.", Toast.LENGTH_SHORT).show();
		else
		{
			DownloadItem newItem = new DownloadItem(selected);
			// An empty queue means nothing is running, so the new item starts at once; otherwise
			// next starts it later.
			if (mScheduledItems.size() == 0 )
				newItem.start();
			// The first item switches the flipper from the empty view to the list.
			if(mDownloadItems.size() == 0)
				mFlipper.setDisplayedChild(1);
			mDownloadItems.add(newItem);
			mScheduledItems.add(newItem);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	// Drops the finished item and starts the next scheduled one. It runs on the download callback
	// thread, so it shares the object's lock with addDownload and the swipe removal.
	private synchronized void next(DownloadItem finishedItem)
	{
		mScheduledItems.remove(finishedItem);
		// Only the first remaining item is started; the break leaves the others queued.
		Iterator<DownloadItem> iter = mScheduledItems.iterator();
		while(iter.hasNext()) {
			DownloadItem item = iter.next();
			item.start();
			break;
		}
	}
}
