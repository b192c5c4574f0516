/*
 * Shows the main menu entries in a grid and forwards taps on visible entries to the hosting
 * BreasyHost, chosen by function code.
 */
package com.talnevex.android.hi.breasyconfiguration;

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

public class ConfigMenuFragment extends Fragment {

    private FunctionAdapter configAdapter;
    private GridView configGrid;
    private BreasyHost listener;

    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement BreasyHost leaves listener null, and taps are then
        // ignored.
        if (activity instanceof BreasyHost) {
            this.listener = (BreasyHost)activity;
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_breasy_configuration_menu_grid, container, false);
        configGrid = v.findViewById(R.id.function_breasy_configuration_menu_grid);
        // A new adapter over MenuBuilder's main menu is built each time the view is created.
        configAdapter = new FunctionAdapter(getActivity(), MenuBuilder.getInstance().buildMainMenu());
        configGrid.setAdapter(configAdapter);
        configGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    MenuEntry item = configAdapter.getItem(position);
                    // Taps on hidden entries are ignored. E1 opens the main menu, E2 to E4 open
                    // their function details, and an entry with any other code does nothing.
                    if (item.visible) {
                        if (item.matchesCode((byte) 0xE1)) {
                            listener.onMainMenuSelected();
                        } else if (item.matchesCode((byte) 0xE2)) {
                            listener.onFunctionE2Selected();
                        } else if (item.matchesCode((byte) 0xE3)) {
                            listener.onFunctionE3Selected();
                        } else if (item.matchesCode((byte) 0xE4)) {
                            listener.onFunctionE4Selected();
                        }
                    }
                }
            }
        });
        return v;
    }
}
