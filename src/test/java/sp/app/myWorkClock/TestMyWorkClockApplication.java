/*
 * Creates a test WorkManager whose SynchronousExecutor runs its tasks at once on the calling
 * thread, before the real application start runs.
 */
package sp.app.myWorkClock;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

/**
 * The host's part under Robolectric, which creates no manifest content providers: WorkManager is
 * started here as androidx.startup would start it on a device.
 */
public class TestMyWorkClockApplication extends MyWorkClockApplication {
    @Override
    public void onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Runs last, because the application's start enqueues the widgets worker, which the widget
        // tests find already there.
        super.onCreate();
    }
}
