/*
 * Shows the audit functions that MenuBuilder builds as a grid and opens the screen for a tapped
 * function. A tap on a visible item makes it MenuBuilder's selected item. launchFunction then
 * opens a dedicated activity for four specific codes; for any other code it opens
 * FunctionDetailsActivity, which reads that selection. Barcode functions go through a camera
 * permission request first. Tapping a hidden item shows a rejection dialog when the location is
 * active, and the offline message otherwise. The event handlers update progressFragment only while
 * it is set, and onPause clears it.
 */
package com.talnevex.android.hi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import app.model.Label;
import app.model.Tag;

import com.talnevex.android.hi.adapter.FunctionAdapter;
import com.talnevex.android.hi.breasyconfiguration.BreasyConfigurationActivity;
import com.talnevex.android.hi.dialog.ButtonDialogFragment;
import com.talnevex.android.hi.dialog.DialogFactory;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.menu.MenuBuilder;
import com.talnevex.android.hi.pricecloning.PriceCloningActivity;
import com.talnevex.android.hi.util.Logger;
import com.talnevex.android.nwprogrammer.activity.ProgrammerActivity;

public class GridFunctionsActivity extends CommonActivity implements GridListener {

    private ButtonDialogFragment progressFragment;
    private GridView functionGrid;
    private FunctionAdapter functionAdapter;
    private boolean clickLocked;

    /**
     * Looks the code up again in MenuBuilder, and an unknown code does nothing. The four
     * matchesCode checks are tried in order and the first match wins.
     */
    private void launchFunction(byte code) {
        com.talnevex.android.hi.menu.MenuEntry item = MenuBuilder.getInstance().findItem(code);
        if (item != null) {
            if (item.matchesCode((byte) -80)) {
                Intent intent = new Intent(this, ProgrammerActivity.class);
                startActivity(intent);
            } else if (item.matchesCode((byte) -78)) {
                Intent intent = new Intent(this, CashlessMenuActivity.class);
                startActivity(intent);
            } else if (item.matchesCode((byte) -75)) {
                Intent intent = new Intent(this, PriceCloningActivity.class);
                startActivity(intent);
            } else if (item.matchesCode((byte) -32)) {
                Intent intent = new Intent(this, BreasyConfigurationActivity.class);
                startActivity(intent);
            } else {
                if (item.isBarcode()) {
                    // Barcode functions need the camera first. Request code 21 must match the
                    // checks in onPermissionResult and onPermissionDenied. The details screen
                    // opens only after permission is granted.
                    requestPermission(android.Manifest.permission.CAMERA, 21);
                } else {
                    Intent functionIntent = new Intent(this, FunctionDetailsActivity.class);
                    startActivity(functionIntent);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_functions);
        // The title is the machine code from LocationRepository.
        setActionBarTitle(LocationRepository.getInstance().getMachineCode());
        refreshFunctions();
        creating = false;
    }

    /**
     * Replaces the progress dialog's message with the event text. Nothing happens when there is no
     * dialog.
     */
    public void onEvent(Tag event) {
        if (progressFragment != null) {
            progressFragment.setMessage(event.text);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the reference makes later onEvent calls skip the dismissed dialog.
        if (progressFragment != null) {
            progressFragment.dismiss();
            progressFragment = null;
        }
    }

    @Override
    protected void onPermissionResult(int requestCode, boolean granted) {
        if (requestCode == 21 && granted) {
            // A grant for any other request code is ignored here.
            Intent functionIntent = new Intent(this, FunctionDetailsActivity.class);
            startActivity(functionIntent);
        }
    }

    @Override
    protected void onPermissionDenied(int requestCode) {
        if (requestCode == 21) {
            // The details screen is not opened, and clickLocked stays set until refreshFunctions
            // runs again.
            Toast.makeText(this, getString(R.string.no_camera_permission), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void refreshFunctions() {
        // The click lock is reset only here. After one visible item is tapped, further taps are
        // only logged until refreshFunctions runs again.
        clickLocked = false;
        // Builds a new adapter from buildAuditItems on each call, so changes to item visibility
        // appear after a refresh.
        functionGrid = (GridView)findViewById(R.id.function_grid);
        functionAdapter = new FunctionAdapter(this, MenuBuilder.getInstance().buildAuditItems());
        functionGrid.setAdapter(functionAdapter);

        functionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if(!clickLocked) {
                    com.talnevex.android.hi.menu.MenuEntry item = functionAdapter.getItem(position);
                    if (item.visible) {
                        clickLocked = true;
                        // The selection is set before launching because FunctionDetailsActivity
                        // reads getSelectedItem in its onCreate.
                        MenuBuilder.getInstance().setSelectedItem(item.getCode());
                        launchFunction(item.getCode());
                    } else {
                        if (LocationRepository.getInstance().isActive()) {
                            ButtonDialogFragment messageDialog = DialogFactory.createMessageDialogWithOptions(null, getString(R.string.rejected_010), true);
                            messageDialog.show(getSupportFragmentManager(), "CURRENT_FRAGMENT");
                        } else {
                            showOfflineMessage();
                        }
                    }
                } else {
                    Logger.notice("Prevent function double click");
                }
            }
        });
    }

    /**
     * Puts the label text on the progress dialog's negative button, if a dialog is set.
     */
    public void onEvent(Label enableLabel) {
        if (progressFragment != null) {
            progressFragment.setNegativeButtonText(enableLabel.text);
        }
    }
}
