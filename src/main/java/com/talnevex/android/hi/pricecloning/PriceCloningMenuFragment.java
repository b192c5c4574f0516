/*
 * Shows the price cloning menu as a grid built from MenuBuilder's price cloning entries, and
 * passes taps to the host activity through PriceCloningListener. The listener is set in onAttach
 * only when the activity implements the interface, so in any other host taps do nothing. The
 * adapter is created in onCreateView and looked up by tap position, so a tap finds the entry that
 * was drawn at that position.
 */
package com.talnevex.android.hi.pricecloning;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.talnevex.android.hi.R;
import com.talnevex.android.hi.adapter.FunctionAdapter;
import com.talnevex.android.hi.menu.MenuBuilder;
import com.talnevex.android.hi.menu.MenuEntry;

public class PriceCloningMenuFragment extends Fragment {
    private GridView gridView;
    private FunctionAdapter adapter;
    private PriceCloningListener listener;

    @Override
    public void onAttach(Activity activity) {
        // The cast happens only after the instanceof test, so a host without the interface leaves
        // listener null and does not throw.
        if (activity instanceof PriceCloningListener) {
            listener = (PriceCloningListener) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_pricemenu_grid, container, false);
        gridView = v.findViewById(R.id.function_price_menu_grid);
        adapter = new FunctionAdapter(getActivity(), MenuBuilder.getInstance().buildPriceCloningItems());
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener!=null) {
                    MenuEntry item = adapter.getItem(position);
                    // Hidden entries are ignored. Of the visible ones, only codes 0xB6 and 0xB7
                    // lead anywhere (import and export detail); any other code does nothing.
                    if(item.visible) {
                        if(item.matchesCode((byte)0xB6))
                            listener.showImportDetail();
                        else if(item.matchesCode((byte)0xB7))
                            listener.showExportDetail();
                    }
                }
            }
        });
        return v;
    }
}
