/*
 * Base activity that names a statistics document, mails files out through a chooser, and turns the
 * action bar Up arrow into a back press. Subclasses set analytics before asking for its id, and
 * may clear showHomeUp before onCreate runs.
 */
package com.talnevex.android.hi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.util.FileUtils;

abstract public class AnalyticsActivity extends AppCompatActivity {

    protected DocumentFile analytics;
    protected boolean showHomeUp = true;

    /**
     * Expects analytics to be set; a document with no name gets the localized unknown label
     * instead.
     */
    protected String getStatisticsId() {
        String id;
        if (analytics.getName() != null) {
            id = analytics.getName();
        } else {
            id = getResources().getString(R.string.statistic_unknown);
        }
        return id;
    }

    protected void sendStatisticsMail(Uri file, String subject) {
        // The file is turned into a content Uri so that the receiving mail app can read the
        // attachment.
        Uri contentUri = FileUtils.getContentUri(this, file);
        String btnTitle = getResources().getString(R.string.statistics_send_mail);
        Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(mailIntent, btnTitle));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read only once, here, so a subclass must change it before calling
        // super.onCreate.
        if (showHomeUp) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Because Up goes through onBackPressed, a subclass that overrides back handling also
        // decides what the Up arrow does.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
