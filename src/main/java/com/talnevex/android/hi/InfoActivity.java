/*
 * Shows the package's version name and version code, read from PackageManager, on a screen with an
 * up button.
 */
package com.talnevex.android.hi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class InfoActivity extends BaseMenuActivity {

    private TextView versionView;

    private void loadVersionInfo() {
        // If the package is not found, these defaults appear, giving "v. <versionName not found> -
        // 0".
        String versionName = "<versionName not found>";
        int versionCode = 0;
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionView = (TextView)findViewById(R.id.version);
        versionView.setText("v. " + versionName + " - " + versionCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadVersionInfo();

        creating = false;
    }

}
