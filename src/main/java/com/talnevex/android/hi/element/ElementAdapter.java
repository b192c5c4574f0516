/*
 * Backs a list view of Element rows and picks one of four layouts per row from
 * Element.getViewType. setItems removes firmware entries and keeps the given list as the data.
 * getView inflates a row or reuses one, caching its widgets in a ViewHolder tag, and bindView then
 * fills them. Spinner changes go to the ElementListener with refresh false, and findNextById lets
 * a caller move to the next editable row.
 */
package com.talnevex.android.hi.element;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.talnevex.android.hi.R;

import java.util.ArrayList;
import java.util.List;

public class ElementAdapter extends BaseAdapter {

    /**
     * May be null, in which case spinner changes are dropped.
     */
    private ElementListener listener;
    private Context context;
    private List<Element> items = new ArrayList<>();

    public ElementAdapter(Context context, ElementListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public Element getItem(int position) {
        return items.get(position);
    }

    /**
     * Finds the first item with this id and returns the nearest later item with view type 0.
     * Returns null if the id is absent, is last, or is followed only by other types. Example: with
     * ids 1 (type 0), 2 (spinner) and 3 (type 0), findNextById(1) returns item 3.
     */
    public Element findNextById(long id) {
        for (int i = 0; i < items.size(); i++) {
            Element item = items.get(i);
            if (item.id != id) {
                continue;
            }

            if (i < items.size() - 1) {
                for (i = i + 1; i < items.size(); i++) {
                    item = items.get(i);
                    if (item.getViewType() == 0) {
                        return item;
                    }
                }
            }
            break;
        }

        return null;
    }

    /**
     * Removes "FW" entries from newItems itself and keeps that same list, so the caller's list is
     * changed and shared with the adapter.
     */
    public void setItems(List<Element> newItems) {
        List<Element> firmwares = new ArrayList<>();
        for (Element element: newItems) {
            if (element.isFirmware) {
                firmwares.add(element);
            }
        }

        for (Element element: firmwares) {
            newItems.remove(element);
        }

        this.items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Row ids are element ids, so duplicate element ids give duplicate row ids.
     */
    @Override
    public long getItemId(int position) {
        return this.items.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The list passes back only a recycled view of the same item view type, so a reused holder
        // always matches the layout chosen here.
        if (convertView == null) {
            holder = new ViewHolder();
            View view = null;
            switch (getItemViewType(position)) {
                case 0:
                    view = LayoutInflater.from(context).inflate(R.layout.edittext_view, parent, false);
                    break;
                case 1:
                    view = LayoutInflater.from(context).inflate(R.layout.spinner_view, parent, false);
                    break;
                case 2:
                    view = LayoutInflater.from(context).inflate(R.layout.switch_view, parent, false);
                    break;
                case 3:
                    view = LayoutInflater.from(context).inflate(R.layout.menu_view, parent, false);
                    break;
            }

            // findViewById returns null for widgets that a layout lacks. Apart from the title,
            // bindView uses only the widgets that belong to each view type.
            holder.titleView = (TextView)view.findViewById(R.id.element_title);
            holder.spinner = (Spinner)view.findViewById(R.id.element_spinner);
            holder.switchView = (SwitchCompat)view.findViewById(R.id.element_switch);
            holder.switchValueView = (TextView)view.findViewById(R.id.element_switch_value);
            holder.textView = (TextView)view.findViewById(R.id.element_text);
            view.setTag(holder);
            convertView = view;
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        bindView(getItem(position), holder);
        return convertView;
    }

    /**
     * Must cover getViewType's values 0 to 3, because the list sizes its view recycling by this
     * count.
     */
    @Override
    public int getViewTypeCount() {
        // number of view types
        return 4;
    }

    /**
     * Remote rows get only their title.
     */
    private void bindView(final Element element, ViewHolder holder) {
        holder.titleView.setText(String.format("%s", element.title));
        if (!element.isRemote) {
            switch (element.getViewType()) {
                case 0:
                    holder.textView.setText(element.getDisplayText());
                    break;
                case 1:
                    // A new adapter is built over choices on each bind. value is used as the
                    // selected index, so it must parse to a valid position.
                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_choice, element.choices);
                    holder.spinner.setAdapter(adapter);
                    holder.spinner.setSelection(element.getIntValue());
                    holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            if (listener != null) {
                                // Spinner selections report refresh false, unlike dialog saves.
                                listener.onValueChanged(String.valueOf(position), element.id, false);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    break;
                case 2:
                    holder.switchView.setChecked(element.isChecked());
                    // The switch only mirrors isChecked and does not take taps itself.
                    holder.switchView.setClickable(false);
                    holder.switchValueView.setText(element.getDisplayText());
                    break;
            }
        }
    }

    class ViewHolder {
        TextView titleView;
        Spinner spinner;
        SwitchCompat switchView;
        TextView switchValueView;
        TextView textView;
    }
}
