/*
 * Asks both home-screen widget providers, Widget and Widget1x1, to refresh by sending each the
 * refresh broadcast action from the application context.
 */
package sp.app.myWorkClock;

import common.ui.compat.AndroidVersion;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ReviveWidgetsWorker extends Worker
{
	public ReviveWidgetsWorker(Context context, WorkerParameters workerParams)
	{
		super(context, workerParams);
	}

	@Override
	public ListenableWorker.Result doWork() {
		Context context = this.getApplicationContext();

		AndroidVersion.sendBroadcastAction(context, Widget.class, "app.myWorkClock.WIDGET_REFRESH");
		AndroidVersion.sendBroadcastAction(context, Widget1x1.class, "app.myWorkClock.WIDGET_REFRESH");

		// Always reports success, since the broadcasts return no result to check.
		return ListenableWorker.Result.success();
	}
}
