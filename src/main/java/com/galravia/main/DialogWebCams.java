/*
 * Shows a dialog listing the host's webcams by name with a preview per row, and passes the tapped
 * row's position to the hosting activity. onCreate asks the current host session for the webcam
 * names, and onWebCams turns them into WebCam rows and installs the adapter. getView requests a
 * row's preview the first time the row is drawn without one, and onPreview stores each returned
 * bitmap by row index and redraws. The webCams field and the adapter share one list, so a bitmap
 * stored through the field appears in the list.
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

public class DialogWebCams extends DialogFragment implements HostSession.OnWebCamPreviewListener,
															 HostSession.OnWebCamsListener{
	//Fields		
	private HostSession session = null;
	/**
	 * The first child stays shown until the names arrive; child 1 means no webcams were reported,
	 * and child 2 shows the list.
	 */
	private ViewFlipper mFlipper = null;
	private ListView webCamList = null;
	private ArrayList<WebCam> webCams = null;
	private WebCamsAdapter adapter = null;
	private OnDialogWebCamsListener listener = null;
	
	
	public interface OnDialogWebCamsListener{
		/**
		 * The parameter receives the webcam's row position.
		 */
		public void selectWebCam(int index);
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
		try{
			listener = (OnDialogWebCamsListener)activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement OnDialogWebCamsistener");
        }
	}
	
	
	public static DialogWebCams newInstance(){
		return new DialogWebCams();
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_preview_items, null);
			
			mFlipper = (ViewFlipper)v.findViewById(R.id.flipper);
			
			webCamList = (ListView)v.findViewById(R.id.itemsList);
			
			webCamList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				
				public boolean onItemLongClick(AdapterView<?> parent, 
						View view, int position,long id) {
					// Clearing both the bitmap and the flag puts the row back to its progress bar
					// before a new preview is requested for this position.
					adapter.getItem(position).preview = null;
					adapter.getItem(position).getPreview = false;
					adapter.notifyDataSetChanged();
					session.getWebCamPreview(position, DialogWebCams.this);
					return true;
				}	
			});
			
			webCamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, 
						View view, int position, long id) {
										
			         // The listener gets the raw row position, the same index used for preview
			         // requests; the dialog then closes.
			         listener.selectWebCam(position);
			         DialogWebCams.this.dismiss();			
				}
			});
			
	    return new AlertDialog.Builder(getActivity())
	               .setView(v)
	               .setTitle(R.string.selectWebCamText)
	               .setInverseBackgroundForced(true)
	               .create();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setCancelable(true);	
		
		// The webcam names are requested here. onWebCams later uses webCamList and mFlipper, which
		// are set in onCreateDialog.
		session = ((ThisApplication)getActivity().getApplication())
		.getCurrentHostSession();
		session.getWebCamsList(this);
		
	}

	/**
	 * The parameter shadows the field, so the rows go into this.webCams, and each reply replaces
	 * all earlier rows and their previews.
	 */
	public void onWebCams(ArrayList<String> webCams) {
		
		this.webCams = new ArrayList<WebCam>();
		for(String webCam:webCams)
			this.webCams.add(new WebCam(webCam));
		
		adapter = new WebCamsAdapter(getActivity(), this.webCams); 
		webCamList.setAdapter(adapter);
		
		// This reads the parameter list, which has the same size as the rows. For example, two
		// names give flipper child 2, and none give child 1.
		if(webCams.size() == 0) 
			mFlipper.setDisplayedChild(1);
		 else 
			mFlipper.setDisplayedChild(2);	
		
	}

	/**
	 * deviceID is the row position sent with getWebCamPreview, so deviceID 1 fills webCams.get(1).
	 * Here the bitmap comes first and the index second.
	 */
	public void onPreview(Bitmap preview, int deviceID) {
		webCams.get(deviceID).preview = preview;
		adapter.notifyDataSetChanged();
	}
	
	public class WebCam {
		public Bitmap preview = null;
		public String deviceName = null;
		/**
		 * Set once a preview request has gone out, so redraws while it is pending do not repeat
		 * it.
		 */
		public boolean getPreview = false;
		
		public WebCam(String deviceName) {
			this.deviceName = deviceName;
		}
	}		
	
	class WebCamsAdapter extends BaseAdapter {           

	    private LayoutInflater mInflater;
	    private ArrayList<WebCam> mItems;


	    public WebCamsAdapter(Context context, ArrayList<WebCam> items) {
	        mInflater = LayoutInflater.from(context);           
	        mItems = items;
	    }

	    public int getCount() {
	        return mItems.size();
	    }

	    public WebCam getItem(int position) {
	        return mItems.get(position);
	    }
	    
	    public ArrayList<WebCam> getItems() {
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
	            viewItem.webCamName = (TextView)convertView.findViewById(R.id.itemName);
	            viewItem.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
	            viewItem.webCamPreview = (ImageView)convertView.findViewById(R.id.itemPreview);
	            convertView.setTag(viewItem);
	        } else {
	            // Get the ViewHolder back to get fast access to the children views.
	        	viewItem = (ViewItem)convertView.getTag();
	        }

	        WebCam item = mItems.get(position);
	        
	        // The first draw without a bitmap sends the request and marks the row, and later draws
	        // keep the progress bar until onPreview stores the image.
	        if(item.preview == null) {
	        	viewItem.progressBar.setVisibility(ProgressBar.VISIBLE);
	        	viewItem.webCamPreview.setVisibility(ImageView.GONE);
	        	if(!item.getPreview){
	        		session.getWebCamPreview(position, DialogWebCams.this);
	        		item.getPreview = true;
	        	}	        	
	        } else {
	        	viewItem.progressBar.setVisibility(ProgressBar.GONE);
	        	viewItem.webCamPreview.setVisibility(ImageView.VISIBLE);
	        	viewItem.webCamPreview
	        		.setImageBitmap(item.preview);
	        }
	        
	        // Assign the name to the TextView
	        viewItem.webCamName.setText(mItems.get(position).deviceName);
	        
	        return convertView;
	    }	    
	    
	    class ViewItem {
	        TextView webCamName;
	        ProgressBar progressBar;
	        ImageView webCamPreview;
	    }
	}	
}
