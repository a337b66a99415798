/*
 * Dialog that lists the bookmarks of the current host and lets the user open or delete one. The
 * bookmarks are requested from the hub session in onCreate and arrive later through
 * onReturnBookmarks, which builds the adapter and switches the flipper from its initial child.
 * Tapping an item passes its path to the hosting ActivityFileManager and closes the dialog. A long
 * press asks for confirmation, then removes the bookmark on the hub and from the local list.
 */
package com.galravia.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galravia.core.Bookmark;
import com.galravia.core.HostSession;
import com.galravia.core.HubSession;
import com.galravia.main.GalraViaApplication;

import gpp.remote.control.R;

import java.util.ArrayList;

public class DialogBookmarks extends DialogFragment implements HubSession.OnBookmarksListener
{
	/**
	 * Both sessions come from the two-argument constructor or, when null, from the application in
	 * onCreate.
	 */
	private HubSession 		mHubSession = null;
	private HostSession 	mHostSession = null;
	
	private ListView 		mBookmarksList = null;
	private ViewFlipper 	mFlipper = null;
	private BookmarksAdapter 	mAdapter = null;
	
	// The system re-creates the fragment through this constructor; onCreate then takes the
	// sessions from the application.
	public DialogBookmarks() 
	{
	}
	
	/**
	 * Sessions given here skip the lookup in onCreate.
	 */
	public DialogBookmarks(HostSession hostSession, HubSession hubSession) 
	{
		mHostSession = hostSession; 
		mHubSession = hubSession;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// The view is inflated before the list arrives, so the list has no adapter and the flipper
		// shows its first child until onReturnBookmarks runs.
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_bookmarks, null);
		mFlipper = ((ViewFlipper)v.findViewById(R.id.flipper));
		mBookmarksList = ((ListView)v.findViewById(R.id.bookmarksList));
		mBookmarksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,long id) {
				((ActivityFileManager)getActivity()).setBookmark(mAdapter.getItem(pos).path);
				dismiss();
			}
		});
		mBookmarksList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,final int position, long id) {
				AlertDialog.Builder questionDialog = new AlertDialog.Builder(getActivity());
				questionDialog.setTitle(R.string.attentionText);
				questionDialog.setMessage(R.string.doWantDelText);
				questionDialog.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// position was captured at the long press; the hub removal uses the
						// bookmark id, while the local list is trimmed by index.
						mHubSession.removeBookmark(mAdapter.getItem(position).bookmark_id);
						// getItems returns the adapter's own list, so removing from it changes
						// what the list shows once notified.
						mAdapter.getItems().remove(position);
						mAdapter.notifyDataSetChanged();
					}
				});
				questionDialog.setNegativeButton(R.string.noText, null);
				questionDialog.show();
				// Consumes the long press, so the click does not also pick the bookmark.
				return true;
			}
		});
		return new AlertDialog.Builder(getActivity()).setView(v).setTitle(R.string.bookmarksText).setInverseBackgroundForced(true).create();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (mHostSession == null)
			mHostSession = ((GalraViaApplication)getActivity().getApplication()).getCurrentHostSession();
		if (mHubSession == null)
			mHubSession = ((GalraViaApplication)getActivity().getApplication()).getCurrentHubSession();
		// With no current session there is nothing to list, so the dialog closes.
		if (mHostSession == null || mHubSession == null)
			dismiss();
		else
			mHubSession.getBookmarks(mHostSession.getHost().host_id, this);
	}

	@Override
	public void onReturnBookmarks(ArrayList<Bookmark> items) 
	{
		// The dialog may be closed before the list arrives, leaving no activity for the adapter.
		if (getActivity() == null)
			return;
		// A new adapter is built on each reply, wrapping the list passed in without a copy.
		mAdapter = new BookmarksAdapter(getActivity(), items);
		mBookmarksList.setAdapter(mAdapter);
		// Child 1 shows the empty state and child 2 the list.
		if (items.size() == 0)
			mFlipper.setDisplayedChild(1);
		else
			mFlipper.setDisplayedChild(2);
	}
	
	/**
	 * Adapter over the bookmark list, showing each bookmark's description and path.
	 */
	class BookmarksAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private ArrayList<Bookmark> mItems;
		
		class ViewItem
		{
			TextView bookmarkName;
			TextView bookmarkPath;
		}
		
		public BookmarksAdapter(Context context, ArrayList<Bookmark> items)
		{
			mInflater = LayoutInflater.from(context);
			mItems = items;
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Bookmark getItem(int position) {
			return mItems.get(position);
		}

		public ArrayList<Bookmark> getItems() {
			return mItems;
		}
		
		@Override
		public long getItemId(int position) {
			// Row position doubles as the id, so ids shift after a removal.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewItem vItem;
			// Rows are recycled: a new row stores its text views in a ViewItem tag, and a reused
			// row takes them back from the tag.
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.bookmark_item, null);
				vItem = new ViewItem();
				vItem.bookmarkName = ((TextView)convertView.findViewById(R.id.bookmarkName));
				vItem.bookmarkPath = ((TextView)convertView.findViewById(R.id.bookmarkPath));
				convertView.setTag(vItem);
			}
			else
				vItem = (ViewItem)convertView.getTag();
			Bookmark bookmarkItem = mItems.get(position);
			vItem.bookmarkName.setText(bookmarkItem.descr);
			vItem.bookmarkPath.setText(bookmarkItem.path);
			return convertView;
		}
	}
}
