package com.talnevex.android.hi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.device.bluetooth.connection.ConnectionManager;
import com.talnevex.android.hi.adapter.FunctionAdapter;
import com.talnevex.android.hi.dialog.DialogFactory;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.menu.MenuBuilder;
import com.talnevex.android.hi.menu.MenuEntry;

/**
 * The machine's top screen: the manager items of MenuBuilder, those that MenuVisibility hides for
 * the role and the connection drawn at half opacity. With extra start_log (the kit link is up) it
 * asks the kit for the login once; without it the link failed and the menu works offline.
 */
public class MacroFunctionsActivity extends CommonActivity implements GridListener {

    private GridView menuGrid;
    private FunctionAdapter menuAdapter;

    private void openItem(byte code) {
        if (code == -15 || code == -16) {
            // MiZiP and D.A. choose the grid's items.
            MenuBuilder.getInstance().setCurrentItem(code);
            startActivity(new Intent(this, GridFunctionsActivity.class));
        } else if (code == -13) {
            startActivity(new Intent(this, KitBlueRedManagerActivity.class));
        } else if (code == -14) {
            // The Bridge reads at once, in the function screen.
            MenuBuilder.getInstance().setSelectedItem(code);
            startActivity(new Intent(this, FunctionDetailsActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_functions);
        setActionBarTitle(LocationRepository.getInstance().getMachineCode());
        if (savedInstanceState == null && !getIntent().getBooleanExtra("start_log", false)) {
            Toast.makeText(this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getIntent().getBooleanExtra("start_log", false)) {
            getIntent().removeExtra("start_log");
            ConnectionManager.getInstance().sendLog();
        }
    }

    @Override
    public void refreshFunctions() {
        menuGrid = (GridView) findViewById(R.id.function_grid);
        menuAdapter = new FunctionAdapter(this, MenuBuilder.getInstance().buildManagerItems());
        menuGrid.setAdapter(menuAdapter);
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuEntry item = menuAdapter.getItem(position);
                if (item.visible) {
                    openItem(item.getCode());
                } else if (LocationRepository.getInstance().isActive()) {
                    DialogFactory.createMessageDialogWithOptions(null, getString(R.string.rejected_010), true)
                            .show(getSupportFragmentManager(), "CURRENT_FRAGMENT");
                } else {
                    showOfflineMessage();
                }
            }
        });
    }
}
