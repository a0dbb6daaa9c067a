/*
 * Renders the compact 1x1 punch widget: a punched-in or punched-out layout holding only a punch
 * button and a tap-through to the main activity, with no job label, time text or reminder
 * notification. Its punch broadcasts use their own "_1x1" action strings, addressed to this class,
 * and onReceive matches only those before clocking in or out. The static alarm, manager and
 * registered fields mirror Widget's but are separate copies, and the update interval is overridden
 * here.
 */
package sp.app.myWorkClock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import app.punch.data.ClockWidgetProvider;
import app.punch.data.TimeEntry;
import app.punch.data.TodayTotalWidgetProvider;

import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */
public class Widget1x1 extends TodayTotalWidgetProvider {
    public static final String TAG3 = Widget1x1.class.getSimpleName();


    /**
     * The base provider handles the intent first; only the two _1x1 punch actions lead to a
     * clock-in or clock-out here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if ("sp.app.myWorkClock.Widget.PUNCH_IN_1x1".equals(intent.getAction())) {
            TimeEntry.clockIn(context, new Date(), true);
        } else if ("sp.app.myWorkClock.Widget.PUNCH_OUT_1x1".equals(intent.getAction())) {
            TimeEntry.clockOut(context, new Date(), true);
        }
    }


    /**
     * Static fields shared by all instances of this class and kept separate from Widget's statics
     * of the same names.
     */
    public static PendingIntent pendingIntent;
    public static AppWidgetManager appWidgetManager;
    public static boolean registered = false;


    @Override
    public PendingIntent getAlarmIntent() {
        return pendingIntent;
    }

    @Override
    public void setAlarmIntent(PendingIntent alarmIntent) {
        pendingIntent = alarmIntent;
    }

    @Override
    public void setAppWidgetManager(AppWidgetManager widgetManager) {
        appWidgetManager = widgetManager;
    }

    @Override
    public void setRegistered(boolean registered) {
        Widget1x1.registered = registered;
    }

    @Override
    public AppWidgetManager getAppWidgetManager() {
        return appWidgetManager;
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    @Override
    public int getUpdateIntervalSeconds() {
        // 60 * 910 = 54,600, which is 15 hours 10 minutes if read as seconds, as the method name
        // suggests.
        return 60 * 910;
    }


    /**
     * Builds the compact widget's views. The layout is chosen only by whether currentEntry is
     * null, and the punch button goes to a direct broadcast or to the confirmation dialog.
     */
    @Override
    public RemoteViews buildLayout(Context context) {
        Log.d(TAG3, "updateViews");
        // Construct the RemoteViews object

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean requireConfirmation = prefs.getBoolean(context.getString(R.string.pref_widget_require_confirmation_on_punch_key), false);

        Intent dialogIntent = new Intent(context, WidgetConfirmationActivity.class);
        PendingIntent confirmationPunchAction = PendingIntent.getActivity(context, 0, dialogIntent, 0);


        RemoteViews views;
        // A null currentEntry means punched out, so the button offers to punch in.
        if (currentEntry == null) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_1x1_punched_out);
            // Add button listener
            if (!requireConfirmation) {
                // The _1x1 action suffix keeps this broadcast from matching the actions that
                // Widget's onReceive checks for.
                views.setOnClickPendingIntent(R.id.buttonPunch, ClockWidgetProvider.broadcastIntent(context, Widget1x1.class, "sp.app.myWorkClock.Widget.PUNCH_IN_1x1"));

            } else {
                views.setOnClickPendingIntent(R.id.buttonPunch, confirmationPunchAction);

            }
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_1x1_punched_in);
            // Add button listener
            if (!requireConfirmation) {
                views.setOnClickPendingIntent(R.id.buttonPunch, ClockWidgetProvider.broadcastIntent(context, Widget1x1.class, "sp.app.myWorkClock.Widget.PUNCH_OUT_1x1"));
            } else {
                views.setOnClickPendingIntent(R.id.buttonPunch, confirmationPunchAction);
            }
        }


        // The whole widget opens the main activity; the punch button keeps its own click intent.
        Intent intent = new Intent(context, PunchClockActivity.class);
        PendingIntent appAction = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widgetLayout, appAction);

        return views;
    }


    @Override
    public String getAlarmAction() {
        return "sp.app.myWorkClock.Widget.UPDATE_1x1";
    }

}
