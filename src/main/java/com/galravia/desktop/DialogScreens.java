/*
 * Lets the user pick one of the host's screens from a list that shows a preview image per entry,
 * and reports the choice to the hosting activity. onCreate asks the session for screen names, and
 * onScreens wraps each in a Screen, binds them to a ScreensAdapter and flips to the empty or list
 * child. The adapter requests each preview the first time its row is drawn, and onScreenPreview
 * stores the bitmap and redraws. A row's position is the screen index for preview requests and for
 * selectScreen. A long press re-requests that preview; a tap selects the screen and closes the
 * dialog.
 */
package com.galravia.desktop;

import android.annotation.SuppressLint;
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
import com.galravia.main.GalraViaApplication;

import gpp.remote.control.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class DialogScreens extends DialogFragment implements HostSession.OnScreensListener, HostSession.OnScreenPreviewListener {

	/**
	 * Must be implemented by the activity that shows this dialog. index is the row position, which
	 * follows the order of names passed to onScreens.
	 */
	public interface OnDialogScreensListener {
		void selectScreen(int index);
	}
	
	private HostSession session = null;

	private ViewFlipper mFlipper = null;

    private ListView screenList = null;

    private ArrayList<Screen> screens = null;

    private ScreensAdapter adapter = null;

    private OnDialogScreensListener listener = null;

	@Override	
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		try {
			// Fails as soon as the dialog is attached when the activity lacks the listener, with a
			// message naming the activity, instead of on the first tap.
			this.listener = (OnDialogScreensListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()	+ " must implement OnDialogScreensListener");
		}
	}

	public static DialogScreens newInstance() {
		
		return new DialogScreens();
	}

	@SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_preview_items, null);

        this.mFlipper = (ViewFlipper) v.findViewById(R.id.flipper);

        this.screenList = (ListView) v.findViewById(R.id.itemsList);
        this.screenList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Clearing both the bitmap and the requested flag puts the row back into its
                // progress-bar state on the next redraw.
                DialogScreens.this.adapter.getItem(position).preview = null;
                DialogScreens.this.adapter.getItem(position).getPreview = false;
                DialogScreens.this.adapter.notifyDataSetChanged();

                // Asks for a new preview at once; the reply comes back through onScreenPreview
                // with this same position as index.
                DialogScreens.this.session.getScreenPreview(position, DialogScreens.this);

                // Consumes the long press, so the click does not also select the screen.
                return true;
            }

        });
        this.screenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

                // Passes the row position straight through as the screen index, then closes the
                // dialog.
                DialogScreens.this.listener.selectScreen(position);
                DialogScreens.this.dismiss();
            }

        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setView(v)
            .setTitle(R.string.selectMonitorText)
            .setInverseBackgroundForced(true);

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, 0);
        setCancelable(true);

        session = ((GalraViaApplication)this.getActivity().getApplication()).getCurrentHostSession();
        this.session.getScreenList(this);
    }

    @Override
    public void onScreens(List<String> list) {

        // The dialog may be closed before the list arrives, leaving no activity for the adapter.
        if (getActivity() == null)
            return;
        // Each call replaces the whole list and adapter, so previews already loaded are dropped
        // and requested again as rows draw.
        this.screens = new ArrayList<>();
        for (String s : list)
            this.screens.add(new Screen(s));

        this.adapter = new ScreensAdapter(getActivity(), this.screens);
        this.screenList.setAdapter(this.adapter);

        // Child 1 is shown for an empty list and child 2 otherwise; for example, two names give
        // two rows and child 2.
        if (this.screens.size() == 0)
            this.mFlipper.setDisplayedChild(1);
        else
            this.mFlipper.setDisplayedChild(2);
    }

    @Override
    public void onScreenPreview(int index, Bitmap preview) {

        // screens.get throws for an index past the end, so this relies on the index matching a
        // position in the current list.
        this.screens.get(index).preview = preview;
        this.adapter.notifyDataSetChanged();
    }

    class Screen {

        public String deviceName = null;
        public Bitmap preview = null;
        /**
         * Set once a preview request is sent for this screen, so redraws while the reply is
         * pending do not send another.
         */
        public boolean getPreview = false;

        public Screen(String deviceName) {

            this.deviceName = deviceName;
        }
    }

    class ScreensAdapter extends BaseAdapter {

        /**
         * The same list object as DialogScreens.screens, so bitmaps stored by onScreenPreview
         * appear here after notifyDataSetChanged.
         */
        private ArrayList<Screen> mItems;
        private LayoutInflater mInflater;

        public ScreensAdapter(Context context, ArrayList<Screen> items) {

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItems = items;
        }

        @Override
        public int getCount() {

            return mItems.size();
        }

        @Override
        public Screen getItem(int position) {

            return mItems.get(position);
        }

        public ArrayList<Screen> getItems() {

            return this.mItems;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, matching how the rest of the dialog treats a
            // position as the screen index.
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewItem viewItem = null;

            // Recycled rows keep their ViewItem in the view tag, so the findViewById lookups run
            // only when a row is first inflated.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.preview_item, null);

                viewItem = new ViewItem();

                viewItem.screenName = (TextView) convertView.findViewById(R.id.itemName);
                viewItem.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                viewItem.screenPreview = (ImageView) convertView.findViewById(R.id.itemPreview);

                convertView.setTag(viewItem);
            }
            else
                viewItem = (ViewItem) convertView.getTag();

            Screen item = mItems.get(position);
            // Without a bitmap the row shows the progress bar. It requests the preview by position
            // only if no request is already pending.
            if (item.preview == null)
            {
                viewItem.progressBar.setVisibility(View.VISIBLE);
                viewItem.screenPreview.setVisibility(View.GONE);

                // Request the preview only once per item
                if(!item.getPreview) {
                    DialogScreens.this.session.getScreenPreview(position, DialogScreens.this);
                    item.getPreview = true;
                }
            }
            else
            {
                viewItem.progressBar.setVisibility(View.GONE);
                viewItem.screenPreview.setVisibility(View.VISIBLE);
                viewItem.screenPreview.setImageBitmap(item.preview);
            }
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
