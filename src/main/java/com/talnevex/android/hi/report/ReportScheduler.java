/*
 * Keeps a queue of report file URIs in SharedPreferences under keys "not_sent_uri_0" to
 * "not_sent_uri_{n-1}", with n stored as "not_sent_number". It sends the queue as one
 * ACTION_SEND_MULTIPLE email intent and clears the count once the activity starts. A daily exact
 * alarm at the configured hour and minute fires ReportReceiver with "report_check", and the alarm
 * time is kept in "check_time" so rescheduleIfDue can restore a pending alarm or run an overdue
 * check. Queueing and sending happen only when an address is set and reporting is enabled.
 */
package com.talnevex.android.hi.report;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.talnevex.android.hi.util.AppPreferences;
import com.talnevex.android.hi.util.FileUtils;
import com.talnevex.android.hi.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReportScheduler {
  private Context context;
  private SharedPreferences prefs;
  private AppPreferences settings;

  public ReportScheduler(Context context) {
    init(context);
  }

  private void init(Context context) {
    this.context = context;
    settings = new AppPreferences(context);
    prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
  }

  private boolean isReportConfigured() {
    String address = settings.getReportAddress();
    boolean reportEnabled = settings.isReportEnabled();
    return address != null && reportEnabled;
  }

  private void sendReportEmail(int count) {
    if(isReportConfigured()) {
      Logger.notice(String.format("Sending mail with %d reports", count));

      Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
      emailIntent.setType("text/plain");
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {settings.getReportAddress()});
      // The counter starts at 1 and is appended to the title, so title "Report " with stored 4
      // gives subject "Report 4" and stores 5. The increment is committed before the activity
      // starts, so a failed start still uses up the number.
      int progressive = prefs.getInt("report_progressive", 1);
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s%d", settings.getReportTitle(), progressive));
      progressive++;
      prefs.edit().putInt("report_progressive", progressive).commit();

      ArrayList<Uri> uris = new ArrayList<>();

      // Only indices below count are read; a missing key is skipped.
      for(int i=0; i<count; i++) {
        String key = unsentKey(i);
        String uriString = prefs.getString(key, null);
        if(uriString != null) {
          Uri uri = Uri.parse(uriString);
          uris.add(FileUtils.getContentUri(context, uri));
        }
      }
      emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

      // This flag is needed to start an activity from a context that is not an Activity, such as
      // the receiver's.
      emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        context.startActivity(emailIntent);
        Logger.info("Reset not sent report count");
        // Only the count is reset. The old URI keys stay, but later saveUnsentUri calls overwrite
        // them from index 0, and readers never look past the count.
        clearUnsentCount();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void clearUnsentCount() {
    prefs.edit().putInt("not_sent_number", 0).commit();
  }

  private void scheduleAlarm(long checkTime) {
    AlarmManager alarmMgr = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
    Intent intent = new Intent(context, ReportReceiver.class);
    intent.setAction("report_check");
    // The same component, action, request code and flags yield the same PendingIntent each time,
    // so cancel removes the previous alarm and scheduling replaces it rather than adding one.
    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    alarmMgr.cancel(alarmIntent);
    setAlarm(alarmMgr, alarmIntent, checkTime);
  }

  private void setAlarm(AlarmManager alarmMgr, PendingIntent alarmIntent, long checkTime) {
    // setExact is used from KITKAT on, where set() may be deferred and batched by the system.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      alarmMgr.setExact(AlarmManager.RTC_WAKEUP, checkTime, alarmIntent);
    } else {
      alarmMgr.set(AlarmManager.RTC_WAKEUP, checkTime, alarmIntent);
    }
  }

  public void rescheduleIfDue() {
    Date today = new Date();
    // The default of 0 means a fresh install, with no stored time, always takes the overdue
    // branch.
    long checkTimeInMillis = prefs.getLong("check_time", 0);
    if(today.getTime() > checkTimeInMillis) {
      checkIfReportNeeded(true);
    } else {
      Logger.notice("Check report not needed. Scheduled at " + checkTimeInMillis);
      scheduleAlarm(checkTimeInMillis);
    }
  }

  public void checkIfReportNeeded(boolean reschedule) {
    Logger.warn("CheckIfReportNeeded. Periodic report? " + reschedule);
    int count = prefs.getInt("not_sent_number", 0);

    if(count > 0) {
      // Reaching the getAuditInMail threshold sends the queue at once, while a periodic call sends
      // any non-empty queue. With threshold 5 and count 3, a mail goes out only when reschedule is
      // true.
      if(count >= settings.getAuditInMail()) {
        sendReportEmail(count);
      } else if(reschedule) {
        sendReportEmail(count);
      } else {
        Logger.debug("Not needed... actual not sent " + count);
      }
    } else {
      Logger.debug("No report to sent...");
    }

    if(reschedule) {
      scheduleNextCheck();
    }
  }

  /**
   * Targets today at the configured time, or tomorrow if that moment has passed: with 08:30 set, a
   * call at 09:00 gives tomorrow 08:30 and a call at 07:00 gives today 08:30. The result is
   * committed to "check_time" before it is returned.
   */
  private long computeNextCheckTime() {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, settings.getReportH());
    calendar.set(Calendar.MINUTE, settings.getReportM());
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    if(calendar.getTimeInMillis() < new Date().getTime()) {
      calendar.add(Calendar.DATE, 1);
    }
    long checkTimeInMillis = calendar.getTimeInMillis();
    Logger.debug("Set Next Report Check at " + checkTimeInMillis);
    prefs.edit().putLong("check_time", checkTimeInMillis).commit();
    return checkTimeInMillis;
  }

  private String unsentKey(int index) {
    return String.format("%s%d", "not_sent_uri_", index);
  }

  /**
   * Appends at index count and bumps the count in one commit. It skips the configuration check
   * that queueReport makes.
   */
  private void saveUnsentUri(Uri uri) {
    int count = prefs.getInt("not_sent_number", 0);
    String key = unsentKey(count);
    prefs.edit().putString(key, uri.toString()).putInt("not_sent_number", count+1).commit();
  }

  public void queueReport(Uri uri) {
    if(isReportConfigured()) {
      saveUnsentUri(uri);
    }
  }

  /**
   * Every entry whose string form equals the URI is dropped, including duplicates. The survivors
   * are then re-saved from index 0: removing b from [a, b, c] leaves a at index 0, c at index 1
   * and a count of 2.
   */
  public void removeFromQueue(Uri uri) {
    int count = prefs.getInt("not_sent_number", 0);
    ArrayList<String> remainingUris = new ArrayList<>();
    boolean foundToRemove = false;
    for(int i=0; i<count; i++) {
      String key = unsentKey(i);
      String uriString = prefs.getString(key, null);
      if(uriString != null) {
        if(uriString.equals(uri.toString())) {
          Logger.notice(String.format("Removing %s from send queue...", uri.toString()));
          foundToRemove = true;
        } else {
          remainingUris.add(uriString);
        }
      }
    }
    if(foundToRemove){
      // Rebuild the queue without the removed entry
      clearUnsentCount();
      for(int i=0; i<remainingUris.size(); i++) {
        saveUnsentUri(Uri.parse(remainingUris.get(i)));
      }
    }
  }

  /**
   * Returns false when reporting is not configured, even if entries are still queued.
   */
  public boolean hasUnsent() {
    return isReportConfigured() && prefs.getInt("not_sent_number", 0) > 0;
  }

  public void scheduleNextCheck() {
    scheduleAlarm(computeNextCheckTime());
  }

}
