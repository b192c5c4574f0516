/*
 * Hosts the price cloning screens in one container: a menu fragment, and a function detail
 * fragment for code 0xB6 or 0xB7. fragmentIndex records which is shown (0 for the menu, 1 for
 * 0xB6, 2 for 0xB7) and is kept across recreation in the saved state. Opening a detail also asks
 * PriceCloningManager to connect. Back from a detail returns to the menu. Back from the menu asks
 * the manager to disconnect and sets exitPending, and the next ConnectionStateEvent checks after
 * one second whether the session ended before finishing. EventBus registration and delayed checks
 * exist only between onResume and onPause.
 */
package com.talnevex.android.hi.pricecloning;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.model.Connected;
import app.model.ConnectFailed;

import com.talnevex.android.hi.BaseActivity;
import com.talnevex.android.hi.FunctionDetailsFragment;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.StatisticsActivity;
import com.talnevex.android.hi.event.connection.ConnectionStateEvent;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.menu.MenuBuilder;
import com.talnevex.android.hi.menu.MenuEntry;
import com.talnevex.android.hi.util.Logger;

import de.greenrobot.event.EventBus;

public class PriceCloningActivity extends BaseActivity implements PriceCloningListener,
        FunctionDetailsFragment.FunctionListener {
    private int fragmentIndex = 0;
    private boolean exitPending = false;
    private final Handler handler = new Handler();

    /**
     * Adds the detail fragment only when none with that tag exists, so an existing one is kept;
     * the connect request is sent on every call.
     */
    private void showFunctionDetail(byte code) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("function_detail_fragment");
        if (fragment == null) {
            MenuEntry item = MenuBuilder.getInstance().findItem(code);
            fragment = FunctionDetailsFragment.newInstance(item);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment, "function_detail_fragment");
            ft.commit();
        }

        PriceCloningManager.getInstance().requestConnect();
    }
    @Override
    public void showExportDetail() {
        fragmentIndex = 2;
        showFunctionDetail((byte)0xB7);
    }

    /**
     * The index is reset to 0 even when the menu fragment was already shown, so the next back
     * press starts the exit path.
     */
    public void showEtlMenu() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("etl_menu_fragment");
        if(f == null) {
            PriceCloningMenuFragment menuFragment = new PriceCloningMenuFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, menuFragment, "etl_menu_fragment");
            ft.commit();
        }
        fragmentIndex = 0;
    }

    @Override
    public void onOpenFile(Uri uri) {
        Intent newIntent = new Intent(this, StatisticsActivity.class);
        newIntent.setData(uri);
        startActivity(newIntent);
    }

    @Override
    public void showImportDetail() {
        fragmentIndex = 1;
        showFunctionDetail((byte)0xB6);
    }

    @Override
    public void onPermissionDenied() {
        showOfflineMessage();
    }

    @Override
    public void onBackPressed() {
        // From a detail screen, back only returns to the menu and leaves the connection alone.
        if(fragmentIndex>0) {
            showEtlMenu();
            return;
        }
        // Read by onEvent(ConnectionStateEvent) to decide whether a state change should close the
        // activity.
        exitPending = true;
        PriceCloningManager manager = PriceCloningManager.getInstance();
        manager.disconnectOrReset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        setActionBarTitle(getString(R.string.pc_activity));
        // On recreation the fragment manager restores the shown fragment itself, so only the index
        // is read back.
        if(savedInstanceState == null) {
            showEtlMenu();
        } else {
            fragmentIndex = savedInstanceState.getInt("fragment_index", 0);
        }

        requireConnection=false;
    }

    public void onEvent(ConnectionStateEvent event) {
        if(exitPending) {
            // leave only once the session has really ended
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PriceCloningManager manager = PriceCloningManager.getInstance();
                    if(!manager.isConnected()) {
                        LocationRepository repo = LocationRepository.getInstance();
                        if (!repo.removeBackup()) {
                            PriceCloningActivity.super.onBackPressed();
                        }
                    }
                }
            }, 1000);
        }
        // Cleared after any state event, so only the first event after a back press can start the
        // delayed exit check.
        exitPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id==android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        // Drops a pending exit check so it cannot run while the activity is paused.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A back press from before the pause does not carry over into the resumed activity.
        exitPending = false;
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets onCreate restore which screen back should treat as a detail.
        outState.putInt("fragment_index", fragmentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onShareFile(Uri uri, String mimeType) {
        sendStatisticsMail(uri, mimeType);
    }

    @Override
    public void onReset() {
        updateStatusLed();
    }

    /**
     * A Connected event closes the activity at once, bypassing the menu and detail back handling.
     */
    public void onEvent(Connected event) {
        Logger.warn("Reconnected, closing Activity");
        PriceCloningActivity.super.onBackPressed();
    }

    public void onEvent(ConnectFailed event) {
        showOfflineMessage();
        super.onBackPressed();
    }

    @Override
    public void onBarcodeRequest() {
    }
}
