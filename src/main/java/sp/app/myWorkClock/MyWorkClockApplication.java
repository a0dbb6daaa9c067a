package sp.app.myWorkClock;

import common.ui.helpers.AndroidVersion;
import a.l.a.d.u2cc;
import a.l.a.u2c6;
import a.l.u2be;
import a.l.u2cb;

import android.app.Application;
import android.os.Build;

import app.util.NotificationChannelHelper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class MyWorkClockApplication extends Application
{
	public void onCreate()
	{
		super.onCreate();

		// Preload the AsyncTask class once at startup
		try
		{
			Class.forName("android.os.AsyncTask");
		}
		catch (Throwable ignored)
		{
		}

		final String name = getString(R.string.app_name);
		final NotificationChannelHelper.NotificationChannelCreator channelCreator = NotificationChannelHelper.CHANNEL_CREATOR;
		channelCreator.createChannel(this, "default", name);

		// The periodic worker is enqueued only on API 26 and up, while the widget update
		// scheduling below runs on every level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final u2cb.u2b9 request =
				new u2cb.u2b9(ReviveWidgetsWorker.class, 15, TimeUnit.MINUTES);
			if (request.ʹ && Build.VERSION.SDK_INT >= 23 && request.ʻ.ˆ.ʻ)
				throw new IllegalArgumentException("Cannot set backoff criteria on an idle mode job");
			final u2cc workSpec = request.ʻ;
			if (workSpec.ˍ && Build.VERSION.SDK_INT >= 23 && workSpec.ˆ.ʻ)
				throw new IllegalArgumentException("Cannot run in foreground with an idle mode constraint");
			// workRequest is constructed before the builder's id and spec are replaced below, so
			// it is built from the original ones.
			u2cb workRequest = new u2cb(request);
			// Give the builder a fresh id and work spec
			request.ʺ = UUID.randomUUID();
			request.ʻ = new u2cc(request.ʻ);
			request.ʻ.ʹ = request.ʺ.toString();
			u2c6.ʹ(getApplicationContext())
				.ʹ(
					"WIDGETS_WORKER",
					u2be.REPLACE,
					workRequest);
		}

		AndroidVersion.scheduleWidgetUpdates(this, Widget1x1.class, "sp.app.myWorkClock.Widget.UPDATE_1x1");
		AndroidVersion.scheduleWidgetUpdates(this, Widget.class, "sp.app.myWorkClock.Widget.UPDATE");
	}
}
