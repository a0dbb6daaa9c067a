/*
 * Models one work punch and runs the clock-in and clock-out flow around it. clockIn opens a punch
 * at a single instant for the job chosen by resolveDefaultJob. clockOut closes the open punch,
 * posts it to the project's calendar and computes its pay from the minutes already worked in the
 * pay period. It then stores the punch and records its job as last used, which the next
 * resolveDefaultJob reads. clockIn, clockOut and computePay each open their own PunchDatabase and
 * close it in a finally block; the row methods turn a punch into CSV or HTML, looking the project
 * name up by jobId.
 */
package app.punch.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.calendar.CalendarEvent;
import app.calendar.CalendarProvider;
import app.util.FileUtils;
import app.util.TimeFrameUtils;
import sp.app.myWorkClock.R;
import sp.app.myWorkClock.Widget;

public class TimeEntry {
    public int entryId;

    public Date start;
    public Date end;

    public String note;
    public int jobId;
    public double pay;
    public boolean open;

    public TimeEntry(int entryId, Date start, Date end, String note, int jobId, double pay, boolean open) {
        this.entryId = entryId;
        this.start = start;
        this.end = end;
        this.note = note;
        this.jobId = jobId;
        this.pay = pay;
        this.open = open;
    }

    public long getDurationSeconds() {
        // Integer division drops the fraction, so 1,500 ms gives 1 second.
        return (end.getTime() - start.getTime()) / 1000;
    }

    public String toCsvRow(DateFormats df, SparseArray<Project> projectArray) {
        SimpleDateFormat sdf = df.exportDateTimeFormatter;
        StringBuilder sb = new StringBuilder();
        NumberFormat format = NumberFormat.getInstance();
        // Output has two fixed decimals and no grouping, but the locale may still use a comma as
        // the decimal mark. The replace calls below turn that comma into a dot so it does not
        // split a CSV field.
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        sb.append(sdf.format(start))
                .append(',')
                .append(sdf.format(end))
                .append(',');

        // Worked example: a punch from 09:00 to 10:30 spans 5,400,000 ms, written as 5400.00
        // seconds and 1.50 hours.
        double duration = (end.getTime() - start.getTime());
        sb.append(format.format(duration / (1000)).replace(',', '.'))
                .append(',')
                .append(format.format(duration / (1000 * 60 * 60)).replace(',', '.'))
                .append(',')
                .append(format.format(pay).replace(',', '.'))
                .append(',')
                .append("\"" + (note != null ? note : "").replace('"', ' ') + "\"")
                .append(',');

        Project project = projectArray.get(jobId);
        // A jobId with no project in the array gives an empty name field.
        String projectName = project != null ? project.name : "";
        sb.append('"').append(projectName.replace('"', ' ')).append('"');

        return sb.toString();
    }

    /**
     * Builds the same columns as toCsvRow as one table row. Numbers keep the locale's decimal mark
     * here, and only the note and the project name are HTML-encoded.
     */
    public String toHtmlRow(DateFormats df, SparseArray<Project> projectArray) {
        SimpleDateFormat sdf = df.exportDateTimeFormatter;
        StringBuilder sb = new StringBuilder();
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        sb.append("<tr>")
                .append("<td>")
                .append(sdf.format(start))
                .append("</td><td>")
                .append(sdf.format(end))
                .append("</td><td>");

        double duration = (end.getTime() - start.getTime());
        sb.append(format.format(duration / (1000)))
                .append("</td><td>")
                .append(format.format(duration / (1000 * 60 * 60)))
                .append("</td><td>")
                .append(format.format(pay))
                .append("</td><td>")
                .append(TextUtils.htmlEncode(note != null ? note : ""))
                .append("</td><td>");

        Project project = projectArray.get(jobId);
        sb.append(TextUtils.htmlEncode(project != null ? project.name : ""))
                .append("</td>")
                .append("</tr>");

        return sb.toString();
    }

    /**
     * Returns the id of an enabled project, or -1 when none is enabled. Later rules override
     * earlier ones: first the first enabled project, then the last used project, then the
     * configured one.
     */
    public static int resolveDefaultJob(Context context, PunchDatabase db) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isMultipleJobs = prefs.getBoolean(context.getString(R.string.pref_multiple_jobs_key), false);
        int defaultJobLastUsedId = prefs.getInt(context.getString(R.string.pref_default_job_last_selected_key), -1);
        String defaultSettings = prefs.getString(context.getString(R.string.pref_default_job_key), "" + -1);

