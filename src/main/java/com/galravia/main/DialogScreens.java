/*
 * Shows a dialog listing the remote host's screens by name, each with a preview image loaded on
 * demand, and reports the tapped row to the hosting activity. onCreate asks the current host
 * session for the names, and onScreens wraps them into Screen rows and installs the adapter. The
 * adapter's getView asks the session for a row's preview the first time that row is drawn without
 * one, and onScreenPreview stores the returned bitmap and redraws the list. The screens field and
 * the adapter hold the same list, so a bitmap stored through either shows in the list.
 */
package com.galravia.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galravia.core.HostSession;

import gpp.remote.control.R;

import java.util.ArrayList;
import java.util.List;

public class DialogScreens extends DialogFragment implements HostSession.OnScreensListener,
															HostSession.OnScreenPreviewListener{
	
	//Fields		
	private HostSession session = null;
	/**
	 * The flipper stays on its first child until the names arrive, then shows child 1 when the
	 * host reported no screens and child 2 for the list.
	 */
	private ViewFlipper mFlipper = null;
	private ListView screenList = null;
	private ArrayList<Screen> screens = null;
	private ScreensAdapter adapter = null;
	private OnDialogScreensListener listener = null;
	
	
	/**
	 * screenID receives the tapped row's position, which is also the index used in preview
	 * requests.
	 */
	public interface OnDialogScreensListener{
		public void selectScreen(int screenID);
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
		try{
			listener = (OnDialogScreensListener)activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement OnDialogScreensListener");
        }
	}
	
	
	public static DialogScreens newInstance(){
		return new DialogScreens();
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	   View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_preview_items, null);
		
		mFlipper = (ViewFlipper)v.findViewById(R.id.flipper);
		screenList = (ListView)v.findViewById(R.id.itemsList);
		
		screenList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			
			public boolean onItemLongClick(AdapterView<?> parent, 
					View view, int position,long id) {
				// A long press discards the row's bitmap and clears its request flag, so the row
				// returns to its progress bar and a new preview is requested for the same
				// position.
				adapter.getItem(position).preview = null;
				adapter.getItem(position).getPreview = false;
				adapter.notifyDataSetChanged();
				session.getScreenPreview(position, DialogScreens.this);
				return true;
			}	
		});
		
		screenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, 
					View view, int position, long id) {
		         // The row position is passed on unchanged as the screen id, then the dialog
		         // closes.
		         listener.selectScreen(position);
		         DialogScreens.this.dismiss();			
			}
		});
		
	    return new AlertDialog.Builder(getActivity())
	               .setView(v)
	               .setTitle(R.string.selectMonitorText)
	               .setInverseBackgroundForced(true)
	               .create();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NORMAL, 0);
		setCancelable(true);		
		
		// The names are requested here, and onScreens later relies on screenList and mFlipper,
		// which are set in onCreateDialog.
		session = ((ThisApplication)getActivity().getApplication())
				.getCurrentHostSession();
		session.getScreenList(this);
		
	}

	/**
	 * A fresh row list is built on every reply, so a second reply drops any previews already
	 * loaded. For example, three names give rows 0 to 2 and flipper child 2, and an empty list
	 * gives child 1.
	 */
	public void onScreens(List<String> names) {
		screens = new ArrayList<Screen>();
		
		for(String name:names)
			screens.add(new Screen(name));
			
		adapter = new ScreensAdapter(getActivity(), screens); 
		screenList.setAdapter(adapter);
		
		if(screens.size() == 0) 
			mFlipper.setDisplayedChild(1);
		 else 
			mFlipper.setDisplayedChild(2);				
	}

	/**
	 * num is the row position given in the request, so a preview asked for row 2 lands in
	 * screens.get(2).
	 */
	public void onScreenPreview(int num, Bitmap preview) {
		screens.get(num).preview = preview;
		adapter.notifyDataSetChanged();
	}

	class Screen {		
		public String deviceName = null; 
		public Bitmap preview = null;
		/**
		 * Set once a preview request for this row has been sent, so redraws while it is pending do
		 * not send it again.
		 */
		public boolean getPreview = false;
		
		public Screen(String deviceName) {
			this.deviceName = deviceName;			
		}
	}
	
	class ScreensAdapter extends BaseAdapter {           

	    private LayoutInflater mInflater;
	    private ArrayList<Screen> mItems;


	    public ScreensAdapter(Context context, ArrayList<Screen> items) {
	        mInflater = LayoutInflater.from(context);           
	        mItems = items;
	    }

	    public int getCount() {
	        return mItems.size();
	    }

	    public Screen getItem(int position) {
	        return mItems.get(position);
	    }
	    
	    public ArrayList<Screen> getItems() {
	        return mItems;
	    }

	    public long getItemId(int position) {
	        return position;
	    }


	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A ViewHolder keeps references to children views to avoid unnecessary calls
	        // to findViewById() on each row.
	    	ViewItem viewItem;

	        //When convertView is not null, we can reuse it directly, there is no need
	        //to re-inflate it. We only inflate a new View when the convertView supplied
	        //by ListView is null.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.preview_item, null);

	            // Creates a ViewHolder and store references to the children views
	            viewItem = new ViewItem();
	            viewItem.screenName = (TextView)convertView.findViewById(R.id.itemName);
	            viewItem.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
	            viewItem.screenPreview = (ImageView)convertView.findViewById(R.id.itemPreview);
	            convertView.setTag(viewItem);
	        } else {
	            // Get the ViewHolder back to get fast access to the children views.
	        	viewItem = (ViewItem)convertView.getTag();
	        }	        
	        Screen item = mItems.get(position);
	        
	        // Without a bitmap the row shows the progress bar. The first draw sends the request
	        // and marks the row, and later draws only wait for onScreenPreview to fill preview.
	        if(item.preview == null) {
	        	viewItem.progressBar.setVisibility(ProgressBar.VISIBLE);
	        	viewItem.screenPreview.setVisibility(ImageView.GONE);
	        	if(!item.getPreview) {
	        		session.getScreenPreview(position, DialogScreens.this);
	        		item.getPreview = true;
	        	}	        	
	        } else {
	        	viewItem.progressBar.setVisibility(ProgressBar.GONE);
	        	viewItem.screenPreview.setVisibility(ImageView.VISIBLE);
	        	viewItem.screenPreview
	        		.setImageBitmap(item.preview);
	        }
	        
	        // Assign the name to the TextView
	        viewItem.screenName.setText(mItems.get(position).deviceName);
	        
	        return convertView;
	    }
	    
	    class ViewItem {
	        TextView screenName;
	        ProgressBar progressBar;
	        ImageView screenPreview;
	    }
	}		

}
