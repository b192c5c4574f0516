/*
 * Shows the full text of an analytics file passed in by StatisticsActivity, with the file's id
 * above it; the document file itself comes from the shared DocumentManager.statisticsUri.
 */
package com.talnevex.android.hi;

import android.os.Bundle;
import android.widget.TextView;

import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.FileUtils;

public class ShowFileStatisticsActivity extends AnalyticsActivity {
    private TextView statisticsText, fileNameText;

    private void initViews() {
        statisticsText = (TextView) findViewById(R.id.txt_statistics);
        // The text is the file content read by StatisticsActivity's show-file button and passed in
        // the "content" extra; a missing extra leaves the view empty.
        statisticsText.setText(getIntent().getStringExtra("content"));
        fileNameText = (TextView) findViewById(R.id.txt_file_name);
        fileNameText.setText(getStatisticsId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_file_statistics);
        // Uses the file DocumentManager.statisticsUri points at, which StatisticsActivity sets when
        // it is opened with a data Uri.
        analytics = FileUtils.toDocumentFile(this,DocumentManager.statisticsUri);
        initViews();
    }
}
