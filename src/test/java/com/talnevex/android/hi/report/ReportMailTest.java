/*
 * Drives the daily mail report through the app as a user would. Settings turn the report on and
 * leave out audits shared by hand, and three audits are saved as if read from kits. One of them is
 * shared from the statistics screen. The scheduled check alarm is then fired and its notification
 * tapped. The mail that starts is checked for its address, subject and attachments, and the queue
 * must be empty afterwards.
 */
package com.talnevex.android.hi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.MainApp;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.StatisticsActivity;
import com.talnevex.android.hi.util.AppPreferences;
import com.talnevex.android.hi.util.DocumentManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReportMailTest {
    /**
     * Each test gets its own storage folder under this rule, so saved audits never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void reset() {
        Host.reset();
    }

    /** Saves an audit read from a kit as the app does, and gives the saved file. */
    private Uri saveAudit(String machine) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The type byte -54 is one that DocumentManagerTest sees filed under EVA_DTS_Hi!, the
        // folder read back below.
        data.writeBytes(StatisticsTest.audit(70).getBytes());
        DocumentManager.getInstance().saveDataStream(RuntimeEnvironment.getApplication(), "Bar", machine, machine, data, (byte) -54);
        // Each call uses a new machine name, so that machine's audit folder holds exactly this one
        // file and index 0 is it.
        return DocumentManager.getInstance().getEvaDtsFolder("Bar", machine).listFiles()[0].getUri();
    }

    @Test
    public void atTheReportTimeANotificationLeadsToOneMailWithTheQueuedAuditsButNotOneSharedByHand() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences settings = new AppPreferences(app);
        settings.setReportEnabled(true);
        settings.setReportAddress("office@example.com");
        settings.setReportTitle("Audits ");
        settings.setReportExcludeManual(true);
        settings.setReportTime(7, 30);
        settings.setAuditInMail(10);
        MainApp.getInstance().reportScheduler.scheduleNextCheck();
        DocumentManager.getInstance().initialize(app, Host.storageFolder(temp.newFolder("storage")));
        // Saved in this order; the mail must list the first two in the same order.
        Uri first = saveAudit("K1"), second = saveAudit("K2"), shared = saveAudit("K3");

        StatisticsActivity screen = Robolectric.buildActivity(StatisticsActivity.class, new Intent().setData(shared)).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_item_share);
        // Takes the share chooser off the queue of started activities, so the next one read from
        // the app is the report mail.
        shadowOf(screen).getNextStartedActivity();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.triggerAtTime);
        // Minutes are not padded, so 7:30 here; the alarm must land at the report time set above.
        assertEquals("7:30", time.get(Calendar.HOUR_OF_DAY) + ":" + time.get(Calendar.MINUTE));
        alarms.fireAlarm(alarm);
        Host.idle();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12345);
        assertEquals(app.getString(R.string.notification_report_body), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification.contentIntent.send();
        Host.idle();

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("office@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The title keeps its trailing space and is followed by 1 in this first report.
        assertEquals("Audits 1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // K3 is left out because it was shared by hand and the exclude setting is on.
        assertEquals(Arrays.asList(first, second), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertFalse(MainApp.getInstance().reportScheduler.hasUnsent());
    }
}
