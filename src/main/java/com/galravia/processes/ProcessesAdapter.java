package com.galravia.processes;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gpp.remote.control.R;

import java.util.ArrayList;

/**
 * Adapter over the list it is given. It keeps that list rather than a copy, so changes made
 * through getItems appear after notifyDataSetChanged.
 */
public class ProcessesAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<com.galravia.core.Process> mItems;

    public ProcessesAdapter(Context context, ArrayList<com.galravia.core.Process> items) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public com.galravia.core.Process getItem(int position) {
        return mItems.get(position);
    }

    public ArrayList<com.galravia.core.Process> getItems() {
        return mItems;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay tied to a process across refreshes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewItem viewItem = null;
        // Recycled rows carry their ViewItem in the tag, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.process_item, null);
            viewItem = new ViewItem();
            viewItem.processIcon = (ImageView) convertView.findViewById(R.id.processIcon);
            viewItem.processName =  (TextView) convertView.findViewById(R.id.processName);
            viewItem.processPath = (TextView) convertView.findViewById(R.id.processPath);
            convertView.setTag(viewItem);
        } else {
            viewItem = (ViewItem) convertView.getTag();
        }

        com.galravia.core.Process p = mItems.get(position);
        viewItem.processName.setText(p.getName());
        // The remote service's own process is highlighted
        if (p.getName().equals("GPPRS.exe") || p.getName().equals("GPP Remote Service.exe")) {
            viewItem.processName.setTextColor(Color.BLUE);
            viewItem.processIcon.setImageResource(R.drawable.ic_launcher);
        } else {
            // Both branches set colour and icon because a recycled row still holds the previous
            // row's settings.
            viewItem.processName.setTextColor(Color.BLACK);
            viewItem.processIcon.setImageResource(R.drawable.gear);
        }

        viewItem.processPath.setText(p.getPath());

        return convertView;
    }

    class ViewItem {
        TextView processName;
        TextView processPath;
        ImageView processIcon;
    }
}
