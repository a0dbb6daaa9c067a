/*
 * Runs once per process start: it sets up the "default" notification channel named after the app,
 * on API 26 and later schedules ReviveWidgetsWorker every 15 minutes, then asks both home screen
 * widget types to refresh.
 */
package sp.app.myWorkClock;

import common.ui.compat.AndroidVersion;

import android.app.Application;
import android.os.Build;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.util.NotificationChannelHelper;

import java.util.concurrent.TimeUnit;

public class MyWorkClockApplication extends Application
{
	public void onCreate()
	{
		super.onCreate();

		// Preload the AsyncTask class once at startup
		try
		{
			// Any Throwable from loading the class is swallowed, so startup always continues past
			// this point.
			Class.forName("android.os.AsyncTask");
		}
		catch (Throwable ignored)
		{
		}

		final String name = getString(R.string.app_name);
		final NotificationChannelHelper.ChannelCreator channelCreator = NotificationChannelHelper.CHANNEL_CREATOR;
		channelCreator.createChannel(this, "default", name);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The unique name with REPLACE means each start swaps the existing schedule for a new
			// one instead of adding a second one.
			WorkManager.getInstance(this).enqueueUniquePeriodicWork(
				"WIDGETS_WORKER",
				ExistingPeriodicWorkPolicy.REPLACE,
				new PeriodicWorkRequest.Builder(ReviveWidgetsWorker.class, 15, TimeUnit.MINUTES).build());
		}

		AndroidVersion.sendBroadcastAction(this, Widget1x1.class, "sp.app.myWorkClock.Widget.UPDATE_1x1");
		AndroidVersion.sendBroadcastAction(this, Widget.class, "sp.app.myWorkClock.Widget.UPDATE");
	}
}
