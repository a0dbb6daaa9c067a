/*
 * Loads widget data into static fields shared by every subclass: the open punch, its project or
 * else the default job's project, and the punches since the project's day start. It then sums the
 * closed entries that belong to the open punch's job. Non-forced refreshes reuse the cached
 * statics and only call buildLayout again, and lastLoad marks the cache as filled.
 */
package app.punch.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.util.TimeFrameUtils;
import sp.app.myWorkClock.R;

/**
 * Widget base that loads the open punch, its project and today's total work
 * time for that project before building the layout.
 */
public abstract class TodayTotalWidgetProvider extends ClockWidgetProvider {

    /**
     * Static so the values persist across the new provider instances Android creates for each
     * broadcast.
     */
    public static int todayTotal;
    public static ArrayList<TimeEntry> entries;
    public static Project currentProject;
    public static TimeEntry currentEntry;
    public static Date lastLoad;

    public abstract RemoteViews buildLayout(Context context);

    @Override
    public RemoteViews buildRemoteViews(Context context, boolean forceUpdate) {
        // Minute ticks and alarms pass forceUpdate false, so once a load has happened they rebuild
        // the layout without a database query.
        if (lastLoad != null && !forceUpdate) {
            return buildLayout(context);
        }
        // Clearing lastLoad first means a SQLiteException leaves the cache marked as empty, so the
        // next call reloads.
        lastLoad = null;
        try {
            PunchDatabase db = new PunchDatabase(context);
            try {
                currentEntry = db.getOpenPunch();
                if (currentEntry != null) {
                    currentProject = db.getProject(currentEntry.jobId);
                } else {
                    // No open entry: fall back to the default job.
                    int defaultJobId = TimeEntry.resolveDefaultJob(context, db);
                    currentProject = db.getProject(defaultJobId);
                }
                // When no project is found, entries keeps its value from the previous load.
                if (currentProject != null) {
                    Calendar now = Calendar.getInstance();
                    // The frame start comes from the project's firstHourOfDay setting through
                    // getDayStart.
                    Date frameStart = TimeFrameUtils.getDayStart(now, currentProject.firstHourOfDay);
                    entries = db.getPunchesSince(frameStart);
                }
            } finally {
                db.database.close();
            }
        } catch (SQLiteException e) {
            // A null result makes updateWidgets leave the widgets unchanged.
            return null;
        }

        int total = 0;
        // The total is only computed while a punch is open. Otherwise it stays 0.
        if (currentEntry != null && currentProject != null && entries != null) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            Calendar now = Calendar.getInstance();
            Date frameStart = TimeFrameUtils.getDayStart(now, currentProject.firstHourOfDay);

            boolean showTodayTotal = p.getBoolean(
                    context.getString(R.string.pref_widget_display_total_work_time_today_key), true);
            if (showTodayTotal) {
                for (TimeEntry entry : entries) {
                    // Only closed entries of the open punch's job are counted, and only those
                    // starting strictly after the frame start. An entry starting exactly at the
                    // frame start is left out.
                    if (entry.open) continue;
                    if (entry.jobId != currentEntry.jobId) continue;
                    if (!entry.start.after(frameStart)) continue;
                    total = (int) (entry.getDurationSeconds() + total);
                }
            }
        }
        // Set before lastLoad, so buildLayout reads a total and cache time that match.
        todayTotal = total;
        lastLoad = new Date();
        return buildLayout(context);
    }
}
