/*
 * Builds the shared options menu and routes its items to settings, library settings, help, info
 * and the import/export dialog. Subclasses tune the menu through showMenu and showImportExport
 * before it is built. The import/export dialog is dismissed on pause, found by the same tag used
 * to show it. The class also offers the persisted storage tree Uri.
 */
package com.talnevex.android.hi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.dialog.ButtonDialogFragment;
import com.talnevex.android.hi.dialog.DialogFactory;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.FileUtils;

import java.util.List;

abstract public class BaseMenuActivity extends PermissionActivity  {
    /**
     * When false, onCreateOptionsMenu inflates nothing and leaves an empty menu.
     */
    protected boolean showMenu = true;
    protected boolean showImportExport = false;
    protected boolean creating = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        if (showMenu) {
            inflater.inflate(R.menu.menu_main, menu);
            // The import/export item is only ever made visible here; otherwise it keeps the
            // visibility set in the menu resource.
            if (showImportExport) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getItemId() == R.id.action_import_export_db) {
                        item.setVisible(true);
                    }
                }
            }
            // The macro functions screen hides the profile and DDCMP entries; the null checks
            // cover a menu that lacks them.
            if (this instanceof MacroFunctionsActivity) {
                MenuItem profile = menu.findItem(R.id.action_profile);
                if (profile != null) {
                    profile.setVisible(false);
                }
                MenuItem ddcmp = menu.findItem(R.id.action_ddcmp);
                if (ddcmp != null) {
                    ddcmp.setVisible(false);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_profile) {
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);
            return true;
        }

        if (id == R.id.action_ddcmp) {
            Intent ddcmpSettings = new Intent(this, DDCMPLibrarySettingsActivity.class);
            startActivity(ddcmpSettings);
            return true;
        }

        if (id == R.id.action_help) {
            // Any failure to build or launch the help intent, such as having no PDF viewer, ends
            // in a short toast rather than a crash.
            try {
                Intent i = FileUtils.createOpenHelpIntent(this);
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(this, "Unable to open PDF help file", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        if (id == R.id.action_info) {
            Intent info = new Intent(this, InfoActivity.class);
            startActivity(info);
            return true;
        }

        // There is no early return, so after the dialog is shown the item still reaches the
        // superclass handler. With showImportExport false, the click does nothing here.
        if (id == R.id.action_import_export_db) {
            if (showImportExport) {
                ButtonDialogFragment dialog = DialogFactory.createImportExportChoiceDialog(this);
                dialog.show(getSupportFragmentManager(), "generic_dialog");
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Looks up the import/export dialog by the tag it was shown with and dismisses it whenever
        // the activity pauses.
        ButtonDialogFragment choiceDialog = (ButtonDialogFragment)getSupportFragmentManager().findFragmentByTag("generic_dialog");
        if (choiceDialog != null) {
            choiceDialog.dismiss();
        }
    }

    @SuppressLint("NewApi")
    protected Uri getPersistedTreeUri() {
        if (!DocumentManager.isLegacyStorage()) {
            List<android.content.UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
            if (uriPermissions.size() > 0) {
                Uri tree = uriPermissions.get(0).getUri();
                DocumentFile folder = DocumentFile.fromTreeUri(this, tree);
                if (folder.exists()) {
                    return tree;
                }
            }
        }
        return null;
    }

    protected void showOfflineMessage() {
        Toast.makeText(this, getString(R.string.offline_mode), Toast.LENGTH_SHORT).show();
    }
}
