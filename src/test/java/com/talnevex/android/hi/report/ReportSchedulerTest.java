/*
 * Checks that the report check alarm is set for the next occurrence of the report hour: today if
 * it is still ahead, tomorrow if it has passed. The default time zone is pinned so that the
 * current instant is local noon.
 */
package com.talnevex.android.hi.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.MainApp;
import com.talnevex.android.hi.util.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReportSchedulerTest {
    private static final long HOUR = 3600_000L;
    /**
     * Kept so reset can restore it; setDefault changes the zone for the whole JVM and would leak
     * into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void reset() {
        TimeZone.setDefault(zone);
        Host.reset();
    }

    /** When the check alarm goes off after scheduling at the report time of the settings. */
    private static long nextCheck(int hour) {
        Application app = RuntimeEnvironment.getApplication();
        new AppPreferences(app).setReportTime(hour, 0);
        MainApp.getInstance().reportScheduler.scheduleNextCheck();
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
    }

    /** The app reads the wall clock; a time zone is chosen in which it is now exactly noon. */
    @Test
    public void aReportTimeAlreadyPassedTodayIsCheckedTomorrow() {
        long now = System.currentTimeMillis();
        // The offset that turns now into 12:00. With now at 10:00 UTC it is +2h; at 23:00 UTC it
        // is 13h, which the next line wraps to -11h so it stays within half a day.
        long offset = Math.floorMod(12 * HOUR - now, 24 * HOUR);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 12 * HOUR ? offset - 24 * HOUR : offset), "Noon"));

        assertEquals(now + HOUR, nextCheck(13));
        // 11:00 has passed at noon, so the next check is tomorrow's, 23 hours on.
        assertEquals(now + 23 * HOUR, nextCheck(11));
    }
}
