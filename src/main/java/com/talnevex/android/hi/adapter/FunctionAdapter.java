/*
 * Renders menu entries as rows with an icon and a title. Entries not marked visible are drawn at
 * half opacity instead of being hidden. Item ids are the entries' own itemId values, not their
 * positions.
 */
package com.talnevex.android.hi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevex.android.hi.R;
import com.talnevex.android.hi.menu.MenuEntry;

import java.util.ArrayList;

public class FunctionAdapter extends BaseAdapter {

    private Context        context;
    private ArrayList<MenuEntry> items;

    private class FunctionHolder
    {
        public ImageView iconView;
        public TextView  descriptionView;
    }

    public FunctionAdapter(Context context, ArrayList<MenuEntry> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public MenuEntry getItem(int position) {
        if(items == null) return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when there is no list.
        if(items == null) return -1;
        MenuEntry item = items.get(position);
        return item.itemId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        FunctionHolder holder;

        // Only fresh views are inflated; recycled views reuse their holder. Every field is
        // rewritten below, so nothing from an earlier row carries over.
        if(rowView == null)
        {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_function, null);

            holder = new FunctionHolder();
            holder.iconView = (ImageView)rowView.findViewById(R.id.img_icon);
            holder.descriptionView = (TextView) rowView.findViewById(R.id.txt_description);

            rowView.setTag(holder);
        }
        holder = (FunctionHolder)rowView.getTag();

        MenuEntry item = getItem(position);

        holder.iconView.setImageResource(item.iconRes);
        // Icon and title both use alpha 1 when visible and 0.5 otherwise. The two expressions are
        // written inversely but give the same result.
        holder.iconView.setAlpha(item.visible ? 1f : 0.5f);

        holder.descriptionView.setText(item.title);
        holder.descriptionView.setAlpha(!item.visible ? 0.5f : 1f);

        return rowView;
    }

    @Override
    public int getCount() {
        if(items == null) return 0;
        return items.size();
    }


}
