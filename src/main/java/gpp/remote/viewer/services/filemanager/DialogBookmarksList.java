/*
 * Shows the current host's path bookmarks in a dialog and lets the user open or delete one.
 * onCreate fetches the HostSession and HubSession singletons. Once the activity exists, the
 * fragment registers as the hub's bookmarks listener and requests this host's bookmarks. The
 * flipper stays on its loading child until onBookmarksList builds the adapter. Tapping a row asks
 * the host session to list that bookmark's path and closes the dialog. A row's delete button
 * confirms first, then tells the hub to remove the bookmark and drops it from the adapter's list.
 * The listener is removed in onDestroy.
 */
package gpp.remote.viewer.services.filemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.Bookmark;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.core.sessions.HubSession;

import java.util.ArrayList;

public class DialogBookmarksList extends DialogFragment implements HubSession.OnBookmarksListener {

    /**
     * Indices of the ViewFlipper children in dialog_file_manager_bookmarks, so they must follow
     * the child order in that layout; a flipper starts on child 0, which is why the loading view
     * shows until the list arrives.
     */
    private static final int LOAD_LIST_LAYOUT = 0;
    private static final int LIST_LAYOUT = 1;
    private static final int LIST_EMPTY_LAYOUT = 2;

    public static final String TAG = "path_bookmarks_dialog";

    private HubSession mHubSession = null;
    private HostSession mHostSession = null;

    private ListView mBookmarksList = null;

    private ViewFlipper mFlipper = null;
    private BookmarksAdapter mAdapter = null;

    public static DialogBookmarksList newInstance() {
        return new DialogBookmarksList();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent is passed because the AlertDialog supplies the container for this view
        // through setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_file_manager_bookmarks, null);
        mFlipper = dialogView.findViewById(R.id.flipper);
        mBookmarksList = dialogView.findViewById(R.id.bookmarksList);
        // mAdapter is read at click time; rows exist only after onBookmarksList has set it, so a
        // click always sees a non-null adapter.
        mBookmarksList.setOnItemClickListener((parent, view, position, id) -> {
            mHostSession.getFilesList(mAdapter.getItem(position).getPath());
            dismiss();
        });

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(R.string.bookmarksText)
                .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onCreate runs before onCreateDialog and onActivityCreated, which
        // both use these sessions.
        mHostSession = HostSession.getInstance();
        mHubSession = HubSession.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered before the request so the bookmarks response cannot arrive with no listener
        // in place; the host session must already hold a host for getHostId to be reached.
        mHubSession.addOnBookmarksListener(this);
        mHubSession.getPathBookmarks(mHostSession.getHost().getHostId());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mHubSession != null)
            mHubSession.removeOnBookmarksListener(this);
    }

    @Override
    public void onBookmarksList(ArrayList<Bookmark> bookmarks) {
        // Guards against a reply arriving after the fragment is detached, when getActivity would
        // give no context for the adapter.
        if(isAdded()) {
            // The adapter keeps the received list itself, so removals made by the delete handler
            // change this same list.
            mAdapter = new BookmarksAdapter(getActivity(), bookmarks);
            mBookmarksList.setAdapter(mAdapter);
            // An empty reply switches to child 2, the empty view; otherwise child 1 shows the
            // list.
            if(bookmarks.size() == 0)
                mFlipper.setDisplayedChild(LIST_EMPTY_LAYOUT);
            else
                mFlipper.setDisplayedChild(LIST_LAYOUT);
        }
    }

    /**
     * Inner, not static, so rows can reach mHubSession, mAdapter, mFlipper and getActivity for the
     * delete flow.
     */
    class BookmarksAdapter extends BaseAdapter{

        private LayoutInflater mInflater;

        private ArrayList<Bookmark> mItems;

        BookmarksAdapter(Context context, ArrayList<Bookmark> bookmarks) {
            mInflater = LayoutInflater.from(context);
            mItems = bookmarks;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Bookmark getItem(int position) {
            return mItems.get(position);
        }

        ArrayList<Bookmark> getItems() {
            return mItems;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id; ids shift when an earlier item is deleted.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewItem holder;

            // Holder pattern: views are looked up once per inflated row and kept in the tag for
            // reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_path_bookmark, null);

                holder = new ViewItem();
                holder.bookmarkName = convertView.findViewById(R.id.bookmarkName);
                holder.bookmarkPath = convertView.findViewById(R.id.bookmarkPath);
                holder.bookmarkDelete = convertView.findViewById(R.id.deleteBookmark);

                convertView.setTag(holder);
            }else {
                holder = (ViewItem) convertView.getTag();
            }

            // Rebound on every call so a recycled row deletes its current item
            holder.bookmarkDelete.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.attentionText);
                builder.setMessage(R.string.doWantDelText);
                builder.setPositiveButton(R.string.yesText, (dialog, which) -> {
                    // Uses the position captured when the row was bound. Example: deleting
                    // position 1 of three sends that bookmark's id to the hub, shrinks the list to
                    // two, and notifyDataSetChanged rebinds the rows so the later row now carries
                    // position 1.
                    mHubSession.removePathBookmark(mAdapter.getItem(position).getId());
                    mAdapter.getItems().remove(position);
                    mAdapter.notifyDataSetChanged();
                    // When the last bookmark is removed, the flipper moves to the empty view, as
                    // onBookmarksList does for an empty reply.
                    if(mAdapter.getItems().size() == 0)
                        mFlipper.setDisplayedChild(LIST_EMPTY_LAYOUT);
                });
                builder.setNegativeButton(R.string.noText, null);
                builder.show();
            });

            Bookmark item = mItems.get(position);
            // The name line is hidden when the description is null or empty, while the path line
            // is always set.
            if (!TextUtils.isEmpty(item.getDescription())) {
                holder.bookmarkName.setVisibility(View.VISIBLE);
                holder.bookmarkName.setText(item.getDescription());
            } else {
                holder.bookmarkName.setVisibility(View.GONE);
            }
            holder.bookmarkPath.setText(item.getPath());

            return convertView;
        }

        class ViewItem{
            TextView bookmarkName;
            TextView bookmarkPath;
            ImageButton bookmarkDelete;
        }

    }
}
