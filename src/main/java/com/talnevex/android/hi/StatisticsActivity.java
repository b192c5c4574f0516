/*
 * Shows a summary of one analytics file chosen by the intent's data Uri, or the last file shown
 * when there is none. The file name extension picks the action bar title and whether price or
 * summary lines are listed. A SalesReport built from the file fills an expandable list. The
 * show-file button reads the whole file and opens it as text in ShowFileStatisticsActivity. The
 * share menu mails the file and, when manual files are excluded from reports, first removes it
 * from the report scheduler's queue.
 */
package com.talnevex.android.hi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talnevex.android.hi.adapter.ExpandableBaseAdapter;
import com.talnevex.android.hi.adapter.StatisticsAdapter;
import com.talnevex.android.hi.report.SalesReport;
import com.talnevex.android.hi.util.AppPreferences;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.FileUtils;

public class StatisticsActivity extends AnalyticsActivity {
    private StatisticsAdapter fileAdapter;
    private ExpandableListView fileListView;
    private TextView fileNameText, showFileButton;
    /**
     * Stays null when SalesReport.create gives nothing back; initViews then wires only the
     * show-file button and leaves the list without an adapter.
     */
    private SalesReport fileStatistics;

    /**
     * Returns the part after the last dot: "x.caa" and "x.y.caa" give "caa".
     * Returns an empty string when there is no file.
     */
    private String getFileExtension() {
        if (analytics != null) {
            // The dot is escaped because split takes a regex. A name without a dot gives the whole
            // name, and trailing empty parts are dropped, so "x." gives "x".
            String[] nameParts = analytics.getName().split("\\.");
            return nameParts[nameParts.length - 1];
        }
        return "";
    }

    private void updateTitle() {
        if (analytics.getName()!=null) {
            String ext = getFileExtension();
            // Matching is exact and case-sensitive, so "X.CAA" or an unknown extension keeps the
            // default title.
            if (ext.equals("caa")) {
                getSupportActionBar().setTitle("Hi! Audit");
            } else if (ext.equals("daa")) {
                getSupportActionBar().setTitle(getString(R.string.function_da_audit));
            } else if (ext.equals("bra")) {
                getSupportActionBar().setTitle(getString(R.string.macro_function_bridge));
            } else if (ext.equals("pcl")) {
                getSupportActionBar().setTitle(getString(R.string.pc_show_file_title));
            }
        }
    }

    private void updateFileName() {
        fileNameText.setText(getStatisticsId());
    }

    private void initViews() {
        fileNameText = (TextView) findViewById(R.id.txt_file_name);
        showFileButton = (TextView) findViewById(R.id.txt_show_file);
        showFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (analytics != null) {
                    Intent intent = new Intent(StatisticsActivity.this, ShowFileStatisticsActivity.class);
                    // The whole file is read on the main thread at click time and sent as an
                    // intent extra.
                    String content = FileUtils.readText(StatisticsActivity.this, analytics);
                    intent.putExtra("content", content);
                    startActivity(intent);
                }
            }
        });
        if (fileStatistics == null)
            return;
        // Only "pcl" files list price lines; every other extension gets summary lines.
        if (getFileExtension().equals("pcl")) {
            fileAdapter = new StatisticsAdapter(this, fileStatistics.buildPriceLines(this));
        } else {
            fileAdapter = new StatisticsAdapter(this, fileStatistics.buildSummaryLines(this));
        }
        fileAdapter.setExpandedChecker(new ExpandableBaseAdapter.ExpandedChecker() {
            @Override
            public boolean isExpanded(int groupPosition) {
                // The checker can be asked before fileListView is assigned just below, so it
                // reports every group as collapsed until then.
                return fileListView != null ? fileListView.isGroupExpanded(groupPosition) : false;
            }
        });
        fileListView = (ExpandableListView) findViewById(R.id.expandableListView);
        fileListView.setGroupIndicator(null);
        fileListView.setAdapter(fileAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        Intent intent = getIntent();
        // With no intent nothing is loaded: no file, no title, no list and no button listener.
        if (intent != null) {
            Uri uri = intent.getData();
            // A data Uri replaces DocumentManager.statisticsUri, which ShowFileStatisticsActivity
            // reads. Without one, the last stored Uri is reused.
            if (uri != null) {
                // A new data Uri replaces the shared one, so a later launch without data, or
                // ShowFileStatisticsActivity, opens this same file.
                DocumentManager.statisticsUri = uri;
            } else {
                uri = DocumentManager.statisticsUri;
            }
            analytics = FileUtils.toDocumentFile(this, uri);
            updateTitle();
            fileStatistics = SalesReport.create(this, analytics);
            initViews();
            updateFileName();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_statistics, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_share) {
            if (analytics != null) {
                AppPreferences preferences = new AppPreferences(this);
                // The preference is read fresh on each share. When it is set, a file shared by
                // hand is taken out of the scheduler's queue before the mail is started, so it is
                // not sent again by the scheduled report.
                if(preferences.isReportExcludeManual()){
                    MainApp.getInstance().reportScheduler.removeFromQueue(analytics.getUri());
                }
                sendStatisticsMail(analytics.getUri(), getStatisticsId());
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
