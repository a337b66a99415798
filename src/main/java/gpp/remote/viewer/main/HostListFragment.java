/*
 * Shows the user's hosts from the shared hub session in a RecyclerView, switching a ViewFlipper
 * between loading, list and empty layouts. The fragment registers for host-list, error and inform
 * callbacks in onActivityCreated and removes them in onDestroy. The connection listener is
 * attached only between onResume and onPause, and onResume sends the user to sign-in when the
 * session is offline or no account exists. Host-list callbacks update the inner adapter, whose
 * holders bind each Host and open a popup menu for editing, removing, viewing info and sending
 * wake-on-LAN. In portrait the grid or stream choice is saved in the default shared preferences
 * and restored; landscape always uses an auto-fit grid.
 */
package gpp.remote.viewer.main;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import gpp.remote.viewer.R;
import gpp.remote.viewer.authenticate.SignInActivity;
import gpp.remote.viewer.core.models.Host;
import gpp.remote.viewer.core.packets.protocol.ErrorCodes;
import gpp.remote.viewer.core.packets.protocol.InformCodes;
import gpp.remote.viewer.core.sessions.HubSession;
import gpp.remote.viewer.core.sessions.Session;
import gpp.remote.viewer.core.utils.WakeOnLan;
import gpp.remote.viewer.preferences.PreferencesActivity;
import gpp.remote.viewer.views.GridAutofitLayoutManager;

import java.util.ArrayList;

