/*
 * Shows the remote host's running processes, fetched through the shared HostSession. A list is
 * requested on resume when none has arrived yet, and again on swipe-to-refresh. Each response
 * replaces the adapter. Search text filters the last received list by case-insensitive substring
 * of the name and animates the adapter toward the result. Tapping a row asks for confirmation,
 * then terminates the process by name and requests the list again. A ViewFlipper switches between
 * loading, list and empty-result views, and a disconnect at any point finishes the hosting
 * activity.
 */
package gpp.remote.viewer.services.processes;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.Process;
import gpp.remote.viewer.core.sessions.HostSession;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ProcessesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        HostSession.OnHostSessionListener, HostSession.OnProcessListListener, SearchView.OnQueryTextListener {

    public static final String TAG = "processes_list";

    /**
     * Child indexes inside the flipper. They must match the order of the children in the layout.
     */
    private static final int LOAD_LIST_LAYOUT = 0;
    private static final int LIST_LAYOUT = 1;
    private static final int LIST_EMPTY_LAYOUT = 2;

    private ViewFlipper mViewFlipper;
    private RecyclerView mProcessesList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProcessAdapter mProcessAdapter;

    private HostSession mHostSession;

    /**
     * Full list from the last response. Filtering always starts from it, while the adapter edits
     * only its own copy.
     */
    private ArrayList<Process> mProcesses;

    public static ProcessesFragment newInstance() {
        return new ProcessesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHostSession = HostSession.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_processes_list, container, false);

        mViewFlipper = v.findViewById(R.id.flipper);
        mSwipeRefreshLayout = v.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.blue_dark);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mProcessesList = v.findViewById(R.id.processesList);
        mProcessesList.setLayoutManager(new LinearLayoutManager(getContext()));
        mProcessesList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are added here and removed in onPause, so callbacks arrive only while the
        // fragment is resumed.
        if (mHostSession.isConnected()) {
            mHostSession.addOnHostSessionListeners(this);
            mHostSession.addOnProcessesListeners(this);
            // Requested only if no list has arrived yet, so returning from the background keeps
            // the list already shown.
            if (null == mProcessAdapter)
                mHostSession.getProcessList();
        } else {
            // Finishing the activity also closes the session, because its onDestroy sees
            // isFinishing.
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (null != mHostSession) {
            mHostSession.removeOnHostSessionListeners(this);
            mHostSession.removeOnProcessesListeners(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.processes_menu, menu);

        // The search menu item must declare a SearchView as its action view for this cast.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView default, since filtering already happens
        // on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Nothing to filter until the process list has arrived
        if (null == mProcesses || null == mProcessAdapter)
            return true;

        // For example, the query "Chr" keeps a process named "chrome.exe", because both sides are
        // lowercased before the contains test.
        final List<Process> filteredProcessList = filterProcesses(mProcesses, newText);

        if (filteredProcessList.isEmpty()) {
            // The adapter is left untouched, so the next matching query animates from whatever it
            // last showed.
            mViewFlipper.setDisplayedChild(LIST_EMPTY_LAYOUT);
        } else {
            mViewFlipper.setDisplayedChild(LIST_LAYOUT);
            mProcessAdapter.animateTo(filteredProcessList);
            // Jumps to the top so the first match is visible after the rows are rearranged.
            mProcessesList.scrollToPosition(0);
        }

        return true;
    }

    @Override
    public void onRefresh() {
        // The refresh spinner is cleared only in onProcessList, once a response arrives.
        mHostSession.getProcessList();
    }

    @Override
    public void onUnableToConnect() {

    }

    @Override
    public void onDisconnect() {
        if (isAdded())
            getActivity().finish();
    }

    @Override
    public void onProcessList(ArrayList<Process> processes) {
        // The response can arrive after the fragment is detached, when its views are no longer in
        // use.
        if (isAdded()) {
            mSwipeRefreshLayout.setRefreshing(false);
            mProcesses = processes;
            // A fresh adapter replaces the old one outright, with no animation from the previous
            // contents.
            mProcessAdapter = new ProcessAdapter(mProcesses);
            mProcessesList.setAdapter(mProcessAdapter);

            // Leaves the loading view only on the first list. Later lists keep whichever child is
            // shown, such as the empty-result view.
            if (mViewFlipper.getDisplayedChild() == LOAD_LIST_LAYOUT)
                mViewFlipper.setDisplayedChild(LIST_LAYOUT);
        }
    }

    @Override
    public void onConnect() {

    }

    private List<Process> filterProcesses(List<Process> processes, String query) {
        // toLowerCase uses the default locale, for both the query and each name.
        query = query.toLowerCase();

        final List<Process> filteredProcessList = new ArrayList<>();
        for (Process process : processes) {
            final String text = process.getName().toLowerCase();
            if (text.contains(query)) {
                filteredProcessList.add(process);
            }
        }
        return filteredProcessList;
    }

    /**
     * Holds its own mutable copy of the rows, which animateTo edits in place, one notify call per
     * change.
     */
    class ProcessAdapter extends RecyclerView.Adapter<ProcessAdapter.ProcessItemHolder> {

        private ArrayList<Process> mProcesses = new ArrayList<>();

        ProcessAdapter(ArrayList<Process> processes) {
            // Copies the list, so the removals and insertions made while filtering never reach the
            // fragment's full list.
            mProcesses = new ArrayList<>(processes);
        }

        @Override
        public ProcessItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ProcessItemHolder(inflater.inflate(R.layout.item_process_list, parent, false));
        }

        @Override
        public void onBindViewHolder(ProcessItemHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return mProcesses.size();
        }

        class ProcessItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView mProcessName;
            private TextView mProcessPath;
            private ImageView mProcessIcon;

            ProcessItemHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);

                mProcessIcon = itemView.findViewById(R.id.processIcon);
                mProcessName = itemView.findViewById(R.id.processName);
                mProcessPath = itemView.findViewById(R.id.processPath);
            }

            void bind(int position) {
                Process process = mProcesses.get(position);

                mProcessName.setText(process.getName());

                // These two names get a blue label and the app icon. Every other process gets a
                // black label and a gear, set on each bind because holders are reused.
                if (process.getName().equals("GPPRS.exe") || process.getName().equals("GPP Remote Service.exe")) {
                    mProcessName.setTextColor(Color.BLUE);
                    mProcessIcon.setImageResource(R.drawable.ic_launcher);
                } else {
                    mProcessName.setTextColor(Color.BLACK);
                    mProcessIcon.setImageResource(R.drawable.gear);
                }

                mProcessPath.setText(process.getPath());
            }

            @Override
            public void onClick(View v) {

                // The process is taken when its row is tapped: a list that arrives before Yes
                // replaces the adapter and leaves this holder without a position.
                final Process process = mProcesses.get(getAdapterPosition());
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.attentionText);
                builder.setMessage(R.string.doYouWantTermProcessText);

                builder.setPositiveButton(R.string.yesText, (dialog, which) -> {
                    // The list is requested again so the result of the termination shows.
                    mHostSession.terminateProcess(process.getName());
                    mHostSession.getProcessList();
                });

                builder.setNegativeButton(R.string.noText, null);
                builder.show();
            }
        }

        Process removeItem(int position) {
            // Each single edit is followed by its matching notify call, keeping the RecyclerView
            // in step with the list.
            final Process process = mProcesses.remove(position);
            notifyItemRemoved(position);
            return process;
        }

        void addItem(int position, Process process) {
            mProcesses.add(position, process);
            notifyItemInserted(position);
        }

        void moveItem(int fromPosition, int toPosition) {
            final Process process = mProcesses.remove(fromPosition);
            mProcesses.add(toPosition, process);
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Removals run first, leaving only items of the new list in their old order. Additions
         * then insert the missing ones, and moves fix the order. For example, [A,B,C] to [C,A]: B
         * is removed giving [A,C], nothing is added, and A moves from 0 to 1 giving [C,A].
         */
        void animateTo(List<Process> processes) {
            applyAndAnimateRemovals(processes);
            applyAndAnimateAdditions(processes);
            applyAndAnimateMovedItems(processes);
        }

        private void applyAndAnimateRemovals(List<Process> newModels) {
            // Walks backwards so removing index i does not shift the indexes still to be visited.
            // Matching goes through Process.equals via contains.
            for (int i = mProcesses.size() - 1; i >= 0; i--) {
                final Process model = mProcesses.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Process> newModels) {
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final Process model = newModels.get(i);
                // Every earlier item of the new list is already present by now, so i never exceeds
                // the current size.
                if (!mProcesses.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Process> newModels) {
            // Walks the target positions from the end, moving each item from its current index to
            // its place in the new list.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final Process model = newModels.get(toPosition);
                final int fromPosition = mProcesses.indexOf(model);
                // Skips items already in place, and any item that indexOf cannot find.
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }
    }
}
