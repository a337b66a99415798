package gpp.remote.viewer.services.webcams;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.core.sessions.HostSession.OnWebCamPreviewListener;
import gpp.remote.viewer.core.sessions.HostSession.OnWebCamsListener;

import java.util.ArrayList;

/**
 * Lists the host's webcams with lazily loaded previews. Tapping a row passes its position to the
 * parent fragment, or the activity when there is none, as the webcam index.
 */
public class DialogWebCamsFragment extends DialogFragment implements
        OnWebCamPreviewListener,
        OnWebCamsListener {

    public interface OnSelectedWebCamsListener {
        void selectWebCam(int index);
    }

    private HostSession session = null;
    private ViewFlipper mFlipper = null;
    private ListView webCamList = null;
    private ArrayList<WebCam> webCams = null;
    private WebCamsAdapter adapter = null;
    private OnSelectedWebCamsListener listener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment, or else the hosting activity, must implement
        // OnSelectedWebCamsListener. Attaching to any other fails right away.
        try {
            listener = (OnSelectedWebCamsListener) (getParentFragment() != null ? getParentFragment() : activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSelectedWebCamsListener");
        }
    }

    public static DialogWebCamsFragment newInstance() {
        return new DialogWebCamsFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The flipper stays on child 0 until the list arrives. Child 1 is the empty state and
        // child 2 is the list.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_preview_items, null);
        mFlipper = v.findViewById(R.id.flipper);
        webCamList = v.findViewById(R.id.itemsList);
        webCamList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing the preview brings back the spinner until onPreview delivers a fresh
                // image.
                adapter.getItem(position).preview = null;
                adapter.getItem(position).getPreview = false;
                adapter.notifyDataSetChanged();
                session.getWebCamPreview(position);
                return true;
            }
        });
        webCamList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position equals the host's webcam index because the adapter keeps the order
                // in which the host listed them.
                listener.selectWebCam(position);
                dismiss();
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
        session = HostSession.getInstance();
        session.addOnWebCamsListeners(this);
        session.addOnWebCamPreviewListeners(this);
        // The reply touches webCamList and mFlipper. It therefore has to arrive after
        // onCreateDialog has inflated them.
        session.getWebCamsList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        session.removeOnWebCamsListeners(this);
        session.removeOnWebCamPreviewListeners(this);
    }

    @Override
    public void onPreview(Bitmap preview, int deviceID) {
        // deviceID is the list position that was passed to getWebCamPreview.
        webCams.get(deviceID).preview = preview;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWebCams(ArrayList<String> webcams) {
        // Each reply rebuilds the list and adapter. Previews are requested as rows are drawn.
        webCams = new ArrayList<WebCam>();
        for(String item: webcams){
            webCams.add(new WebCam(item));
        }
        adapter = new WebCamsAdapter(getActivity(), webCams);
        webCamList.setAdapter(adapter);
        if (webcams.size() == 0) {
            mFlipper.setDisplayedChild(1);
        } else {
            mFlipper.setDisplayedChild(2);
        }
    }

    /**
     * Adapter class
     */
    class WebCamsAdapter extends BaseAdapter {
        /**
         * Holds the row's child views in the view tag so a recycled row skips findViewById.
         */
        class ViewItem {
            TextView webCamName;
            ProgressBar progressBar;
            ImageView webCamPreview;
        }

        private LayoutInflater mInflater;
        private ArrayList<WebCam> mItems = null;

        public WebCamsAdapter(Context context, ArrayList<WebCam> items) {
            mInflater = LayoutInflater.from(context);
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public WebCam getItem(int position) {
            return mItems.get(position);
        }

        public ArrayList<WebCam> getItems() {
            return mItems;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewItem viewItem;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preview_item, null);
                viewItem = new ViewItem();
                viewItem.webCamName = convertView.findViewById(R.id.itemName);
                viewItem.progressBar = convertView.findViewById(R.id.progressBar);
                viewItem.webCamPreview = convertView.findViewById(R.id.itemPreview);
                convertView.setTag(viewItem);
            } else {
                viewItem = (ViewItem) convertView.getTag();
            }

            WebCam item = mItems.get(position);
            if (item.preview == null) {
                viewItem.progressBar.setVisibility(View.VISIBLE);
                viewItem.webCamPreview.setVisibility(View.GONE);
                // getView runs many times per row, so the flag limits each item to one preview
                // request while its image is pending.
                if (!item.getPreview) {
                    session.getWebCamPreview(position);
                    item.getPreview = true;
                }
            } else {
                viewItem.progressBar.setVisibility(View.GONE);
                viewItem.webCamPreview.setVisibility(View.VISIBLE);
                viewItem.webCamPreview.setImageBitmap(item.preview);
            }
            viewItem.webCamName.setText(mItems.get(position).deviceName);
            return convertView;
        }
    }

    /**
     * getPreview is true once a preview has been requested for this camera, whether or not the
     * image has arrived.
     */
    public class WebCam {
        public String deviceName = null;
        public Bitmap preview = null;
        public boolean getPreview = false;

        public WebCam(String deviceName){
            this.deviceName = deviceName;
        }
    }
}
