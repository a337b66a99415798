/*
 * Shows the host's running processes in a dialog and lets the user terminate one. The fragment
 * registers with the session singleton as a process list listener and requests the list. Each list
 * that arrives replaces the RecyclerView adapter and moves the flipper from its loading child to
 * the list. A refresh comes from a swipe, from the dialog's Refresh button or after a termination;
 * each of these asks the session for a new list and waits for onProcessList. Tapping a row asks
 * for confirmation before terminating that process by name.
 */
package gpp.remote.viewer.services.desktop;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.Process;
import gpp.remote.viewer.core.sessions.HostSession;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class DialogProcessesFragment extends DialogFragment implements HostSession.OnProcessListListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "processes_dialog";

    /**
     * Index of the flipper child shown while a list is loading; the Refresh button returns to it
     * and onProcessList leaves it.
     */
    private static final int LOAD_LIST_LAYOUT  = 0x00;

    /**
     * Index of the flipper child that holds the process list.
     */
    private static final int LIST_LAYOUT  = 0x01;

    private static final int LIST_EMPTY_LAYOUT  = 0x02;

    private HostSession mHostSession = null;
    private ProcessAdapter mProcessAdapter = null;
    private RecyclerView mProcessList = null;
    private ViewFlipper mViewFlipper = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static DialogProcessesFragment newInstance() {
        return new DialogProcessesFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_processes_list, null);

        mViewFlipper = view.findViewById(R.id.flipper);

        mSwipeRefreshLayout = view.findViewById(R.id.refresh);

        // A swipe only requests a new list; the spinner it starts is stopped in onProcessList, and
        // the flipper stays where it is.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mProcessList = view.findViewById(R.id.processesList);
        mProcessList.setLayoutManager(new LinearLayoutManager(getContext()));
        mProcessList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        builder.setView(view)
                .setTitle(R.string.processControlText)
                .setPositiveButton(R.string.refreshText, null);

        final AlertDialog dialog = builder.create();

        // Replace the default click handler so the dialog stays open on refresh
        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {
                mViewFlipper.setDisplayedChild(LOAD_LIST_LAYOUT);
                mHostSession.getProcessList();
            });
        });

        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener is registered before the request is sent, and this relies on onCreate
        // having set mHostSession and onCreateDialog having set the views onProcessList uses.
        mHostSession.addOnProcessesListeners(this);
        mHostSession.getProcessList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHostSession = HostSession.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the listener added in onActivityCreated, so later lists no longer reach this
        // fragment.
        if(mHostSession != null)
            mHostSession.removeOnProcessesListeners(this);
    }

    @Override
    public void onRefresh() {
        mHostSession.getProcessList();
    }

    @Override
    public void onProcessList(ArrayList<Process> processes) {
        // A list can arrive after the fragment has been removed; isAdded keeps the views from
        // being touched then.
        if (isAdded()) {
            mSwipeRefreshLayout.setRefreshing(false);

            // A new adapter is built for every list instead of updating the old one, so row
            // holders still on screen belong to the replaced adapter.
            mProcessAdapter = new ProcessAdapter(processes);
            mProcessList.setAdapter(mProcessAdapter);
            // Only the loading child is switched to the list; after a swipe refresh the flipper
            // already shows the list and is left alone.
            if (mViewFlipper.getDisplayedChild() == LOAD_LIST_LAYOUT)
                mViewFlipper.setDisplayedChild(LIST_LAYOUT);
        }
    }

    /**
     * Adapter over its own copy of a process list, with helpers that change the copy and announce
     * each change so RecyclerView can animate it.
     */
    class ProcessAdapter extends RecyclerView.Adapter<ProcessAdapter.ProcessItemHolder> {

        private ArrayList<Process> mProcesses;

        public ProcessAdapter(ArrayList<Process> processes){

            super();

            // Copied so later changes to the caller's list do not alter what the adapter shows.
            mProcesses = new ArrayList<>(processes);
        }

        @NonNull
        @Override
        public ProcessAdapter.ProcessItemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            return new ProcessItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_process_list, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ProcessAdapter.ProcessItemHolder processItemHolder, int position) {
            processItemHolder.bind(position);
        }

        @Override
        public int getItemCount() {
            return mProcesses.size();
        }

        public Process removeItem(int position) {
            final Process process = mProcesses.remove(position);
            notifyItemRemoved(position);
            return process;
        }

        public void addItem(int position, Process process) {
            mProcesses.add(position, process);
            notifyItemInserted(position);
        }

        /**
         * Removing and then inserting at toPosition matches notifyItemMoved; for example, moving 0
         * to 2 in [A,B,C] gives [B,C,A].
         */
        public void moveItem(int fromPosition, int toPosition) {
            final Process process = mProcesses.remove(fromPosition);
            mProcesses.add(toPosition, process);
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Turns the current list into models in three passes, matching items by Process equality
         * through contains and indexOf. For example, with [A,B,C] and new [C,A,D]: removals drop B
         * giving [A,C]; additions insert D at 2 giving [A,C,D]; moves, from the end, shift A from
         * 0 to 1 giving [C,A,D].
         */
        public void animateTo(List<Process> models) {
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Process> newModels) {
            // Walks backward so removing index i does not shift the items still to be checked.
            for (int i = mProcesses.size() - 1; i >= 0; i--) {
                final Process model = mProcesses.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Process> newModels) {
            // Inserts each missing model at its index in the new list, which lines up because
            // removals have already run and earlier indices were filled in order.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final Process model = newModels.get(i);
                if (!mProcesses.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Process> newModels) {
            // Goes from the last target position down, moving each model whose current index
            // differs; a model not in the adapter gives -1 and is skipped.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final Process model = newModels.get(toPosition);
                final int fromPosition = mProcesses.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        class ProcessItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView mProcessIcon;
            private TextView mProcessName, mProcessPath;

            public ProcessItemHolder(@NonNull View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                mProcessIcon = itemView.findViewById(R.id.processIcon);
                mProcessName = itemView.findViewById(R.id.processName);
                mProcessPath = itemView.findViewById(R.id.processPath);
            }

            /**
             * Color and icon are set on every bind because holders are reused and would otherwise
             * keep the previous row's style.
             */
            public void bind(int position){
                Process process = mProcesses.get(position);
                mProcessName.setText(process.getName());

                // The two listed process names are drawn in blue with the app icon; every other
                // process gets black text and a gear.
                if(process.getName().equals("GPPRS.exe") || process.getName().equals("GPP Remote Service.exe")){
                    mProcessName.setTextColor(Color.BLUE);
                    mProcessIcon.setImageResource(R.drawable.ic_launcher);
                }else{
                    mProcessName.setTextColor(Color.BLACK);
                    mProcessIcon.setImageResource(R.drawable.gear);
                }

                mProcessPath.setText(process.getPath());
            }

            @Override
            public void onClick(View view) {

                // The process is taken when its row is tapped: a list that arrives before Yes
                // replaces the adapter and leaves this holder without a position.
                final Process process = mProcesses.get(getAdapterPosition());
                // getContext here is the enclosing fragment's context, reached through the inner
                // classes.
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                alert.setTitle(R.string.attentionText);
                alert.setMessage(R.string.doYouWantTermProcessText);

                alert.setPositiveButton(R.string.yesText, (dialog, whichButton) -> {
                    // The process is terminated by name, and then a fresh list is requested.
                    mHostSession.terminateProcess(process.getName());
                    mHostSession.getProcessList();
                });

                // No only closes the confirmation; nothing is sent to the host.
                alert.setNegativeButton(R.string.noText, null);

                alert.show();
            }

        }

    }

    public static void dismiss(FragmentManager fragmentManager){
        // Does nothing when no fragment is registered under TAG.
        DialogProcessesFragment prev = (DialogProcessesFragment) fragmentManager.findFragmentByTag(TAG);
        if (prev != null)
            prev.dismiss();
    }


}