public class HostListFragment extends Fragment implements HubSession.OnHostListListener,
        SwipeRefreshLayout.OnRefreshListener, Session.OnErrorsListener, Session.OnInformsListener,
        HubSession.OnConnectionListener {

    /**
     * Column count for the portrait grid only; landscape uses GridAutofitLayoutManager, which
     * takes a column width instead of a count.
     */
    private final static int ITEMS_VIEW_GRID_SPAN_COUNT = 2;

    public static final String TAG = "host_list";
    /**
     * Preference key holding ViewListType.name(); it is read back with valueOf, so the stored text
     * must match an enum constant exactly.
     */
    private final static String LIST_ITEMS_VIEW_TYPE = "hosts_list_items_view_type";
    /**
     * These are child indexes passed to mViewFlipper.setDisplayedChild, so they must follow the
     * order of the flipper's children in fragment_host_list.
     */
    private final static int LOAD_LIST_LAYOUT = 0;
    private final static int LIST_LAYOUT = 1;
    private final static int LIST_EMPTY_LAYOUT = 2;

    private SharedPreferences mPreferences = null;
    private RecyclerView mHostList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton mAddHostButton;
    private ViewFlipper mViewFlipper;
    private ImageView mViewStream;
    private ImageView mViewGrid;

    private HostListAdapter mHostListAdapter;
    private AccountManager mAccountManager;
    private HubSession mHubSession;

    /**
     * Holds the last manager built by setRecyclerViewLayoutManager; the landscape auto-fit manager
     * set in onResume is not kept here.
     */
    private LinearLayoutManager mLayoutManager;
    private View rootView;
    private AppBarLayout mAppBarLayout;

    public static HostListFragment newInstance() {
        return new HostListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These three are set before any view exists, because onCreateView, the lifecycle methods
        // and the session callbacks all use them.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mAccountManager = AccountManager.get(getContext());
        mHubSession = HubSession.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the registrations made in onActivityCreated, so the session stops delivering
        // host, error and inform callbacks to a destroyed fragment.
        if (mHubSession != null) {
            mHubSession.removeOnHostListListener(this);
            mHubSession.removeOnErrorsListener(this);
            mHubSession.removeOnInformsListeners(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The connection listener lives only while the fragment is resumed, so onDisconnected can
        // only start sign-in from a resumed fragment.
        if (mHubSession != null)
            mHubSession.removeOnConnectionListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Landscape hides the app bar and ignores the saved view type. Portrait restores the saved
        // type and falls back to stream. onResume runs after onActivityCreated, so
        // mHostListAdapter already exists when setRecyclerViewLayoutManager uses it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mAppBarLayout.setVisibility(View.GONE);
            // The 255dp column width becomes pixels here; on a density of 2.0 that is 510 px.
            mHostList.setLayoutManager(new GridAutofitLayoutManager(getContext(), toDpi(255)));
        } else {
            setRecyclerViewLayoutManager(mHostList,
                    ViewListType.valueOf(mPreferences.getString(LIST_ITEMS_VIEW_TYPE,
                            ViewListType.ITEMS_VIEW_STREAM.name())));
        }

        // Both the session and a stored account are required. Otherwise sign-in starts and the
        // host activity finishes, so Back does not return to a list that cannot load.
        if (mHubSession.isOnline() && ThisApp.isAccountExists()) {
            mHubSession.addOnConnectionListener(this);
        } else {
            startActivity(new Intent(getActivity(), SignInActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listeners are registered before getHostList so that the reply reaches this fragment.
        mHubSession.addOnErrorsListener(this);
        mHubSession.addOnInformsListeners(this);
        mHubSession.addOnHostListListener(this);

        // The portrait default here is grid, while onResume defaults to stream. In portrait,
        // onResume then sets the adapter's type again through setRecyclerViewLayoutManager, so its
        // value is the one that takes effect.
        mHostListAdapter =
                new HostListAdapter(getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT ?
                        ViewListType.valueOf(mPreferences.getString(LIST_ITEMS_VIEW_TYPE,
                                ViewListType.ITEMS_VIEW_GRID.name())) : ViewListType.ITEMS_VIEW_GRID);
        mHostList.setAdapter(mHostListAdapter);

        // The flag is true on a fresh creation and false after recreation from saved state;
        // onRefresh always passes true.
        mHubSession.getHostList(savedInstanceState == null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is not attached here; the fragment machinery adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_host_list, container, false);
        mAppBarLayout = rootView.findViewById(R.id.app_bar_layout);
        // The app bar starts hidden; onHostList shows it in portrait once a non-empty list
        // arrives.
        mAppBarLayout.setVisibility(View.GONE);
        mSwipeRefreshLayout = rootView.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.blue_dark);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mAddHostButton = rootView.findViewById(R.id.add_host);
        mViewFlipper = rootView.findViewById(R.id.flipper);
        mViewGrid = rootView.findViewById(R.id.view_grid);
        mViewGrid.setOnClickListener(mViewItemsClickListener);
        mViewStream = rootView.findViewById(R.id.view_stream);
        mViewStream.setOnClickListener(mViewItemsClickListener);
        // The list gets its adapter in onActivityCreated and its layout manager in onResume, so
        // neither is set yet at this point.
        mHostList = rootView.findViewById(R.id.hosts_list);

        mAddHostButton.setOnClickListener(v ->
                DialogAddHostFragment.newInstance().show(getChildFragmentManager(), "add_host_dialog"));

        // Enables main_menu, which is inflated in onCreateOptionsMenu and handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Converts dp to pixels, rounding by adding 0.5 before truncating. For example, 255dp at
     * density 1.5 gives 382.5 + 0.5 = 383.
     */
    private int toDpi(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setRecyclerViewLayoutManager(RecyclerView mHostList, ViewListType viewListType) {
        // Keeps the first fully visible item so the list stays near the same place after the
        // switch. The cast needs a LinearLayoutManager, which GridLayoutManager extends.
        int scrollPosition = 0;

        if (mHostList.getLayoutManager() != null) {
            scrollPosition =
                    ((LinearLayoutManager) mHostList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        // The adapter's type must change before the adapter is attached again, because
        // onCreateViewHolder picks the grid or stream item layout from it.
        mHostListAdapter.setViewListType(viewListType);
        switch (viewListType) {
            case ITEMS_VIEW_GRID:
                mLayoutManager = new GridLayoutManager(getContext(), ITEMS_VIEW_GRID_SPAN_COUNT);
                break;
            case ITEMS_VIEW_STREAM:
                mLayoutManager = new LinearLayoutManager(getContext());
                break;
        }

        mHostList.setLayoutManager(mLayoutManager);
        mHostList.setAdapter(mHostListAdapter);
        mHostList.scrollToPosition(scrollPosition);

        // Updates the toggle icons and saves the choice, so the next portrait onResume restores
        // it.
        setSelectedViewType(viewListType);
        mPreferences.edit().putString(LIST_ITEMS_VIEW_TYPE, viewListType.name()).apply();
    }

    /**
     * Swaps the two toggle icons so that exactly one of them shows its selected drawable.
     */
    private void setSelectedViewType(ViewListType viewListType) {
        switch (viewListType) {
            case ITEMS_VIEW_GRID:
                mViewGrid.setImageDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_view_grid_selected));

                mViewStream.setImageDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_view_stream));
                break;
            case ITEMS_VIEW_STREAM:
                mViewGrid.setImageDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_view_grid));

                mViewStream.setImageDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_view_stream_selected));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items still return super's result rather than true; unknown ids fall through to
        // super as well.
        switch (item.getItemId()) {
            case R.id.add_host:
                DialogAddHostFragment.newInstance()
                        .show(getChildFragmentManager(), "add_host_dialog");
                break;
            case R.id.exit:
                // Asks for confirmation first. Yes finishes the host activity, and No only closes
                // the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.informationText);
                builder.setMessage(R.string.doYouWantCloseText);
                builder.setPositiveButton(R.string.yesText,
                        (dialog, which) -> getActivity().finish())
                        .setNegativeButton(R.string.noText, null);
                builder.show();
                break;
            case R.id.downloadSoftware:
                DialogSoftwareDownload.newInstance()
                        .show(getChildFragmentManager(), "software_download_dialog");
                break;
            case R.id.settings:
                startActivity(new Intent(getContext(), PreferencesActivity.class));
                break;
            case R.id.help:
                DialogHelpFragment.newInstance()
                        .show(getChildFragmentManager(), "help_dialog");
                break;
            case R.id.about:
                startActivity(new Intent(getContext(), AboutActivity.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHostList(ArrayList<Host> hosts) {
        // Session callbacks can arrive while the fragment is detached, so every UI update is
        // guarded by isAdded.
        if (isAdded()) {
            mSwipeRefreshLayout.setRefreshing(false);
            // The old list is emptied, then the adapter keeps the passed list object by reference
            // instead of copying it. Later position-only callbacks therefore index into that same
            // list.
            mHostListAdapter.getItems().clear();
            mHostListAdapter.setItems(hosts);
            mHostListAdapter.notifyDataSetChanged();

            // A non-empty list shows the list child, and the app bar only in portrait; an empty
            // list shows the empty layout instead.
            if (!hosts.isEmpty()) {
                mViewFlipper.setDisplayedChild(LIST_LAYOUT);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    mAppBarLayout.setVisibility(View.VISIBLE);
            } else {
                mViewFlipper.setDisplayedChild(LIST_EMPTY_LAYOUT);
            }
        }
    }

    @Override
    public void onHostAdded(int position) {
        // The adapter receives only a position, so the new host must already be in the list object
        // it holds. The flipper leaves the empty layout when the first host appears.
        if (isAdded() && mHostListAdapter != null) {
            mHostListAdapter.notifyItemInserted(position);
            mHostList.scrollToPosition(position);

            if (mViewFlipper.getDisplayedChild() == LIST_EMPTY_LAYOUT)
                mViewFlipper.setDisplayedChild(LIST_LAYOUT);
        }
    }

    @Override
    public void onHostRemoved(int position) {
        if (isAdded() && mHostListAdapter != null) {
            // The count is read after the notification from the shared list. When it reaches 0,
            // the empty layout shows and the add button reappears.
            mHostListAdapter.notifyItemRemoved(position);

            if (mHostListAdapter.getItemCount() == 0) {
                mViewFlipper.setDisplayedChild(LIST_EMPTY_LAYOUT);
                mAddHostButton.show();
            }
        }
    }

    @Override
    public void onHostChanged(int position) {
        if (isAdded() && mHostListAdapter != null)
            mHostListAdapter.notifyItemChanged(position);
    }

    @Override
    public void onErrorCode(int errorCode) {
        if (isAdded()) {
            // Invalid credentials clear the saved password of the first account of the app's type,
            // if one exists, and return the user to sign-in. Any other code closes the sliding
            // menu if it is open and shows the code's text in a Snackbar.
            if (errorCode == ErrorCodes.INVALID_USERNAME_OR_PASSWORD.intValue()) {
                if (ThisApp.isAccountExists()) {
                    mAccountManager.clearPassword(mAccountManager.getAccountsByType("com.galravia.account")[0]);
                }

                startActivity(new Intent(getContext(), SignInActivity.class));
                getActivity().finish();
            } else {
                if (((HostListActivity) getActivity()).getSlidingMenu().isMenuShowing())
                    ((HostListActivity) getActivity()).toggle();

                Snackbar.make(rootView, ErrorCodes.getErrorText(errorCode),
                        Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onErrorMessage(String message) {
        if (isAdded())
            Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onInformCode(int informCode) {
        if (isAdded())
            Snackbar.make(rootView, InformCodes.getInformText(informCode),
                    Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onInformMessage(String message) {
        if (isAdded())
            Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * This only arrives while the fragment is resumed (see onPause). It sends the user back to
     * sign-in and finishes the activity.
     */
    @Override
    public void onDisconnected() {
        if (isAdded()) {
            startActivity(new Intent(getContext(), SignInActivity.class));
            getActivity().finish();
        }
    }

    /**
     * Intentionally does nothing; a failed connection attempt leaves the screen as it is.
     */
    @Override
    public void onUnableToConnect() {

    }

    @Override
    public void onRefresh() {
        // The spinner started by the swipe is stopped in onHostList when the reply arrives.
        mHubSession.getHostList(true);
    }

    /**
     * A single listener serves both toggle icons and picks the view type from the clicked view's
     * id.
     */
    private View.OnClickListener mViewItemsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.view_grid:
                    setRecyclerViewLayoutManager(mHostList, ViewListType.ITEMS_VIEW_GRID);
                    break;
                case R.id.view_stream:
                    setRecyclerViewLayoutManager(mHostList, ViewListType.ITEMS_VIEW_STREAM);
                    break;
            }
        }
    };

    /**
     * Binds Host objects to either grid or stream item views according to mViewListType. Its list
     * is shared with the session through setItems.
     */
    class HostListAdapter extends RecyclerView.Adapter<HostListAdapter.HostItemHolder> {

        private ArrayList<Host> mHosts = new ArrayList<>();
        private ViewListType mViewListType;

        public HostListAdapter(ViewListType mViewListType) {
            this.mViewListType = mViewListType;
        }

        public void setItems(ArrayList<Host> hosts) {
            mHosts = hosts;
        }

        public void setViewListType(ViewListType mViewListType) {
            this.mViewListType = mViewListType;
        }

        @Override
        public int getItemCount() {
            return mHosts.size();
        }

        public ArrayList<Host> getItems() {
            return mHosts;
        }

        /**
         * itemType is ignored; every holder's layout follows the current mViewListType, with
         * stream used for any other value.
         */
        @Override
        public HostItemHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {

            switch (mViewListType) {
                case ITEMS_VIEW_GRID:
                    return new HostItemHolder(LayoutInflater
                            .from(viewGroup.getContext())
                            .inflate(R.layout.item_host_list_grid, viewGroup, false));
                case ITEMS_VIEW_STREAM:
                default:
                    return new HostItemHolder(LayoutInflater
                            .from(viewGroup.getContext())
                            .inflate(R.layout.item_host_list_stream, viewGroup, false));
            }
        }

        @Override
        public void onBindViewHolder(HostItemHolder hostItemHolder, int i) {
            hostItemHolder.bind(mHosts.get(i));
        }

        class HostItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView mHostName;
            private TextView mHostDescription;
            private ImageView mHostPreview;
            private TextView mNotAvailable;
            private ImageButton mHostMenu;

            public HostItemHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                mHostName = itemView.findViewById(R.id.host_name);
                mHostDescription = itemView.findViewById(R.id.host_description);
                mHostPreview = itemView.findViewById(R.id.host_preview);
                mNotAvailable = itemView.findViewById(R.id.not_available);
                mHostMenu = itemView.findViewById(R.id.host_menu);
            }

            public void bind(Host host) {
                // The name is upper-cased with the default locale. The preview image and the
                // not-available label are shown alternately according to the host's online flag.
                mHostName.setText(host.getName().toUpperCase());
                mHostPreview.setVisibility(host.isOnline() ? View.VISIBLE : View.GONE);
                mNotAvailable.setVisibility(host.isOnline() ? View.GONE : View.VISIBLE);
                // The listener is rebuilt on every bind so the popup acts on the Host now bound,
                // not on one from an earlier bind of a recycled holder.
                mHostMenu.setOnClickListener(v -> {
                    PopupMenu menu = new PopupMenu(getContext(), v);
                    menu.getMenuInflater().inflate(R.menu.host_item_menu, menu.getMenu());
                    // Wake-on-LAN is offered only when the useWol preference is on, a MAC address
                    // is known and the host is offline.
                    if (mPreferences.getBoolean("useWol", false) &&
                            host.getMacAddress() != null && !host.isOnline()) {
                        menu.getMenu().findItem(R.id.wake_on_lan).setVisible(true);
                    } else {
                        menu.getMenu().findItem(R.id.wake_on_lan).setVisible(false);
                    }
                    menu.setOnMenuItemClickListener(item -> {
                        switch (item.getItemId()) {
                            case R.id.editItem:
                                DialogEditHostFragment.newInstance(host.getHostId(), host.getDescription(), host.isNotify())
                                        .show(getChildFragmentManager(), "edit_host_dialog");
                                break;
                            case R.id.removeItem:
                                // The session is asked to remove the host only after the user
                                // confirms; the list itself is not changed here.
                                getDialog(R.string.attentionText, R.string.doWantDelText)
                                        .setPositiveButton(R.string.yesText,
                                                (dialog, which) -> mHubSession.removeHost(host.getHostId()))
                                        .setNegativeButton(R.string.noText, null)
                                        .show();
                                break;
                            case R.id.host_info:
                                DialogHostInfoFragment.newInstance(host.getName(), host.getDescription(),
                                        host.getIPAddress(), host.getLocalIPAddress(),
                                        String.valueOf(host.getDirectPort()), host.getMacAddress())
                                        .show(getChildFragmentManager(), "host_info_dialog");
                                break;
                            case R.id.wake_on_lan:
                                getDialog(R.string.attentionText, R.string.turnOnPcQuestion)
                                        .setPositiveButton(R.string.yesText, (dialog, which) -> {
                                            // Send the magic packet to both the public and the local address
                                            new Thread(() -> {
                                                // Both sends run one after the other on a single new
                                                // thread, off the UI thread that runs the dialog
                                                // callback.
                                                WakeOnLan.sendMagicPacket(host.getIPAddress(), host.getMacAddress());
                                                WakeOnLan.sendMagicPacket(host.getLocalIPAddress(), host.getMacAddress());
                                            }).start();
                                        })
                                        .setNegativeButton(R.string.noText, null)
                                        .show();
                                break;
                        }

                        // Returns true for every item, so each click counts as handled even when
                        // no case matches.
                        return true;
                    });
                    menu.show();
                });

                // TextUtils.isEmpty treats null as empty, so a null description also hides the
                // field.
                if (TextUtils.isEmpty(host.getDescription())) {
                    mHostDescription.setVisibility(View.GONE);
                } else {
                    mHostDescription.setVisibility(View.VISIBLE);
                    mHostDescription.setText(host.getDescription());
                }

                // Without a cached bitmap, the image is cleared so a recycled holder shows no
                // stale preview. A new preview is requested only for online hosts.
                if (host.getPreview() != null) {
                    mHostPreview.setImageBitmap(host.getPreview());
                } else {
                    mHostPreview.setImageBitmap(null);
                    if (host.isOnline())
                        mHubSession.getHostScreenPreview(host.getHostId());
                }
            }

            @Override
            public void onClick(View v) {
                // The position is read when the click happens. The click does nothing unless both
                // the host and the session are online and a fragment tagged host_services exists.
                Host host = mHosts.get(getAdapterPosition());
                if (host.isOnline() && mHubSession.isOnline()) {
                    HostServicesFragment fragment =
                            (HostServicesFragment) getFragmentManager().findFragmentByTag("host_services");
                    if (fragment != null) {
                        // Hands the host id to the services fragment, then toggles the activity's
                        // sliding menu.
                        fragment.setHost(mHosts.get(getAdapterPosition()).getHostId());
                        ((HostListActivity) getActivity()).toggle();
                    }
                }
            }
        }
    }

    /**
     * Returns an unshown builder with title and message only; callers add their buttons and call
     * show.
     */
    private AlertDialog.Builder getDialog(int title, int message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        return alertDialog;
    }
}
