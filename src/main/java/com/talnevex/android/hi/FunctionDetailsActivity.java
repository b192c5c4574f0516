/*
 * Hosts FunctionDetailsFragment for the item currently selected in MenuBuilder and routes the
 * fragment's callbacks to barcode scanning, the statistics screen, mail sharing and the status
 * LED. For barcode functions it opens the scanner on its own. barcodeStarted is saved in the
 * instance state, so a recreated activity does not open the scanner again. A scan result is parked
 * in DocumentManager.pendingLine in onActivityResult and handed to the fragment in the next
 * onResume, which runs after the result arrives.
 */
package com.talnevex.android.hi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.client.android.CaptureActivity;
import com.talnevex.android.hi.menu.MenuBuilder;
import com.talnevex.android.hi.menu.MenuEntry;
import com.talnevex.android.hi.util.DocumentManager;

public class FunctionDetailsActivity extends CommonActivity
implements FunctionDetailsFragment.FunctionListener {

    private MenuEntry function;
    /**
     * Set in onActivityResult and consumed in the next onResume.
     */
    private boolean scanResultPending = false;
    private boolean barcodeStarted = false;

    private void startBarcodeScan() {
        // Set before launching, so onSaveInstanceState records that a scan was already started.
        barcodeStarted = true;
        Intent barcodeIntent = new Intent(this, CaptureActivity.class);
        // Request code 1122 must match the check in onActivityResult.
        startActivityForResult(barcodeIntent, 1122);
    }

    @Override
    public void onBarcodeRequest() {
        startBarcodeScan();
    }

    @Override
    public void onOpenFile(Uri uriToRead) {
        Intent intent = new Intent(this, StatisticsActivity.class);
        intent.setData(uriToRead);
        startActivity(intent);
    }

    @Override
    public void onPermissionDenied() {
        showOfflineMessage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1122) {
            if (resultCode == Activity.RESULT_OK) {
                String barcodeData = null;
                Bundle extras = data.getExtras();
                if (extras != null) {
                    barcodeData = extras.getString("REQUEST_CODE");
                }
                // A missing or empty value leaves nothing pending, so the fragment is not
                // notified.
                if (barcodeData != null && !barcodeData.isEmpty()) {
                    DocumentManager.getInstance().pendingLine = barcodeData;
                    scanResultPending = true;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        function = MenuBuilder.getInstance().getSelectedItem();
        // With no selected item, nothing is shown, but creating is still cleared.
        if (function != null) {
            String detailFragmentTag = "function_detail_fragment";
            // Looking up by tag keeps the fragment the manager restored after recreation instead
            // of adding a second one.
            Fragment detailFragment = getSupportFragmentManager().findFragmentByTag(detailFragmentTag);
            if (detailFragment == null) {
                detailFragment = FunctionDetailsFragment.newInstance(function);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, detailFragment, detailFragmentTag);
                transaction.commit();
            }
            setActionBarTitle(function.title);
            if (savedInstanceState != null) {
                barcodeStarted = savedInstanceState.getBoolean("barcode_autostart", false);
            }
            // Starts the scanner only if it was not started before this activity was recreated.
            if (!barcodeStarted && function.isBarcode()) {
                startBarcodeScan();
            }
        }
        creating = false;
    }

    @Override
    public void onResume()
    {
        // Runs before super.onResume. The flag is cleared even when the fragment is missing, so
        // each result is delivered at most once.
        if (scanResultPending) {
            FunctionDetailsFragment detailFragment = (FunctionDetailsFragment)getSupportFragmentManager().findFragmentByTag("function_detail_fragment");
            if (detailFragment != null) {
                detailFragment.onPositiveClick(101030, null);
            }
            scanResultPending = false;
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("barcode_autostart", barcodeStarted);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onShareFile(Uri uriToAttach, String fileName) {
        sendStatisticsMail(uriToAttach, fileName);
    }

    @Override
    public void onReset() {
        updateStatusLed();
    }
}