        // In single-job mode this stays 0, so an enabled project with id 0 wins.
        int customSelection = 0;

        if(isMultipleJobs) {
            customSelection = -1;
            try {
                // A setting that does not parse leaves customSelection at -1, which lets the
                // last-used rule apply.
                customSelection = Integer.parseInt(defaultSettings);
            } catch(Exception ignored) {}
        }

        int defaultJob = -1;
        for(Project pr : db.getAllProjects()) {
            // Worked example in multiple-job mode with the setting "-1": enabled projects 1 and 2,
            // with 2 last used, give 1 from the first rule, then 2 from the second. With the
            // setting "1" the second rule is off and the result is 1. A disabled project never
            // wins any rule.
            if(defaultJob == -1 && pr.enabled)
                defaultJob = pr.projectId;
            if(customSelection == -1 && defaultJobLastUsedId == pr.projectId && pr.enabled)
                defaultJob = pr.projectId;
            if(customSelection == pr.projectId && pr.enabled)
                defaultJob = pr.projectId;
        }
        return defaultJob;
    }

    /**
     * Pays minutes up to the project's minutesBeforeOvertime1 limit, counted across the pay period
     * before this punch, at rate. The next minutes, up to minutesBeforeOvertime2, are paid at
     * overtimeRate1, and the rest at overtimeRate2.
     */
    public static void computePay(Context context, TimeEntry entry) {
        // Opens its own database, separate from any caller's, and closes it in the finally below.
        PunchDatabase db = new PunchDatabase(context);
        double overtimeMinutes = 0;
        Project project = null;
        // summed in milliseconds, converted to minutes after the loop
        long workedMinutes = 0;
        try {
            project = db.getProject(entry.jobId);

            if(project == null) {
                entry.pay = 0;
                return;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isMultipleJobs = prefs.getBoolean(context.getString(R.string.pref_multiple_jobs_key), false);

            Date[] range = TimeFrameUtils.getRange(project.payPeriod, entry.start, project.firstHourOfDay, project.firstDayOfWeek, project.firstDayOfMonth, project.biWeekShift, project.fourWeekShift);
            Date startDate = range[0];
            // The window runs from the start of the pay period that contains this punch up to the
            // punch's own start.
            Date endDate = entry.start;

            ArrayList<TimeEntry> punches = db.getPunchesBetween(startDate, endDate);

            for(int i = 0; i < punches.size(); i++) {
                // The punch itself is skipped by id. In single-job mode, punches of all jobs count
                // toward the limits; in multiple-job mode, only those of the same job count.
                if(punches.get(i).entryId != entry.entryId && (!isMultipleJobs || punches.get(i).jobId == entry.jobId)) {
                    workedMinutes += punches.get(i).end.getTime() - punches.get(i).start.getTime();
                }
            }

            workedMinutes /= (1000 * 60);
        }
        catch(Exception ignored) {
        }
        finally {
            db.database.close();
        }

        // Any failure in the lookup is swallowed. A project that is absent or was never read
        // because of a failure gives zero pay.
        if(project == null) {
            entry.pay = 0;
            return;
        }

        double thisPunchMs = (entry.end.getTime() - entry.start.getTime());

        double thisPunchMinutes = thisPunchMs / (1000 * 60);

        double regularLimit = project.minutesBeforeOvertime1;
        // A first limit of zero or less pays the whole punch at the base rate, with no overtime
        // tiers.
        if(regularLimit <= 0) {
            entry.pay = thisPunchMinutes / 60 * project.rate;
            return;
        }

        double normalPay;
        // Worked example: take rate 10, overtimeRate1 15, overtimeRate2 20, limits 2400 and 60,
        // and 2380 minutes already worked. A 90-minute punch pays 3.33 here for 20 minutes and
        // carries 70 over, which are paid 15.00 and 3.33 below, for 21.67 in total.
        if(workedMinutes < regularLimit) {
            double remainingMinutes = regularLimit - workedMinutes;
            if(thisPunchMinutes <= remainingMinutes) {
                normalPay = project.rate * (thisPunchMinutes / 60);
                thisPunchMinutes = 0;
            }
            else {
                normalPay = remainingMinutes / 60 * project.rate;
                thisPunchMinutes -= remainingMinutes;
            }
        }
        else {
            // Once the period has already reached the first limit, all of this punch's minutes go
            // on to the overtime tiers.
            normalPay = 0;
        }

        double overtime1Limit = project.minutesBeforeOvertime2;
        double overtime1Pay;
        // A second limit of zero or less sends all carried-over minutes to overtimeRate1.
        // Otherwise, with a limit of 60, the 70 minutes split into 60 at overtimeRate1 and 10 at
        // overtimeRate2.
        if(overtime1Limit <= 0 || thisPunchMinutes <= overtime1Limit) {
            overtime1Pay = thisPunchMinutes / 60 * project.overtimeRate1;
        }
        else {
            overtime1Pay = overtime1Limit / 60 * project.overtimeRate1;
            overtimeMinutes = thisPunchMinutes - overtime1Limit;
        }
        double overtimePay = overtimeMinutes / 60 * project.overtimeRate2;
        double totalPay = normalPay + overtime1Pay + overtimePay;

        entry.pay = totalPay;
    }

    public static void syncCalendarEvent(final Context activity, Date end, TimeEntry openPunch, Project project) {
        // Only projects linked to a calendar get an event; the others are skipped without notice.
        if(project.calendarId != null) {
            try {
                String calendarId = project.calendarId;
                Date start = openPunch.start;
                String title = project.name;
                String description = openPunch.note;

                // The event takes the project name as title, the punch note as description and no
                // location. It keeps CalendarEvent's defaults: confirmed, timed and no alarm.
                CalendarEvent calendarEvent = new CalendarEvent(
                        calendarId,
                        start,
                        end,
                        title,
                        description,
                        null
                );
                CalendarProvider.insertEvent(activity, calendarEvent);
            }
            catch (Exception err) {
                err.printStackTrace();
                // The toast is posted to the main looper, so the failure is shown even when this
                // runs on a background thread.
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.calendar_sync_failed), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    public static void syncCalendarEventAt(Context activity, TimeEntry openPunch, Project project) {
        // Uses the punch's own end, so that end must already be set.
        syncCalendarEvent(activity, openPunch.end, openPunch, project);
    }

    public static TimeEntry clockIn(Context context, Date date, boolean applyRounding) {
        PunchDatabase db = new PunchDatabase(context);
        try {
            TimeEntry existing = db.getOpenPunch();
            // An open punch already present is returned unchanged, so a second clock-in does not
            // create another.
            if(existing != null) {
                return existing;
            }

            int defaultJob = resolveDefaultJob(context, db);
            // Rounding goes through the default project, and only when it is asked for and that
            // project exists.
            if(applyRounding) {
                Project project = db.getProject(defaultJob);
                if(project != null) {
                    project.applyRounding(date);
                }
            }

            // Start and end are the same instant, so the open punch has zero duration until
            // clockOut sets its end.
            TimeEntry newPunch = new TimeEntry(
                    0, // new punch
                    date,
                    date,
                    "",
                    defaultJob,
                    0,
                    true
            );
            db.insertPunch(newPunch);
            return newPunch;
        }
        finally {
            db.database.close();
        }
    }

    public static void clockOut(Context context, Date date, boolean applyRounding) {
        PunchDatabase db = new PunchDatabase(context);

        try {
            TimeEntry openPunch = db.getOpenPunch();
            // With no open punch nothing happens, not even the backup or the notification step
            // after the try.
            if (openPunch == null) return;

            Project project = db.getProject(openPunch.jobId);
            if(project != null) {
                if(applyRounding) {
                    project.applyRounding(date);
                }
                // The event gets date as its end because openPunch.end is not yet updated here.
                // The event is inserted before the pay and the update, so it is kept even if those
                // steps fail.
                syncCalendarEvent(context, date, openPunch, project);
            }

            // open is set false on finishing, the reverse of the true given in clockIn.
            openPunch.end = date;
            openPunch.open = false;

            // End must be set before computePay, which measures the punch from start to end. Pay
            // must be set before updatePunch, so that the stored row carries it.
            computePay(context, openPunch);

            db.updatePunch(openPunch);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Stores this job as last used, which resolveDefaultJob prefers in multiple-job mode
            // when no default is configured; commit writes it synchronously.
            prefs.edit().putInt(
                    context.getString(R.string.pref_default_job_last_selected_key),
                    openPunch.jobId
            ).commit();
        }
        finally {
            db.database.close();
        }

        // Backup and cancelling the notification run after the database is closed, and backup runs
        // only with storage permission.
        if(FileUtils.hasStoragePermission(context)) {
            DatabaseBackup.backupDatabase(context, false);
        }
        Widget.cancelNotification(context);
    }
}
