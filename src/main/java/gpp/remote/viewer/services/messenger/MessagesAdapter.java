/*
 * Backs a chat list with a list of messages, showing inbox messages with the sender name and all
 * other messages in a separate layout. The adapter keeps the list it is given by reference, so a
 * caller that changes that list must call notifyDataSetChanged.
 */
package gpp.remote.viewer.services.messenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.Message;

import java.util.ArrayList;

public class MessagesAdapter extends BaseAdapter {

    static class ViewHolder {
        TextView message;
        TextView name;
    }

    private ArrayList<Message> mItems;
    private LayoutInflater mInflater;

    public MessagesAdapter(Context context, ArrayList<Message> items) {
        mItems = items;
        mInflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<Message> items) {
        mItems = items;
    }

    public ArrayList<Message> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Message getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids shift when items are inserted before others.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and the recycled view is ignored, since it may
        // carry the other message type's layout; the holder is never stored on the view.
        ViewHolder holder = new ViewHolder();

        if (mItems.get(position).getType() == Message.Type.Inbox) {
            view = mInflater.inflate(R.layout.item_message_in, null);

            holder.name = view.findViewById(R.id.loginText);
            holder.name.setText(mItems.get(position).getName());
        } else
            view = mInflater.inflate(R.layout.item_message_out, null);


        holder.message = view.findViewById(R.id.messageText);
        holder.message.setText(mItems.get(position).getMessage());

        return view;
    }
}
