/*
 * Drives the runtime permission flow for its subclasses, along with the storage tree picker.
 * onResume checks the mandatory permissions (fine location, plus external storage write on legacy
 * storage) and requests the missing ones as one batch. The answer is recorded, and the next
 * onResume either reports readiness or shows a blocking dialog whose confirm button opens the app
 * settings. Single permissions go through requestPermission, and a chosen document tree is
 * persisted in onActivityResult. Results reach subclasses through empty hook methods that they
 * override.
 */
package com.talnevex.android.hi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

import com.talnevex.android.hi.dialog.MessageDialogFragment;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.Logger;

import java.util.ArrayList;
import java.util.List;

abstract public class PermissionActivity extends AnalyticsActivity implements MessageDialogFragment.ConfirmListener {

    /**
     * allPermissionsGranted holds whether the last batch request granted everything. permissionRequested
     * marks that a batch request has been answered.
     */
    private boolean allPermissionsGranted = true;
    private boolean permissionRequested = false;
    /**
     * True while the blocking dialog is up. onPositiveClick uses it to tell that dialog's confirm
     * apart from other confirm dialogs, and onResume clears it.
     */
    protected boolean permissionDialogOpen = false;

    /**
     * Adds the permission only when it is not yet granted, so the batch request asks only for the
     * missing ones.
     */
    private void addIfNotGranted(List<String> permissionsList, String permission) {
        int result = androidx.core.content.ContextCompat.checkSelfPermission(this, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onPositiveClick() {
        if (permissionDialogOpen) { // Settings dialog case
            // Reset so that the permissions are requested again once we are back from the settings screen.
            permissionRequested = false;
            openAppSettings();
        } else { // Callback for missing permissions
            onPermissionsMissing();
        }
    }

    @Override
    @SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Request code 1 is the one that openDocumentTree uses.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                // Only the read and write grant bits returned with the result are kept. The same
                // flags are used both to release the old grant and to take the new one.
                int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                List<android.content.UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
                // Releases the first persisted grant before taking the new one, so the old tree is
                // dropped when a new one is chosen.
                if (uriPermissions.size() > 0) {
                    getContentResolver().releasePersistableUriPermission(uriPermissions.get(0).getUri(), takeFlags);
                }
                Uri tree = resultData.getData();
                getContentResolver().takePersistableUriPermission(tree, takeFlags);

                onTreeUriGranted(tree);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 21 is a single-permission request, so only the first entry is read. An
            // interrupted request has no entries and counts as not granted.
            case 21:
                boolean permissionResult = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // A refusal for which the system advises no rationale, as after the user blocks
                // further prompts, goes to onPermissionDenied. Every other outcome, including a
                // refusal that can still be explained, goes to onPermissionResult.
                if (!permissionResult && grantResults.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    onPermissionDenied(requestCode);
                } else {
                    onPermissionResult(requestCode, permissionResult);
                }
                break;
            case 123: {
                // An interrupted request has no results and is no answer: the next onResume asks
                // again.
                if (grantResults.length == 0) {
                    break;
                }
                // We have now requested permissions.
                permissionRequested = true;

                boolean allGranted = true;
                // Any single refusal makes the whole batch count as not granted. Example: results
                // {GRANTED, DENIED} set allPermissionsGranted to false.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }

                // Check if all permissions are granted
                if (allGranted) {
                    allPermissionsGranted = true;
                } else {
                    Logger.error("Missing permissions!!!");
                    allPermissionsGranted = false;
                }

                break;
            }
            // Request codes other than 21 and 123 are passed to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Once a batch has been answered, every later resume reuses that answer instead of checking
     * again. Only the settings path resets permissionRequested, so the check runs anew after the
     * user returns from settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        permissionDialogOpen = false;
        if (permissionRequested) {
            if (allPermissionsGranted) {
                onPermissionsReady(true);
            } else {
                showPermissionBlockedDialog();
            }
        } else {
            checkMandatoryPermissions();
        }
    }

    protected void openDocumentTree() {
        // Choose a directory using the system's file picker.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The result arrives in onActivityResult under request code 1.
        startActivityForResult(intent, 1);
    }

    /**
     * Sets permissionDialogOpen first, so that the dialog's confirm opens the app settings.
     */
    protected void showPermissionBlockedDialog() {
        permissionDialogOpen = true;
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                getString(R.string.app_name),
                getString(R.string.app_permission_block));
        dialog.show(getSupportFragmentManager(), "generic_info_dialog");
    }

    /**
     * A permission that is already granted is reported at once through onPermissionResult with the
     * same code, without a system prompt.
     */
    protected void requestPermission(String permission, int code) {
        int result = androidx.core.content.ContextCompat.checkSelfPermission(this, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    code);
        } else {
            onPermissionResult(code, true);
        }
    }

    protected void checkMandatoryPermissions() {
        Logger.warn("Start Mandatory permissions check");
        List<String> permissionsList = new ArrayList<>();
        addIfNotGranted(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION);
        if (DocumentManager.isLegacyStorage()) {
            addIfNotGranted(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // With nothing missing there is no prompt, and onPermissionsReady(true) is called at once;
        // otherwise the answer arrives under code 123.
        if (permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    permissionsList.toArray(new String[permissionsList.size()]),
                    123);
        } else {
            onPermissionsReady(true);
        }
    }

    /**
     * Empty hooks for subclasses; each is called from the flow above.
     */
    protected void onPermissionsReady(boolean permissionsGranted) {		
	}
    protected void onPermissionsMissing() {		
	}
    protected void onPermissionResult(int requestCode, boolean permissionsGranted) {
    };
    protected void onPermissionDenied(int requestCode) {}
    protected void onTreeUriGranted(Uri uri) {}
}
