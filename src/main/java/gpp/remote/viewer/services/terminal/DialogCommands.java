package gpp.remote.viewer.services.terminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.TerminalCommand;
import gpp.remote.viewer.core.sessions.HubSession;

import java.util.ArrayList;

/**
 * Shows the commands saved on the hub. A tap runs the command in ActivityTerminal and closes the
 * dialog. A long press deletes the command after confirmation.
 */
public class DialogCommands extends DialogFragment implements HubSession.OnTerminalCommandsListener {
    private HubSession mHubSession = null;

    private ListView mCommandsList = null;
    private ViewFlipper mFlipper = null;
    private CommandsAdapter mAdapter = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customView = inflater.inflate(R.layout.dialog_commands, null);

        mFlipper = customView.findViewById(R.id.flipper);
        mCommandsList = customView.findViewById(R.id.commandsList);
        mCommandsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ActivityTerminal)getActivity()).sendCommand(mAdapter.getItems().get(position).getCommand());
                DialogCommands.this.dismiss();
            }
        });

        mCommandsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
                AlertDialog.Builder questionDialog = new AlertDialog.Builder(DialogCommands.this.getActivity());
                questionDialog.setTitle(R.string.attentionText);
                questionDialog.setMessage(R.string.doWantDelText);
                questionDialog.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The item is read before the local removal, because removing the item
                        // shifts every later position.
                        mHubSession.removeTerminalCommand(mAdapter.getItems().get(position));
                        // The adapter's own list is edited in place, so the row disappears without
                        // fetching the list again.
                        mAdapter.getItems().remove(position);
                        mAdapter.notifyDataSetChanged();

                        // Deleting the last command shows child 1, the same view onCommands uses
                        // for an empty list.
                        if (mAdapter.getItems().size() == 0) {
                            mFlipper.setDisplayedChild(1);
                        }
                    }
                });
                questionDialog.setNegativeButton(R.string.noText, null);
                questionDialog.show();

                // Consume the long click so the item click doesn't also run the command
                return true;
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setView(customView)
                .setTitle(R.string.cmdSavedText)
                .setInverseBackgroundForced(true)
                .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHubSession = HubSession.getInstance();
        // The fetch starts here. The reply fills the list and flipper that onCreateDialog creates.
        mHubSession.addOnTerminalCommandsListener(this);
        mHubSession.getTerminalCommandsList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHubSession.removeOnTerminalCommandsListener(this);
    }

    @Override
    public void onCommandsList(ArrayList<TerminalCommand> commands) {
        // The reply can arrive after the dialog has been dismissed or detached. In that case it is
        // dropped rather than touching views with no activity.
        if (this.isAdded() && getActivity() != null) {
            mAdapter = new CommandsAdapter(getActivity(), commands);
            mCommandsList.setAdapter(mAdapter);
            // Child 1 is shown for an empty result and child 2 for the list, matching the check
            // made after a delete.
            if (commands.size() == 0) {
                mFlipper.setDisplayedChild(1);
            } else {
                mFlipper.setDisplayedChild(2);
            }
        }
    }

    class CommandsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<TerminalCommand> mItems;

        public CommandsAdapter(Context context, ArrayList<TerminalCommand> items) {
            mInflater = LayoutInflater.from(context);
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public TerminalCommand getItem(int position) {
            return mItems.get(position);
        }

        public ArrayList<TerminalCommand> getItems() {
            return mItems;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when an item is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewItem viewItem = null;
            // Recycled rows reuse the ViewItem stored in their tag instead of searching the views
            // again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.command_item, null);
                viewItem = new ViewItem();
                viewItem.command = convertView.findViewById(R.id.command);
                viewItem.description =  convertView.findViewById(R.id.description);
                convertView.setTag(viewItem);
            } else {
                viewItem = (ViewItem) convertView.getTag();
            }

            TerminalCommand c = mItems.get(position);
            viewItem.command.setText(c.getCommand());
            viewItem.description.setText(c.getDescription());

            return convertView;
        }

        class ViewItem {
            TextView command;
            TextView description;
        }
    }
}
