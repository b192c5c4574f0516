/*
 * Handles two broadcast actions while holding a partial wake lock, both acting on the
 * ReportScheduler kept on the MainApp instance. "report_check" is the alarm set by the scheduler:
 * when reports are queued it posts a notification, and otherwise it only schedules the next check.
 * Tapping that notification sends "report_execute" back to this receiver, which asks the scheduler
 * to send the queue and reschedule. Any other action does nothing.
 */
package com.talnevex.android.hi.report;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.talnevex.android.hi.MainApp;
import com.talnevex.android.hi.R;

public class ReportReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // The partial wake lock keeps the CPU running while the scheduler reads preferences and posts
    // work, since an RTC_WAKEUP alarm only guarantees wakefulness during onReceive.
    final PowerManager.WakeLock wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
    wakelock.acquire();

		String action = intent.getAction();
		ReportScheduler scheduler = MainApp.getInstance().reportScheduler;
		if ("report_check".equals(action)) {
			boolean hasUnsent = scheduler.hasUnsent();
			// No next check is scheduled on this branch. Scheduling resumes when "report_execute"
			// runs checkIfReportNeeded(true), whose scheduleNextCheck call restores the daily
			// alarm.
			if(hasUnsent) {
				showReportNotification(context);
			} else {
				scheduler.scheduleNextCheck();
			}
		} else if("report_execute".equals(action)){
			scheduler.checkIfReportNeeded(true);
		}

		wakelock.release();
	}

	private void showReportNotification(Context context) {
		String channelId = "notification_channel";
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		ensureChannel(context, mNotificationManager);
		// The tap target is this receiver with the "report_execute" action. FLAG_UPDATE_CURRENT
		// reuses any existing matching PendingIntent and replaces its extras.
		Intent resultIntent = new Intent(context, ReportReceiver.class);
		resultIntent.setAction("report_execute");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new
				NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.mipmap.ic_launcher);
		mBuilder.setContentTitle(context.getString(R.string.app_name));
		mBuilder.setContentText(context.getString(R.string.notification_report_body));
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setChannelId(channelId);

		Notification not = mBuilder.build();
    not.defaults |= Notification.DEFAULT_SOUND;
    not.defaults |= Notification.DEFAULT_LIGHTS;

		// The fixed id makes each new notification replace the previous one instead of stacking.
		mNotificationManager.notify(12345, not);
	}

	public void ensureChannel(Context context, NotificationManager mNotificationManager) {
		// Notification channels exist only from API 26. Older versions skip this block, and
		// NotificationCompat ignores the channel id there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "notification_channel";
			mNotificationManager.deleteNotificationChannel(channelId);
			CharSequence name = context.getString(R.string.notification_report_body);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
			// Configure the notification channel.
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.BLUE);
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}
}
