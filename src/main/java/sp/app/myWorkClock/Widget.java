/*
 * Renders the larger home-screen punch widget: buildLayout picks a punched-out or punched-in
 * layout from the inherited currentEntry, and wires the punch button either to a broadcast that
 * onReceive turns into a clock-in or clock-out, or to the confirmation activity when the
 * preference asks for it. While punched in, each layout build also checks the daily work-time
 * threshold and may post a reminder notification, rate-limited by a timestamp kept in shared
 * preferences. The alarm intent, widget manager and registered flag are static fields, so every
 * instance of this class shares them through the accessor overrides.
 */
package sp.app.myWorkClock;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import app.punch.data.ClockWidgetProvider;
import app.punch.data.TimeEntry;
import app.punch.data.TodayTotalWidgetProvider;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of App Widget functionality.
 */
public class Widget extends TodayTotalWidgetProvider {
    public static final String TAG2 = Widget.class.getSimpleName();
    /**
     * Memoizes parseNumber results keyed by the raw preference text, including failures stored as
     * 0, so each refresh does not parse the same string again; entries are never removed.
     */
    public final Map<String, Integer> numberCache = new HashMap<>();
    /**
     * Integer-only parsing keeps just the whole part of the text, so "90.5" yields 90 and "3600"
     * yields 3600.
     */
    public final NumberFormat integerFormat = NumberFormat.getIntegerInstance(Locale.US);

    @Override
    public RemoteViews buildLayout(Context context) {
        Log.d(TAG2, "updateViews");


        // Construct the RemoteViews object

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // All three preferences default to false when unset, giving a direct punch button, no job
        // label and the plain punched-out text.
        boolean requireConfirmation = prefs.getBoolean(context.getString(R.string.pref_widget_require_confirmation_on_punch_key), false);
        boolean showJobName = prefs.getBoolean(context.getString(R.string.pref_multiple_jobs_key), false);
        boolean showLastClockOutTime = prefs.getBoolean(context.getString(R.string.pref_widget_display_time_off_work_key), false);

        // One confirmation intent serves both states, because the activity reads the open punch
        // itself to decide between punching in and punching out.
        Intent dialogIntent = new Intent(context, WidgetConfirmationActivity.class);
        PendingIntent confirmationPunchAction = PendingIntent.getActivity(context, 0, dialogIntent, 0);

        RemoteViews views;
        // A null currentEntry is the punched-out state; every other value is treated as an open
        // punch.
        if (currentEntry == null) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_punched_out);

            // Add button listener
            if (!requireConfirmation) {
                // This action string is the one onReceive matches to clock in, and the broadcast
                // is addressed to this class.
                views.setOnClickPendingIntent(R.id.buttonPunch, ClockWidgetProvider.broadcastIntent(context, Widget.class, "sp.app.myWorkClock.Widget.PUNCH_IN"));
            } else {
                views.setOnClickPendingIntent(R.id.buttonPunch, confirmationPunchAction);
            }

            String text;
            // Only when the preference is on and at least one entry exists, element 0's end time
            // is formatted against now with zero offset; otherwise the fixed punched-out text is
            // shown.
            if (showLastClockOutTime && entries != null && entries.size() > 0) {
                TimeEntry last = entries.get(0);
                text = PunchClockActivity.formatWorkTimeWithOffset(context, last.end,
                        new Date(),
                        0);
            } else {
                text = context.getString(R.string.punched_out);
            }

            views.setTextViewText(R.id.time_off_work, text);


