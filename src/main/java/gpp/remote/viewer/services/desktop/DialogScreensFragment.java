/*
 * Lets the user pick one of the host's monitors from a dialog listing each screen with a preview
 * image. The screen names are requested from the session singleton once the activity exists.
 * onScreens builds one ScreenItem per name and a new adapter over that same list. The adapter asks
 * the session for each missing preview when its row is first drawn, and onScreenPreview stores the
 * bitmap in the matching item and redraws. A tap passes the index to the parent fragment and
 * closes the dialog; a long press clears and re-requests that preview.
 */
package gpp.remote.viewer.services.desktop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;

import java.util.ArrayList;
import java.util.List;

public class DialogScreensFragment extends DialogFragment implements HostSession.OnScreensListListener, HostSession.OnScreenPreviewListener {

    public static final String TAG = "screens_dialog";

    /**
     * Flipper child shown until the screen list arrives.
     */
    private static final int LOAD_LIST_LAYOUT  = 0x00;

    private static final int LIST_LAYOUT  = 0x01;

    /**
     * Flipper child shown when the host reports no screens.
     */
    private static final int LIST_EMPTY_LAYOUT  = 0x02;

    private HostSession mHostSession = null;
    private ViewFlipper mFlipper = null;
    private ListView mScreenList = null;
    private ArrayList<ScreenItem> mScreenItems = null;
    private ScreensAdapter mScreensAdapter = null;

    private OnDialogScreensListener mOnDialogScreensListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is the parent fragment, not the activity, so this dialog has to be
            // shown from a fragment's child manager; a parent of another type throws
            // ClassCastException.
            mOnDialogScreensListener = (OnDialogScreensListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDialogScreensListener");
        }
    }

    public static DialogScreensFragment newInstance() {
        return new DialogScreensFragment();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(mHostSession != null) {
            mHostSession.removeOnScreensListListeners(this);
            mHostSession.removeOnScreenPreviewListeners(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A theme of 0 keeps the default theme for the normal style.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        setCancelable(true);

        mHostSession = HostSession.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are added in onStart and removed in onStop, so they return with the dialog.
        mHostSession.addOnScreensListListeners(this);
        mHostSession.addOnScreenPreviewListeners(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_preview_screens, null);

        mFlipper = view.findViewById(R.id.flipper);

        mScreenList = view.findViewById(R.id.screenList);

        // Long click reloads the preview of the screen
        mScreenList.setOnItemLongClickListener((adapterView, itemView, position, id) -> {
            // Clearing both the bitmap and the requested flag makes the row show its progress bar
            // again until onScreenPreview delivers a new image.
            mScreensAdapter.getItem(position).preview = null;
            mScreensAdapter.getItem(position).getPreview = false;
            mScreensAdapter.notifyDataSetChanged();
            mHostSession.getScreenPreview(position);

            // Consumed, so the long press does not also select the screen.
            return true;
        });

        mScreenList.setOnItemClickListener((adapterView, itemView, position, id) -> {
            // The row position serves as the screen number, the same index used for previews.
            mOnDialogScreensListener.selectScreen(position);
            dismiss();
        });

        builder.setView(view)
                .setTitle(R.string.selectMonitorText);

        return builder.create();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requested after onCreateDialog, so mScreenList and mFlipper exist when onScreens
        // answers.
        mHostSession.getScreenList();
    }

    @Override
    public void onScreens(List<String> deviceNames) {
        // Each list replaces all items and the adapter, so previews already loaded are dropped.
        mScreenItems = new ArrayList<>();
        for(String deviceName: deviceNames)
            mScreenItems.add(new ScreenItem(deviceName));

        mScreensAdapter = new ScreensAdapter(getActivity(), mScreenItems);
        mScreenList.setAdapter(mScreensAdapter);

        // For example, an empty name list shows the empty child, while two names show the list
        // with two rows.
        if(mScreenItems.size()==0)
            mFlipper.setDisplayedChild(LIST_EMPTY_LAYOUT);
        else
            mFlipper.setDisplayedChild(LIST_LAYOUT);

    }

    @Override
    public void onScreenPreview(int screenNumber, Bitmap preview) {
        // screenNumber indexes mScreenItems directly, the same list the adapter holds, so setting
        // the field is enough for the redraw to show the image.
        mScreenItems.get(screenNumber).preview = preview;
        mScreensAdapter.notifyDataSetChanged();
    }

    public interface OnDialogScreensListener {

        void selectScreen(int screenNumber);
    }

    /**
     * One row's state: preview stays null until its bitmap arrives, and getPreview records that a
     * request has already been sent.
     */
    static class ScreenItem{
        public String deviceName;
        public Bitmap preview = null;
        public boolean getPreview = false;

        public ScreenItem(String deviceName){
            this.deviceName = deviceName;
        }
    }

    class ScreensAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ArrayList<ScreenItem> mItems;

        public ScreensAdapter(Context context, ArrayList<ScreenItem> screenItems) {
            super();

            // Инициализация
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Kept by reference, not copied, so changes made through mScreenItems appear on the
            // next notifyDataSetChanged.
            mItems = screenItems;
        }

        /**
         * Holder for a row's child views, stored as the row's tag so recycled rows skip the
         * lookups.
         */
        class ViewItem {
            ProgressBar progressBar;
            TextView screenName;
            ImageView screenPreview;
        }

        /*
        * Количество элементов для отображения
        */
        @Override
        public int getCount() {
            return mItems.size();
        }

        /*
        * Информация об отображаемом объекте
        */
        @Override
        public ScreenItem getItem(int position) {
            return mItems.get(position);
        }

        /*
        * ID объекта
        */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /*
        * Отображения
        */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Содержит информацию об объекте представления
            ViewItem viewItem;

            if (convertView == null) {
                // Инициализация Layout для отображения дочернего элемента
                convertView = mInflater.inflate(R.layout.item_screen_preview, null);

                // Инициализация информации об объекте представления
                viewItem = new ViewItem();
                viewItem.screenName = convertView.findViewById(R.id.screenName);
                viewItem.progressBar = convertView.findViewById(R.id.progressBar);
                viewItem.screenPreview = convertView.findViewById(R.id.screenPreview);
                convertView.setTag(viewItem);

            } else
                // Получение сохраненной информации об объекте
                viewItem = (ViewItem) convertView.getTag();

            ScreenItem screenItem = mItems.get(position);

            // A missing preview shows the progress bar; the first draw of such a row sends the
            // request and sets the flag, so later redraws wait for the answer instead of asking
            // again.
            if (screenItem.preview == null) {
                viewItem.progressBar.setVisibility(View.VISIBLE);
                viewItem.screenPreview.setVisibility(View.GONE);
                if (!screenItem.getPreview) {
                    mHostSession.getScreenPreview(position);
                    screenItem.getPreview = true;
                }
            } else {
                // Both visibilities are set in each branch because the row view may be recycled
                // from a row in the other state.
                viewItem.progressBar.setVisibility(View.GONE);
                viewItem.screenPreview.setVisibility(View.VISIBLE);
                viewItem.screenPreview.setImageBitmap(screenItem.preview);
            }

            viewItem.screenName.setText(mItems.get(position).deviceName);

            return convertView;
        }

    }

    public static void dismiss(FragmentManager fragmentManager){
        // Does nothing when no fragment is found under TAG.
        DialogScreensFragment prev = (DialogScreensFragment) fragmentManager.findFragmentByTag(TAG);
        if (prev != null)
            prev.dismiss();
    }

}
