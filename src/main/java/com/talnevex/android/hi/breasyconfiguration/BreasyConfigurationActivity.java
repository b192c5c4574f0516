/*
 * Hosts the configuration screen: a single container shows either the configuration menu grid or a
 * function detail fragment, and fragmentIndex records which one so that back can return to the
 * grid. Menu choices arrive through BreasyHost. The main menu and configuration file choices open
 * CashlessMenuActivity with ROOT set to 1. Connected and ConnectFailed events leave the screen.
 */
package com.talnevex.android.hi.breasyconfiguration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.model.Connected;
import app.model.ConnectFailed;

import com.talnevex.android.hi.CashlessMenuActivity;
import com.talnevex.android.hi.CommonActivity;
import com.talnevex.android.hi.FunctionDetailsFragment;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.menu.MenuBuilder;
import com.talnevex.android.hi.protocol.events.BreasyExitRequest;
import com.talnevex.android.hi.util.Logger;

import de.greenrobot.event.EventBus;

public class BreasyConfigurationActivity extends CommonActivity implements BreasyHost, FunctionDetailsFragment.FunctionListener {

    /**
     * 0 while the grid is shown, otherwise 2, 3 or 4 for the E2, E3 or E4 detail; it is saved
     * across recreation.
     */
    private int fragmentIndex = 0;

    private void showFunctionDetail(byte code) {
        // Skipped when a detail fragment is already showing, so a second selection does not
        // replace it.
        if (getSupportFragmentManager().findFragmentByTag("function_detail_fragment") == null) {
            Fragment details = FunctionDetailsFragment.newInstance(MenuBuilder.getInstance().findItem(code));
            FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
            tr.replace(R.id.container, details, "function_detail_fragment");
            tr.commit();
        }
    }

    public void showConfigMenu() {
        // Skipped when the grid is already present. Replacing it with a detail removes it, so the
        // grid is rebuilt each time back leaves a detail.
        Fragment f = getSupportFragmentManager().findFragmentByTag("breasy_configuration_menu_fragment");
        if (f == null) {
            ConfigMenuFragment grid = new ConfigMenuFragment();
            FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
            tr.replace(R.id.container, grid, "breasy_configuration_menu_fragment");
            tr.commit();
        }
        fragmentIndex = 0;
    }

    @Override
    public void onPermissionDenied() {
        showOfflineMessage();
    }

    @Override
    public void onOpenFile(Uri file) {

    }

    @Override
    public void onFunctionE3Selected() {
        fragmentIndex = 3;
        showFunctionDetail((byte)0xE3);
    }

    @Override
    public void onFunctionE2Selected() {
        fragmentIndex = 2;
        showFunctionDetail((byte)0xE2);
    }

    @Override
    public void onMainMenuSelected() {
        fragmentIndex = 0;
        Intent mainMenu = new Intent(this, CashlessMenuActivity.class);
        mainMenu.putExtra("ROOT", 1);
        startActivity(mainMenu);
    }

    @Override
    public void onBackPressed() {
        // The exit request is posted on every back press while a location session is active,
        // whether the press returns to the grid or leaves the screen.
        if (LocationRepository.getInstance().isActive()) {
            EventBus.getDefault().post(new BreasyExitRequest());
        }
        if (fragmentIndex > 0) {
            showConfigMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        setActionBarTitle(getString(R.string.breasy_configuration));
        // Only a fresh start adds the grid. After recreation, the fragment manager restores the
        // fragments and only the index is read back.
        if (savedInstanceState == null) {
            showConfigMenu();
        } else {
            fragmentIndex = savedInstanceState.getInt("fragment_index", 0);
        }
        // Checked when BaseMenuActivity builds the options menu, so no menu items are inflated for
        // this screen.
        showMenu = false;
    }

    public void onEvent(Connected event) {
        Logger.warn("Reconnected, closing Activity");
        // Calls the superclass back handler directly, bypassing this class's override. No exit
        // request is posted, and the screen is left even while a detail is shown.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate under the same key, with 0 as the default.
        outState.putInt("fragment_index", fragmentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onShareFile(Uri uri, String subject) {
        sendStatisticsMail(uri, subject);
    }

    @Override
    public void onReset() {
        updateStatusLed();
    }

    @Override
    public void onConfigurationFileSelected(Uri uri) {
        Intent mainMenu = new Intent(this, CashlessMenuActivity.class);
        mainMenu.putExtra("ROOT", 1);
        // The file is passed as a Uri string under CONFIG_FILE_URI, alongside ROOT set to 1.
        mainMenu.putExtra("CONFIG_FILE_URI", uri.toString());
        startActivity(mainMenu);
    }

    @Override
    public void onFunctionE4Selected() {
        fragmentIndex = 4;
        showFunctionDetail((byte)0xE4);
    }

    public void onEvent(ConnectFailed event) {
        showOfflineMessage();
        super.onBackPressed();
    }

    @Override
    public void onBarcodeRequest() {
    }
}
