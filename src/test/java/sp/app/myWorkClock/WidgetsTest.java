/*
 * Drives the two widget providers, Widget and Widget1x1, through Robolectric's shadow
 * AppWidgetManager. Each test stores preferences and punches, then places widgets with place(),
 * which sends the broadcasts a home screen would. It then clicks widget views or sends broadcasts
 * with send() and reads the widgets' text with text(). The tests show that enabling a provider
 * schedules an alarm and registers a runtime receiver, and disabling it undoes both. Further tests
 * cover the confirmation activity, the daily work-time notification and the worker started with
 * the application.
 */
package sp.app.myWorkClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import app.util.TimeFrameUtils;

public class WidgetsTest extends AppTest {

    /**
     * The shadow keeps each created widget and the view built from its latest RemoteViews.
     */
    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Places a widget as the home screen does: the first one enables the provider. */
    private int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        // Counted before createWidget, which would otherwise count the new id. Placing Widget1x1
        // after a Widget still enables Widget1x1, since each provider counts only its own ids.
        boolean first = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, provider)).length == 0;
        int id = widgets().createWidget(provider, layout);
        if (first) {
            send(provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        }
        // UPDATE carries all ids of the provider, the new one included.
        send(provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        return id;
    }

    private void send(Class<?> receiver, String action) {
        // The explicit class delivers the broadcast only to that receiver. The ids extra is empty
        // for a receiver with no placed widgets.
        app.sendBroadcast(new Intent(action).setClass(app, receiver)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, receiver))));
        idle();
    }

    private String text(int widgetId, int viewId) {
        TextView view = widgets().getViewFor(widgetId).findViewById(viewId);
        // Gives null when the layout lacks the view. Commas become dots, so a locale's "1,00"
        // matches "1.00".
        return view == null ? null : view.getText().toString().replace(',', '.');
    }

    /**
     * Counts receivers registered at run time, not those in the manifest, that are instances of
     * the provider, so a duplicate registration shows as a count above 1.
     */
    private long registered(Class<?> provider) {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> provider.isInstance(wrapper.getBroadcastReceiver())).count();
    }

    /**
     * Punches placed a minute or more after this fall on today, whatever the time of day the test
     * runs.
     */
    private Date dayStart() {
        return TimeFrameUtils.getDayStart(Calendar.getInstance(), 0);
    }

    @Test
    public void widgetShowsPunchedOutThenTimeAtWorkWithTodaysEarlierPunches() {
        prefs.edit().putBoolean(app.getString(R.string.pref_multiple_jobs_key), true).commit();
        // A closed punch from 1 to 61 minutes after day start: 60 minutes today.
        insertPunch(new Date(dayStart().getTime() + 60000), new Date(dayStart().getTime() + 61 * 60000), 0, "", false);
        int id = place(Widget.class, R.layout.widget_punched_out);
        assertEquals(app.getString(R.string.punch_in), text(id, R.id.buttonPunch));
        assertEquals(app.getString(R.string.punched_out), text(id, R.id.time_off_work));
        // With multiple jobs on, the label shows the job's name.
        assertEquals(app.getString(R.string.defaultS), text(id, R.id.textViewWidgetLabel));

        widgets().getViewFor(id).findViewById(R.id.buttonPunch).performClick();
        idle();
        assertTrue(punches().get(0).open);
        assertEquals(app.getString(R.string.punch_out), text(id, R.id.buttonPunch));
        // The 60 earlier minutes as decimal hours. The punch just opened adds under a minute,
        // which still shows 1.00.
        assertEquals("1.00", text(id, R.id.time_at_work));

        widgets().getViewFor(id).findViewById(R.id.buttonPunch).performClick();
        idle();
        // get(0) is the punch made by the click, which lists before the earlier punch from today.
        assertFalse(punches().get(0).open);
        assertEquals(app.getString(R.string.punch_in), text(id, R.id.buttonPunch));
    }

    @Test
    public void timeOffWorkCountsFromTheLastPunch() {
        prefs.edit().putBoolean(app.getString(R.string.pref_widget_display_time_off_work_key), true)
                .putBoolean(app.getString(R.string.pref_display_work_time_in_hours_key), true).commit();
        // The last punch ended 90 minutes ago, so time off work shows 1:30 in hours and minutes.
        insertPunch(minutesAgo(200), minutesAgo(90), 0, "", false);
        int id = place(Widget.class, R.layout.widget_punched_out);
        assertEquals("1:30", text(id, R.id.time_off_work));
        // With multiple jobs off, the job label is hidden.
        assertEquals(View.GONE, widgets().getViewFor(id).findViewById(R.id.textViewWidgetLabel).getVisibility());
    }

    @Test
    public void smallWidgetPunchesDirectly() {
        int id = place(Widget1x1.class, R.layout.widget_1x1_punched_out);
        widgets().getViewFor(id).findViewById(R.id.buttonPunch).performClick();
        idle();
        assertTrue(punches().get(0).open);
        assertEquals(app.getString(R.string.punch_out), text(id, R.id.buttonPunch));
        widgets().getViewFor(id).findViewById(R.id.buttonPunch).performClick();
        idle();
        assertFalse(punches().get(0).open);

        // An open punch begun 5 minutes ago. The next click must close it even though its
        // description is null.
        insertPunch(minutesAgo(5), minutesAgo(5), 0, null, true); // no description, as older databases hold
        idle();
        widgets().getViewFor(id).findViewById(R.id.buttonPunch).performClick();
        idle();
        // The punch made at the test's start sorts first, so the inserted one is get(1).
        assertFalse(punches().get(1).open);
    }

    @Test
    public void confirmationDialogNamesTheActionAndJob() {
        prefs.edit().putBoolean(app.getString(R.string.pref_widget_require_confirmation_on_punch_key), true)
                .putBoolean(app.getString(R.string.pref_multiple_jobs_key), true).commit();
        int id = place(Widget1x1.class, R.layout.widget_1x1_punched_out);
        // With confirmation required, the click only starts the confirmation activity, and nothing
        // is punched yet.
        widgets().getViewFor(id).findViewById(R.id.buttonPunch).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetConfirmationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, punches().size());

        // The same intent is used three times. Each new activity reads the current punch state, so
        // the question changes from punch in to punch out.
        WidgetConfirmationActivity cancelled = Robolectric.buildActivity(WidgetConfirmationActivity.class, started).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The job suffix appears because multiple jobs are on; the negative button finishes the
        // activity without punching.
        assertEquals(app.getString(R.string.are_you_sure_you_want_to_punch_in) + " (Job: Default)", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        assertEquals(0, punches().size());

        WidgetConfirmationActivity confirmed = Robolectric.buildActivity(WidgetConfirmationActivity.class, started).setup().get();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(confirmed.isFinishing());
        assertTrue(punches().get(0).open);
        assertEquals(app.getString(R.string.punch_out), text(id, R.id.buttonPunch));

        // Now punched in, so the question is about punching out. startsWith is used because the
        // job suffix follows.
        Robolectric.buildActivity(WidgetConfirmationActivity.class, started).setup();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(app.getString(R.string.are_you_sure_you_want_to_punch_out)));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(punches().get(0).open);
    }

    @Test
    public void databaseChangesRefreshBothWidgetsAndTicksDoNotReload() {
        int big = place(Widget.class, R.layout.widget_punched_out);
        int small = place(Widget1x1.class, R.layout.widget_1x1_punched_out);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(Widget.registered);
        // One alarm per enabled provider, so two after placing both.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        // Android builds a fresh receiver object for each broadcast. The static registered flag
        // keeps such an instance from registering a second runtime receiver.
        new Widget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)); // a new instance, as Android makes
        assertEquals(1, registered(Widget.class));

        insertPunch(minutesAgo(5), minutesAgo(5), 0, "", true);
        idle();
        assertEquals(app.getString(R.string.punch_out), text(big, R.id.buttonPunch));
        assertEquals(app.getString(R.string.punch_out), text(small, R.id.buttonPunch));

        // Rows are deleted straight from the database, so the widget is not told of the change.
        android.database.sqlite.SQLiteDatabase db = new app.punch.data.PunchDatabase(app).database;
        db.execSQL("DELETE FROM WorkTimes");
        db.close();
        // Neither the time tick nor Widget.UPDATE rereads the database, so the widget still shows
        // punch out; only DATABASE_UPDATE reloads it.
        send(Widget.class, Intent.ACTION_TIME_TICK);
        send(Widget.class, "sp.app.myWorkClock.Widget.UPDATE");
        assertEquals(app.getString(R.string.punch_out), text(big, R.id.buttonPunch));
        send(Widget.class, "sp.app.myWorkClock.DATABASE_UPDATE");
        assertEquals(app.getString(R.string.punch_in), text(big, R.id.buttonPunch));

        // Disabling Widget clears its flag, cancels its alarm while Widget1x1's remains, and
        // unregisters its runtime receiver.
        send(Widget.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertFalse(Widget.registered);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, registered(Widget.class));
    }

    @Test
    public void dailyWorkTimeNotificationRepeatsOnlyAfterItsInterval() {
        // Threshold 3600 seconds and repeat interval 300 seconds, both stored as strings.
        prefs.edit().putString(app.getString(R.string.pref_daily_worktime_notification_key), "3600")
                .putString(app.getString(R.string.pref_daily_worktime_notification_interval_key), "300").commit();
        String last = app.getString(R.string.pref_daily_worktime_notification_interval_last_time_key);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 49 minutes closed plus 5 minutes open make 54, under the 60-minute threshold, so nothing
        // is posted.
        insertPunch(new Date(dayStart().getTime() + 60000), new Date(dayStart().getTime() + 50 * 60000), 0, "", false);
        insertPunch(minutesAgo(5), minutesAgo(5), 0, "", true);
        int id = place(Widget.class, R.layout.widget_punched_out);
        assertEquals(0, shadowOf(notifications).size());

        // Another 10 minutes make 64, past the threshold, so a notification is posted.
        insertPunch(new Date(dayStart().getTime() + 51 * 60000), new Date(dayStart().getTime() + 61 * 60000), 0, "", false);
        idle();
        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("default", posted.getChannelId());
        assertEquals(app.getString(R.string.pref_daily_worktime_notification), posted.extras.getString(Notification.EXTRA_TITLE));
        // The notification text matches the widget's time at work.
        assertEquals(text(id, R.id.time_at_work), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace(',', '.'));

        notifications.cancelAll();
        // The last notice was 200 seconds ago, within the 300-second interval, so none is posted.
        // Set to 300 seconds ago, the interval has passed and it posts again.
        prefs.edit().putLong(last, System.currentTimeMillis() - 200000).commit();
        send(Widget.class, "sp.app.myWorkClock.DATABASE_UPDATE");
        assertEquals(0, shadowOf(notifications).size());
        prefs.edit().putLong(last, System.currentTimeMillis() - 300000).commit();
        send(Widget.class, "sp.app.myWorkClock.DATABASE_UPDATE");
        assertEquals(1, shadowOf(notifications).size());

        // Punching out removes the notification.
        send(Widget.class, "sp.app.myWorkClock.Widget.PUNCH_OUT");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void applicationStartMakesTheChannelAndTheWorkerRevivesBothWidgets() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Application start has created the "default" channel and enqueued the unique
        // WIDGETS_WORKER work, which is still pending.
        assertNotNull(notifications.getNotificationChannel("default"));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("WIDGETS_WORKER").get();
        assertEquals(1, work.size());
        assertFalse(work.get(0).getState().isFinished());

        // Cleared so that only the worker's broadcasts are checked. doWork runs directly on the
        // test thread.
        shadowOf(app).clearBroadcastIntents();
        ReviveWidgetsWorker worker = TestWorkerBuilder.from(app, ReviveWidgetsWorker.class, Executors.newSingleThreadExecutor()).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        List<String> receivers = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertEquals("app.myWorkClock.WIDGET_REFRESH", intent.getAction());
            receivers.add(intent.getComponent().getClassName());
        }
        // One refresh broadcast per provider, in order: Widget, then Widget1x1.
        assertEquals(List.of(Widget.class.getName(), Widget1x1.class.getName()), receivers);
    }
}