            // The label is hidden here unless a job should be shown; the punched-in branch never
            // changes visibility, so the layout's own default applies there.
            if (currentProject != null && showJobName) {
                views.setViewVisibility(R.id.textViewWidgetLabel, View.VISIBLE);
                views.setTextViewText(R.id.textViewWidgetLabel, currentProject.name);
            } else {
                views.setViewVisibility(R.id.textViewWidgetLabel, View.GONE);
            }

        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_punched_in);

            // Add button listener
            if (!requireConfirmation) {
                views.setOnClickPendingIntent(R.id.buttonPunch, ClockWidgetProvider.broadcastIntent(context, Widget.class, "sp.app.myWorkClock.Widget.PUNCH_OUT"));
            } else {
                views.setOnClickPendingIntent(R.id.buttonPunch, confirmationPunchAction);
            }

            if (currentProject != null && showJobName) {
                views.setTextViewText(R.id.textViewWidgetLabel, currentProject.name);
            }


            // Time at work is measured from the open entry's start to now, with todayTotal passed
            // as the offset.
            views.setTextViewText(R.id.time_at_work, PunchClockActivity.formatWorkTimeWithOffset(context, currentEntry.start,
                    new Date(),
                    todayTotal));
        }

        // Tapping anywhere on the widget outside the button opens the main activity.
        Intent intent = new Intent(context, PunchClockActivity.class);
        PendingIntent appAction = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widgetLayout, appAction);


        if (currentEntry != null) {


            // The default "0" switches the reminder off; text that fails to parse also becomes 0
            // through parseNumber and switches it off too.
            String dailyNotificationString = prefs.getString(context.getString(R.string.pref_daily_worktime_notification_key), "0");
            long dailyWorkTimeNotification = parseNumber(dailyNotificationString);

            if (dailyWorkTimeNotification != 0) {
                // The result is compared directly with the preference value, so both must use the
                // same unit.
                long timeAtWork = PunchClockActivity.elapsedSeconds(currentEntry.start,
                        new Date(),
                        todayTotal);

                if (timeAtWork >= dailyWorkTimeNotification) {
                    String dailyNotificationIntervalString = prefs.getString(context.getString(R.string.pref_daily_worktime_notification_interval_key), "60");
                    int dailyNotificationIntervalSeconds = parseNumber(dailyNotificationIntervalString);
                    // After this line the variable holds milliseconds with a floor of one minute:
                    // "30" gives 30000, raised to 60000, and "600" gives 600000.
                    dailyNotificationIntervalSeconds = Math.max(dailyNotificationIntervalSeconds * 1000, 60000);
                    long lastNotificationTime = prefs.getLong(context.getString(R.string.pref_daily_worktime_notification_interval_last_time_key), 0);

                    long now = System.currentTimeMillis();

                    // The 5000 ms slack lets a refresh that arrives slightly early still fire:
                    // with a 60000 ms interval, a refresh 56000 ms after the last one gives 56000
                    // + 5000 = 61000, so it fires. A stored time of 0 means no reminder has been
                    // sent yet, so the first check always passes.
                    if (now - lastNotificationTime + 5000 >= dailyNotificationIntervalSeconds) {

                        // commit writes the timestamp synchronously before posting, so the next
                        // layout build sees it and does not post again within the interval.
                        prefs.edit().putLong(context.getString(R.string.pref_daily_worktime_notification_interval_last_time_key), now).commit();

                        Intent intent2 = new Intent(context, PunchClockActivity.class);
                        PendingIntent appAction2 = PendingIntent.getActivity(context, 0, intent2, 0);

                        // Icon, title, text and content intent of the notification
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
                        builder.setSmallIcon(R.drawable.icon);
                        builder.setContentTitle(context.getString(R.string.pref_daily_worktime_notification));
                        builder.setContentText(PunchClockActivity.formatWorkTimeWithOffset(context, currentEntry.start,
                                new Date(),
                                todayTotal));
                        builder.setContentIntent(appAction2);
                        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Notification notification = builder.build();
                        // Sound and audio attributes are set on the built Notification object
                        // directly, after the builder has produced it.
                        notification.sound = alarmSound;
                        notification.audioStreamType = Notification.STREAM_DEFAULT;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            notification.audioAttributes = new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build();
                        }
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // The fixed id 1001 makes each reminder replace the previous one and is
                        // the id cancelNotification removes.
                        notificationManager.notify(1001, notification);


                    }

                }
            }

        }
        return views;
    }

    /**
     * Removes the work-time reminder by the same fixed id 1001 that buildLayout posts with.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1001);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base provider handles the intent first; the punch actions below are then acted on in
        // addition.
        super.onReceive(context, intent);

        if ("sp.app.myWorkClock.Widget.PUNCH_IN".equals(intent.getAction())) {
            TimeEntry.clockIn(context, new Date(), true);
        } else if ("sp.app.myWorkClock.Widget.PUNCH_OUT".equals(intent.getAction())) {
            TimeEntry.clockOut(context, new Date(), true);
        }
    }


    /**
     * Parses a number from preference text once per distinct string and serves repeats from
     * numberCache, returning 0 when parsing throws.
     */
    public final int parseNumber(String str) {
        Integer n = numberCache.get(str);
        if (n == null) {
            try {
                n = integerFormat.parse(str).intValue();
            } catch (Throwable t) {
                n = 0;
            }
            numberCache.put(str, n);
        }
        return n;
    }


    /**
     * Static state shared by every instance of this class and kept apart from Widget1x1's own
     * copies.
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
        Widget.registered = registered;
    }

    @Override
    public AppWidgetManager getAppWidgetManager() {
        return appWidgetManager;
    }

    @Override
    public String getAlarmAction() {
        // This alarm action differs from Widget1x1's, so the two widget types' update alarms can
        // be told apart.
        return "sp.app.myWorkClock.Widget.UPDATE";
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }


}
