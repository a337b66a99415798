/*
 * Turns a list of Message entries into ListView rows, choosing an incoming or outgoing row layout
 * for each entry. The list is kept by reference, not copied, so callers add to getItems() and then
 * call notifyDataSetChanged to show the change.
 */
package com.galravia.messenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gpp.remote.control.R;

import java.util.ArrayList;

public class MessagesAdapter extends BaseAdapter {

    private ArrayList<Message> mItems;
    private LayoutInflater mInflater;

    public MessagesAdapter(Context context, ArrayList<Message> items) {
        mItems = items;
        mInflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<Message> items){
        mItems = items;
    }

    public ArrayList<Message> getItems(){
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Message getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the row position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a new row on every call: Inbox entries show the sender name and the text, and
        // all other entries show only the text.
        ViewHolder viewItem = new ViewHolder();
        if(mItems.get(i).type == Message.Type.Inbox){
            view = mInflater.inflate(R.layout.message_item_in, null);
            viewItem.name = (TextView) view.findViewById(R.id.loginText);
            viewItem.name.setText(mItems.get(i).name);
        }else
            view = mInflater.inflate(R.layout.message_item_out, null);

        viewItem.message = (TextView) view.findViewById(R.id.messageText);
        viewItem.message.setText(mItems.get(i).text);

        return view;
    }

    class ViewHolder{
        TextView name, message;
    }
}
