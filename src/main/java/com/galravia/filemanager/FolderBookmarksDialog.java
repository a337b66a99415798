/*
 * Shows the current host's folder bookmarks in a dialog. onCreate asks the hub session for the
 * bookmarks of the current host and passes this fragment as the listener. onCreateDialog builds
 * the list and its click handlers. onReturnBookmarks then wraps the received list in an adapter
 * and flips the view to the empty or list page. A tap opens the bookmark's folder in the hosting
 * ActivityFileManager. A long press, once confirmed, deletes the bookmark on the hub and from the
 * shown list.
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

/**
 * Receives the bookmark list through HubSession.OnBookmarksListener.
 */
public class FolderBookmarksDialog extends DialogFragment implements HubSession.OnBookmarksListener {
	
	private GalraViaApplication mApplication;
	private HubSession mHubSession = null;
	private HostSession mHostSession = null;
	private ListView mBookmarksList = null;
	private ViewFlipper mFlipper = null;
	/**
	 * Stays null until onReturnBookmarks runs. The item listeners only fire on rows the adapter
	 * has produced, so they always see it set.
	 */
	private BookmarksAdapter mAdapter = null;
	
	public static FolderBookmarksDialog newInstance() {
		return new FolderBookmarksDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated without a parent because the AlertDialog built below supplies the container
		// through setView.
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_bookmarks, null);
		mFlipper = (ViewFlipper)v.findViewById(R.id.flipper);
		mBookmarksList = (ListView)v.findViewById(R.id.bookmarksList);
		// Tapping a row loads that bookmark's path in the hosting activity and closes the dialog.
		// The cast means this dialog only works inside ActivityFileManager.
		mBookmarksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((ActivityFileManager)getActivity()).getFilesList(mAdapter.getItem(position).getPath());
				FolderBookmarksDialog.this.dismiss();
			}
		});
		
		// A long press asks for confirmation before deleting. The row position is captured as
		// final so the Yes handler can use it later.
		mBookmarksList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
					long id) {
				AlertDialog.Builder questionDialog = new AlertDialog.Builder(getActivity());
				questionDialog.setTitle(R.string.attentionText);
				questionDialog.setMessage(R.string.doWantDelText);
				questionDialog.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes the bookmark on the hub by its id, then drops the same position
						// from the adapter's backing list. That list is the one handed to
						// onReturnBookmarks, and notifyDataSetChanged redraws the rows.
						mHubSession.removeBookmark(mAdapter.getItem(position).getId());
						mAdapter.getItems().remove(position);
						mAdapter.notifyDataSetChanged();
					}
				});
				questionDialog.setNegativeButton(R.string.noText, null);
				questionDialog.show();
				
				// Returning true consumes the long press, so the row's click handler does not also
				// fire and close the dialog.
				return true;
			}
		});
		
		return new AlertDialog.Builder(getActivity())
		.setView(v)
		.setTitle(R.string.bookmarksText)
		.setInverseBackgroundForced(true)
		.create();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = ((GalraViaApplication)getActivity().getApplication());
		mHostSession = mApplication.getCurrentHostSession();
		mHubSession = mApplication.getCurrentHubSession();
		// Bookmarks are fetched per host, keyed by the current host session's host id. The reply
		// arrives in onReturnBookmarks.
		mHubSession.getBookmarks(mHostSession.getHost().getHostId(), this);
	}

	@Override
	public void onReturnBookmarks(final ArrayList<Bookmark> bookmarks) {
		// The dialog may be closed before the list arrives, leaving no activity for the adapter.
		if (getActivity() == null)
			return;
		// The adapter holds the received list itself rather than a copy, which is why the delete
		// handler can edit it through getItems.
		mAdapter = new BookmarksAdapter(getActivity(), bookmarks);
		mBookmarksList.setAdapter(mAdapter);
		
		// The flipper starts on child 0 until this reply comes. Child 1 is the empty page and
		// child 2 the list.
		if(bookmarks.size() == 0) {
			mFlipper.setDisplayedChild(1);
		} else {
			mFlipper.setDisplayedChild(2);
		}
	}
	
	class BookmarksAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Bookmark> mItems;
		
		public BookmarksAdapter(Context context, ArrayList<Bookmark> items){
			mInflater = LayoutInflater.from(context);
			this.mItems = items;
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Bookmark getItem(int position) {
			return mItems.get(position);
		}
		
		public ArrayList<Bookmark> getItems(){
			return mItems;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they shift after a delete.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewItem viewItem = null;
			
			// Rows are inflated once and reused. The ViewItem tag caches the two text views so
			// recycled rows skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.bookmark_item, null);
				
				viewItem = new ViewItem();
				viewItem.bookmarkName = (TextView) convertView.findViewById(R.id.bookmarkName);
				viewItem.bookmarkPath = (TextView) convertView.findViewById(R.id.bookmarkPath);
				
				convertView.setTag(viewItem);
			} else {
				viewItem = (ViewItem) convertView.getTag();
			}

			Bookmark item = mItems.get(position);
			
			viewItem.bookmarkName.setText(item.getDescription());
			viewItem.bookmarkPath.setText(item.getPath());
			
			return convertView;
		}
		
		class ViewItem {
			TextView bookmarkName;
			TextView bookmarkPath;
		}
	}
}
