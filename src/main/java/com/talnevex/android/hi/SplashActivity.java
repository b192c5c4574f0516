/*
 * Startup screen that prepares storage and then moves to the first real screen. Once permissions
 * are granted, non-legacy storage needs a persisted document tree that still exists. Otherwise a
 * dialog asks for one: accepting opens the tree picker and declining closes the app. When a root
 * is available, DocumentManager is initialized and a two-second timer starts. When it ends,
 * location is enabled, the report schedule is checked, and either the location list or, on first
 * launch only, the settings screen opens.
 */
package com.talnevex.android.hi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;

import common.base.device.link.Timer;

import com.talnevex.android.hi.dialog.ButtonDialogFragment;
import com.talnevex.android.hi.dialog.DialogFactory;
import com.talnevex.android.hi.util.AppPreferences;
import com.talnevex.android.hi.util.DocumentManager;

import java.util.List;

public class SplashActivity extends PermissionActivity implements Timer.TimerListener, ButtonDialogFragment.ActionListener {
    /**
     * Non-null once initialization has begun, which keeps repeated onTreeUriGranted calls from
     * initializing twice; cleared on pause.
     */
    Timer progressTask;

    private Intent createNextIntent() {
        Intent intent;
        AppPreferences preferences = new AppPreferences(this);
        if (!preferences.isFirstShowProfile()) {
            intent = new Intent(this, LocationListActivity.class);
        } else {
            intent = new Intent(this, SettingsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("FIRST_SHOW_PROFILE", true);
            intent.putExtras(bundle);
            // The flag is cleared as soon as the intent is built, so the settings screen is forced
            // only on the first launch.
            preferences.setFirstShowProfile(false);
        }
        return intent;
    }

    private void finishToNext() {
        MainApp.getInstance().enableLocation();
        MainApp.getInstance().reportScheduler.rescheduleIfDue();
        startActivity(createNextIntent());
        finish();
    }

    private void dismissGenericDialog() {
        ButtonDialogFragment dialog = (ButtonDialogFragment) getSupportFragmentManager().findFragmentByTag("generic_dialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showGenericDialog() {
        DialogFactory.createRootTreeNeededDialog(this).show(getSupportFragmentManager(), "generic_dialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showHomeUp = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops a pending timer from moving on after the screen has left. Resetting to
        // null lets a later grant start initialization again.
        if (progressTask != null)
            progressTask.cancel();
        progressTask = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPermissionsReady(boolean hasPermissions) {
        // Without permissions nothing happens: no dialog, no timer, and the screen stays up.
        if (hasPermissions) {
            if (!DocumentManager.isLegacyStorage()) {
                List<UriPermission> persistedPermissions = getContentResolver().getPersistedUriPermissions();
                // With no persisted tree on non-legacy storage there is no root to use, so the
                // user is asked to pick one.
                if(persistedPermissions.size()==0){
                    showGenericDialog();
                }else{
                    // Only the first persisted permission is used. Its folder must still exist,
                    // for example it may have been deleted since it was granted, or the dialog is
                    // shown again.
                    Uri uri = persistedPermissions.get(0).getUri();
                    DocumentFile folder = DocumentFile.fromTreeUri(this,uri);
                    if(!folder.exists()){
                        showGenericDialog();
                    }else{
                        onTreeUriGranted(uri);
                    }
                }
            } else {
                // Legacy storage needs no tree, so initialization goes ahead with a null Uri.
                onTreeUriGranted(null);
            }
        }
    }

    @Override
    protected void onTreeUriGranted(Uri treeUri) {
        if (progressTask == null) {
            DocumentManager.getInstance().initialize(this, treeUri);
            progressTask = Timer.create(this, 2000L);
            progressTask.start();
        }
    }

    @Override
    public void onTimerFinished() {
        finishToNext();
    }

    @Override
    public void onPositiveClick(int requestId, String data) {
        dismissGenericDialog();
        // Both buttons dismiss the dialog first; other request ids only dismiss it.
        if(requestId==102027){
            openDocumentTree();
        }
    }

    @Override
    public void onNegativeClick(int requestId) {
        dismissGenericDialog();
        if(requestId==102027){
            // Declining closes the splash without initializing storage or opening any other
            // screen.
            finish();
        }
    }

    @Override
    public void onNeutralClick(int requestId) {

    }
}
