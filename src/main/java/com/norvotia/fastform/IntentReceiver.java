package com.norvotia.fastform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norvotia.fastform.model.RaceDetail;

/**
 * Receives the horse alarms that NextToGoActivity schedules (and push messages, under the same
 * action) and posts a notification naming the horse, the race, its location and time. Tapping
 * the notification opens the app.
 */
public class IntentReceiver extends BroadcastReceiver {
	private static final String CHANNEL_ID = "horse_alerts";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Alarm extras, as NextToGoActivity sets them: 0 "#id", 1 HorseNameE, 2 HorseNameC, 3 race
		// time ms, 4 race id, 5 location, 6 DisplayTime.
		String[] items = intent.getStringArrayExtra("TAG");
		if (items == null)
			return;
		RacingApplication app = (RacingApplication) context.getApplicationContext();
		app.updateActivityLanguageConfig();
		RaceDetail race = (RaceDetail) intent.getSerializableExtra("RACE");

		String horse = app.getLanguage() == 0 ? items[1] : items[2];
		String text = String.format("%s %d - %s - %s", app.getString(R.string.race),
				race.RaceNumber, items[5], items[6]);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, app.getString(R.string.horse_alerts),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		Intent open = new Intent(context, SplashActivity.class);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(horse)
				.setContentText(text)
				.setWhen(Long.parseLong(items[3]))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, 0));
		nm.notify((items[0] + items[3]).hashCode(), builder.build());
	}
}
