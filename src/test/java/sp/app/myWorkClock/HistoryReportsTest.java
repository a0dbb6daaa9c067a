/*
 * Robolectric tests for the history list, the record editor, the reports screen, the date-range
 * presets and calendar sync, run on top of AppTest's fresh process and accepted licence. Each test
 * stores punches at fixed hours counted from today's midnight, opens a screen, drives its
 * spinners, menus and dialogs as a user would, and then checks the adapter rows, the stored
 * punches, the exported attachment or the calendar events. The @Before method adds a second job,
 * Second, with id 1 next to the default job with id 0, and makes paused AsyncTasks run inline, so
 * background work has finished by the time the click that started it returns. Pay checks assume 10
 * per hour: 2 hours give 20.
 */
package sp.app.myWorkClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.calendar.CalendarProvider;
import app.calendar.standin.CalendarContentProvider;
import app.punch.data.DateFormats;
import app.punch.data.Project;
import app.punch.data.PunchDatabase;
import app.punch.data.TimeEntry;
import app.util.TimeFrameUtils;
import sp.app.myWorkClock.gui.JobAndTimeFrameSelectionView;

public class HistoryReportsTest extends AppTest {
    /**
     * Milliseconds per hour, kept as a long so products such as days * 24 * HOUR are computed in
     * long.
     */
    private static final long HOUR = 3600000L;
    /**
     * Today's midnight, taken once per test; every punch and picked range is placed relative to
     * it.
     */
    private Date dayStart;

    /** A calendar provider that fails every insert, as a broken one does. */
    public static class FailingCalendar extends CalendarContentProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert throws, so the punch-out path has to cope with an exception from the
            // calendar provider.
            throw new IllegalStateException("calendar is read-only");
        }
    }

    @Before
    public void jobs() {
        dayStart = TimeFrameUtils.getDayStart(Calendar.getInstance(), 0);
        Project second = Project.createDefault();
        // With the all-jobs entry first and the default job next, this job lands at spinner
        // position 2, which the tests select.
        second.setProjectId(1);
        second.name = "Second";
        saveProject(second, true);
        // Runs AsyncTask work on the calling thread, so its results are in place when the
        // triggering click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Date daysAgo(int days, int hour) {
        // Example: daysAgo(2, 9) is midnight two days back plus nine hours, 09:00 two days ago;
        // each day counts as exactly 24 hours.
        return new Date(dayStart.getTime() - days * 24 * HOUR + hour * HOUR);
    }

    private TimeEntry punch(int days, int hour, int hours, int jobId, String note) {
        // A closed punch from hour to hour + hours on that day: punch(2, 9, 2, 0, "first") runs
        // 09:00 to 11:00 two days ago on job 0.
        return insertPunch(daysAgo(days, hour), daysAgo(days, hour + hours), jobId, note, false);
    }

    private CalendarContentProvider calendarFor(int jobId) {
        // Registers the calendar provider under the com.android.calendar authority and adds one
        // calendar named Work; the job's calendarId is then set to "1", the calendar_id the sync
        // tests expect on the events.
        CalendarContentProvider calendars = Robolectric.setupContentProvider(CalendarContentProvider.class, "com.android.calendar");
        ContentValues work = new ContentValues();
        work.put("name", "Work");
        calendars.insert(CalendarProvider.calendarsUri, work);
        PunchDatabase database = new PunchDatabase(app);
        try {
            Project project = database.getProject(jobId);
            project.calendarId = "1";
            database.updateProject(project);
        } finally {
            database.database.close();
        }
        return calendars;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(ListView list, int position) {
        // Each history row is a map keyed by names such as ITEM_TITLE and ITEM_DATA, hence the
        // unchecked cast.
        return (Map<String, Object>) list.getAdapter().getItem(position);
    }

    @Test
    public void historyListsTheClosedPunchesOfTheRangeAndJobAndEditsOrDeletesThem() {
        // Multiple jobs and task descriptions are switched on before the activity is built, so the
        // rows carry job names and descriptions.
        prefs.edit().putBoolean(app.getString(R.string.pref_multiple_jobs_key), true)
                .putBoolean(app.getString(R.string.pref_enable_task_description_key), true).commit();
        punch(2, 9, 2, 0, "first");
        TimeEntry newest = punch(1, 9, 1, 1, "second");
        // Four punches, two expected in the list: the one 60 days back falls outside the starting
        // range and the open punch is left out.
        punch(60, 9, 1, 0, "too old");
        insertPunch(minutesAgo(10), minutesAgo(10), 0, "open", true);

        ViewHistoryActivity history = Robolectric.buildActivity(ViewHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.recentRecords);
        assertEquals(2, list.getAdapter().getCount());
        DateFormats formats = new DateFormats(app);
        assertEquals(formats.dateTimeFormatter.format(newest.start) + " - " + formats.timeFormatter.format(newest.end),
                row(list, 0).get("ITEM_TITLE"));
        // One hour on job Second with no pay gives hours with two decimals and a pay of 0.00.
        assertEquals("Second: 1.00 h, 0.00", row(list, 0).get("ITEM_CAPTION"));
        assertEquals("Description: first", row(list, 1).get("ITEM_DESCRIPTION"));

        // Position 2 is job Second; idle lets the selection listener reload the list, which keeps
        // only that job's punch.
        history.jobAndTimeFrameView.spinnerJob.setSelection(2);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("second", ((TimeEntry) row(list, 0).get("ITEM_DATA")).note);

        // Tapping a row opens a choice dialog; item 0 starts the editor with the punch's id in
        // EXTRA_PUNCH_ID.
        list.performItemClick(null, 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent edit = shadowOf(history).getNextStartedActivity();
        assertEquals(EditWorkTimeActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(newest.entryId, edit.getIntExtra("EXTRA_PUNCH_ID", -1));

        // Item 1 asks for confirmation; after the positive button the filtered list is empty while
        // the other three punches, the open one included, stay stored.
        list.performItemClick(null, 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(3, punches().size());
    }

    @Test
    public void historyExportAttachesExactlyTheListedPunches() throws Exception {
        // Storage is mounted with write permission so the export file can be written.
        deviceStorage(true);
        punch(2, 9, 2, 0, "first");
        punch(1, 9, 1, 1, "second");
        insertPunch(minutesAgo(10), minutesAgo(10), 0, "open", true);
        ViewHistoryActivity history = Robolectric.buildActivity(ViewHistoryActivity.class).setup().get();
        // The open punch, started ten minutes ago, is element 0; elements 1 and 2 are the two
        // closed punches the history lists, in the order the export writes them.
        List<TimeEntry> listed = punches().subList(1, 3);
        PunchDatabase database = new PunchDatabase(app);
        // Job names by id for the row formatters; the connection is closed right after reading
        // them.
        SparseArray<Project> jobs = database.getProjectsById();
        database.database.close();
        DateFormats formats = new DateFormats(app);

        shadowOf(history).clickMenuItem(R.id.send_csv);
        String[] csv = attachment(history).split("\n");
        // A header line plus one line per listed punch gives 3 lines.
        assertEquals(3, csv.length);
        assertEquals("\"Start\",\"End\",\"Seconds\",\"Hours\",\"Income\",\"Description\",\"Job\"", csv[0]);
        assertEquals(listed.get(0).toCsvRow(formats, jobs), csv[1]);
        assertEquals(listed.get(1).toCsvRow(formats, jobs), csv[2]);
        // The oldest listed punch belongs to job 0, whose name is Default.
        assertTrue(csv[2].endsWith(",\"Default\""));

        shadowOf(history).clickMenuItem(R.id.send_html);
        String html = attachment(history);
        assertTrue(html.contains(listed.get(0).toHtmlRow(formats, jobs)));
        assertTrue(html.contains(listed.get(1).toHtmlRow(formats, jobs)));
        // The open punch's note appears nowhere, so it was not exported.
        assertFalse(html.contains("open"));
    }

    private static String attachment(android.app.Activity activity) throws Exception {
        // The started activity is the chooser; the send intent travels in its EXTRA_INTENT and the
        // attachment Uri in that intent's EXTRA_STREAM.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(file.getPath().contains("My Work Clock/Export/"));
        return new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8);
    }

    private void pickRange(AlertDialog dialog, Date from, Date to) {
        // Only year, month and day reach the pickers, so the time of day in from and to has no
        // effect; the positive button then applies the range.
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        ((DatePicker) dialog.findViewById(R.id.start_date)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        c.setTime(to);
        ((DatePicker) dialog.findViewById(R.id.end_date)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void bulkActionsWorkOverThePickedRangeAndJob() {
        prefs.edit().putBoolean(app.getString(R.string.pref_multiple_jobs_key), true).commit();
        // Job 1 gets the calendar and job 0 none, so only job 1's punches can become events.
        CalendarContentProvider calendars = calendarFor(1);
        punch(3, 9, 2, 0, "zero");
        punch(3, 12, 2, 1, "one");
        // Ten days back, outside every range picked below.
        punch(10, 9, 2, 0, "outside");
        ViewHistoryActivity history = Robolectric.buildActivity(ViewHistoryActivity.class).setup().get();

        shadowOf(history).clickMenuItem(R.id.bulk_income_recalc);
        // Four to three days ago covers both 2-hour punches of three days ago: each gets 20, while
        // the outside punch keeps 0.
        pickRange((AlertDialog) ShadowDialog.getLatestDialog(), daysAgo(4, 0), daysAgo(3, 0));
        for (TimeEntry entry : punches()) {
            assertEquals(entry.note.equals("outside") ? 0 : 20, entry.pay, 0.001);
        }

        // With job Second selected, sync covers only its punch, giving one event whose description
        // is "one".
        history.jobAndTimeFrameView.spinnerJob.setSelection(2);
        idle();
        shadowOf(history).clickMenuItem(R.id.bulk_calendar_sync);
        pickRange((AlertDialog) ShadowDialog.getLatestDialog(), daysAgo(4, 0), daysAgo(3, 0));
        assertEquals(1, calendars.events.size());
        assertEquals("one", calendars.events.get(0).getAsString("description"));

        // Position 0 is all jobs, so the delete covers both jobs' punches.
        history.jobAndTimeFrameView.spinnerJob.setSelection(0);
        idle();
        shadowOf(history).clickMenuItem(R.id.bulk_delete);
        // A one-day range three days ago; nothing is deleted yet because a confirmation dialog
        // comes first.
        pickRange((AlertDialog) ShadowDialog.getLatestDialog(), daysAgo(3, 0), daysAgo(3, 0));
        assertEquals(3, punches().size());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.are_you_sure_you_want_to_delete_items), shadowOf(confirm).getMessage().toString());
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        // Both punches of that day are gone; only the one ten days back remains.
        assertEquals(1, punches().size());
        assertEquals("outside", punches().get(0).note);

        shadowOf(history).clickMenuItem(R.id.open_calendar);
        // Opening the calendar starts a view of the calendar provider's time Uri.
        assertEquals(Uri.parse("content://com.android.calendar/time"), shadowOf(history).getNextStartedActivity().getData());
    }

    private static void pickDate(View button, Date date) {
        // Clicking the button opens its DatePickerDialog; the date is set and confirmed, and the
        // tests then read the chosen value from the button's tag.
        button.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static void pickTime(View button, int hour, int minute) {
        // Same flow with the time dialog: the hour and minute are set and confirmed.
        button.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void newRecordIsInsertedWithItsPayAndSyncedToTheJobsCalendar() {
        // Job 0 gets the calendar here, and a new record is saved on job 0, so it syncs to that
        // calendar.
        CalendarContentProvider calendars = calendarFor(0);
        prefs.edit().putBoolean(app.getString(R.string.pref_enable_task_description_key), true).commit();
        EditWorkTimeActivity editor = Robolectric.buildActivity(EditWorkTimeActivity.class).setup().get();
        Date day = daysAgo(5, 0);
        // Date first, then time, on each side: the start becomes 08:00 and the end 11:30 five days
        // ago, 3.5 hours apart within a minute.
        pickDate(editor.startDateButton, day);
        pickTime(editor.startTimeButton, 8, 0);
        Date start = (Date) editor.startDateButton.getTag();
        pickDate(editor.endDateButton, day);
        pickTime(editor.endTimeButton, 11, 30);
        Date end = (Date) editor.endDateButton.getTag();
        assertEquals(3.5 * HOUR, end.getTime() - start.getTime(), 60000);
        editor.descriptionField.setText("Inventory");

        // Recalc at 10 per hour turns 3.5 hours into "35.00".
        editor.findViewById(R.id.buttonRecalc).performClick();
        assertEquals("35.00", editor.incomeField.getText().toString());
        editor.findViewById(R.id.buttonOK).performClick();
        // OK saves the record and finishes the editor.
        assertTrue(editor.isFinishing());

        TimeEntry saved = punches().get(0);
        assertEquals("Inventory", saved.note);
        assertEquals(35.0, saved.pay, 0.001);
        assertFalse(saved.open);
        // The event has the job name as title, the description, and start and end equal to the
        // saved punch, compared in whole seconds.
        ContentValues event = calendars.events.get(0);
        assertEquals(app.getString(R.string.defaultS), event.getAsString("title"));
        assertEquals("Inventory", event.getAsString("description"));
        assertEquals(saved.start.getTime() / 1000, event.getAsLong("dtstart") / 1000);
        assertEquals(saved.end.getTime() / 1000, event.getAsLong("dtend") / 1000);
    }

    @Test
    public void existingRecordIsUpdatedAndRecalculatedAutomatically() {
        // With automatic recalculation on, the recalc button is hidden and pay follows every
        // change of time.
        prefs.edit().putBoolean(app.getString(R.string.pref_auto_recalculate_income_on_edit_key), true).commit();
        TimeEntry entry = punch(2, 9, 2, 0, "old");
        Intent intent = new Intent(app, EditWorkTimeActivity.class).putExtra("EXTRA_PUNCH_ID", entry.entryId);
        EditWorkTimeActivity editor = Robolectric.buildActivity(EditWorkTimeActivity.class, intent).setup().get();
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.buttonRecalc).getVisibility());
        // For an existing record the start button's tag is loaded from the stored entry.
        assertEquals(entry.start, editor.startDateButton.getTag());

        // Moving the end from 11:00 to 13:00 makes 4 hours, which gives 40.00.
        pickTime(editor.endTimeButton, 13, 0);
        assertEquals("40.00", editor.incomeField.getText().toString());
        editor.findViewById(R.id.buttonOK).performClick();

        List<TimeEntry> stored = punches();
        // Still a single punch: the record was updated in place with its start unchanged.
        assertEquals(1, stored.size());
        assertEquals(40.0, stored.get(0).pay, 0.001);
        assertEquals(entry.start, stored.get(0).start);
    }

    @Test
    public void aStartAfterTheEndIsRefusedAndNothingIsSaved() {
        EditWorkTimeActivity editor = Robolectric.buildActivity(EditWorkTimeActivity.class).setup().get();
        // A start two days in the future lies after the editor's end, so OK shows the error toast,
        // the editor stays open and nothing is stored.
        pickDate(editor.startDateButton, new Date(System.currentTimeMillis() + 48 * HOUR));
        editor.findViewById(R.id.buttonOK).performClick();
        assertEquals(app.getString(R.string.start_time_greater_than_end_time), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(0, punches().size());
    }

    private static String text(ReportsActivity reports, int id) {
        // Commas become dots so the number checks hold whatever decimal separator the locale uses.
        return ((TextView) reports.findViewById(id)).getText().toString().replace(',', '.');
    }

    @Test
    public void reportsGroupThePeriodsAndRememberTheTimeFrame() {
        // Three hours yesterday, plus one hour at 08:00 and one at 10:00 two days ago, form two
        // periods of 3 and 2 hours: 5 in total, mean 2.5, minimum 2, maximum 3.
        punch(1, 9, 3, 0, "");
        punch(2, 8, 1, 0, "");
        punch(2, 10, 1, 1, "");
        ActivityController<ReportsActivity> controller = Robolectric.buildActivity(ReportsActivity.class).setup();
        ReportsActivity reports = controller.get();
        assertEquals("2", text(reports, R.id.textViewNumberOfRecords));
        assertEquals("5.00", text(reports, R.id.textViewTotalHours));
        assertEquals("0.00", text(reports, R.id.textViewTotalIncome));
        assertEquals("2.50", text(reports, R.id.textViewHoursAvg));
        // Both periods lie 0.5 from the mean, so the standard deviation comes out as 0.50.
        assertEquals("0.50", text(reports, R.id.textViewHoursStdDev));
        assertEquals("2.00", text(reports, R.id.textViewHoursMin));
        assertEquals("3.00", text(reports, R.id.textViewHoursMax));
        TableLayout table = reports.findViewById(R.id.tableOutput);
        // A header row and one row per period give 3 rows, each with 4 columns in portrait.
        assertEquals(3, table.getChildCount());
        assertEquals(4, ((TableRow) table.getChildAt(0)).getChildCount());

        Spinner frames = reports.findViewById(R.id.spinnerSelectTimeFrame);
        // Position 5 still covers both days; the choice is saved in preferences, and a new
        // activity starts on it.
        frames.setSelection(5);
        idle();
        assertEquals("5.00", text(reports, R.id.textViewTotalHours));
        assertEquals(5, prefs.getInt(app.getString(R.string.pref_last_selected_report_time_frame), 0));
        ReportsActivity again = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        assertEquals(5, ((Spinner) again.findViewById(R.id.spinnerSelectTimeFrame)).getSelectedItemPosition());
    }

    @Test
    public void reportsSplitByJobInLandscapeAndExportTheJobColumnsAndCheckins() throws Exception {
        // Job 0 has 1 hour at 08:00 and job 1 has 2 hours at 10:00, both two days ago, so one
        // period is split across two job columns.
        prefs.edit().putBoolean(app.getString(R.string.pref_multiple_jobs_key), true).commit();
        TimeEntry first = punch(2, 8, 1, 0, "");
        TimeEntry last = punch(2, 10, 2, 1, "");
        // Landscape adds per-job hour columns: 6 in the header, the last one for Second.
        RuntimeEnvironment.setQualifiers("+land");
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        TableRow header = (TableRow) ((TableLayout) reports.findViewById(R.id.tableOutput)).getChildAt(0);
        assertEquals(6, header.getChildCount());
        assertEquals("Second\n(Hours)", ((TextView) header.getChildAt(5)).getText().toString());
        TableRow period = (TableRow) ((TableLayout) reports.findViewById(R.id.tableOutput)).getChildAt(1);
        assertEquals("2.00", ((TextView) period.getChildAt(5)).getText().toString().replace(',', '.'));

        // With only job Second, the total is its 2.00 hours.
        reports.jobSelection.spinnerJob.setSelection(2);
        idle();
        assertEquals("2.00", text(reports, R.id.textViewTotalHours));

        reports.jobSelection.spinnerJob.setSelection(0);
        idle();
        deviceStorage(true);
        // The CSV row is still checked for 1.00 and 2.00 written with dots.
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        shadowOf(reports).clickMenuItem(R.id.send_csv);
        String[] csv = attachment(reports).split("\n");
        DateFormats formats = new DateFormats(app);
        assertTrue(csv[0].endsWith(",\"Default (Hours)\",\"Second (Hours)\""));
        // Row 1 runs from the first punch's start to the last punch's end, followed by each job's
        // hours.
        assertTrue(csv[1].contains("," + formats.exportDateTimeFormatter.format(first.start) + ","
                + formats.exportDateTimeFormatter.format(last.end) + ",1.00,2.00"));
        shadowOf(reports).clickMenuItem(R.id.send_html);
        assertTrue(attachment(reports).contains("<th>Second (Hours)</th>"));
    }

    private static Date tag(JobAndTimeFrameSelectionView view, boolean start) {
        // The range buttons keep their dates as tags, which the tests read instead of the button
        // text.
        return (Date) (start ? view.buttonReportDateRangeStart : view.buttonReportDateRangeEnd).getTag();
    }

    private static void preset(JobAndTimeFrameSelectionView view, int which) {
        // Opens the preset list and picks item which; idle lets the view apply the preset before
        // the tags are read.
        view.buttonReportDateRangeSelection.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        idle();
    }

    @Test
    public void rangePresetsFollowTheJobAndSurviveRecreation() {
        // The default job's month begins on day 15, so month presets run from the 15th to the
        // 14th.
        Project job = projects().get(0);
        job.firstDayOfMonth = 15;
        saveProject(job, false);
        ActivityController<ViewHistoryActivity> controller = Robolectric.buildActivity(ViewHistoryActivity.class).setup();
        JobAndTimeFrameSelectionView view = controller.get().jobAndTimeFrameView;
        Calendar today = Calendar.getInstance();
        TimeFrameUtils.clearTimeOfDay(today);

        // Preset 0 ends today and starts at getWeekStart(today, 0, 2).
        preset(view, 0);
        assertEquals(today.getTime(), tag(view, false));
        assertEquals(TimeFrameUtils.getWeekStart(today, 0, 2), tag(view, true));

        // Presets 2 and 5 both start on a Monday and span between zero and fourteen days.
        for (int which : new int[] {2, 5}) {
            preset(view, which);
            Calendar start = TimeFrameUtils.toCalendar(tag(view, true));
            assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
            long days = (tag(view, false).getTime() - start.getTimeInMillis()) / (24 * HOUR);
            assertTrue(days >= 0 && days <= 14);
        }

        // Preset 4 runs from the 15th to the 14th, following the job's first day of the month.
        preset(view, 4);
        assertEquals(15, TimeFrameUtils.toCalendar(tag(view, true)).get(Calendar.DAY_OF_MONTH));
        assertEquals(14, TimeFrameUtils.toCalendar(tag(view, false)).get(Calendar.DAY_OF_MONTH));

        // Preset 6 spans everything: its end is in year 2999 and its start lies before the epoch.
        preset(view, 6);
        assertEquals(2999, TimeFrameUtils.toCalendar(tag(view, false)).get(Calendar.YEAR));
        assertTrue(tag(view, true).getTime() < new Date(0).getTime());

        // After recreate the new view still shows the range picked before it.
        preset(view, 3);
        Date start = tag(view, true);
        Date end = tag(view, false);
        controller.recreate();
        JobAndTimeFrameSelectionView restored = controller.get().jobAndTimeFrameView;
        assertEquals(start, tag(restored, true));
        assertEquals(end, tag(restored, false));
    }

    @Test
    public void punchingOutSyncsToTheJobsCalendarOrShowsTheFailure() {
        CalendarContentProvider calendars = calendarFor(0);
        prefs.edit().putBoolean(app.getString(R.string.pref_enable_task_description_key), true).commit();
        // A new main activity, so it reads the description preference committed just above.
        PunchClockActivity activity = startMain();
        activity.punchInButton.performClick();
        activity.description.setText("Shelves");
        activity.punchOutButton.performClick();
        TimeEntry punched = punches().get(0);
        ContentValues event = calendars.events.get(0);
        assertEquals(app.getString(R.string.defaultS), event.getAsString("title"));
        assertEquals("Shelves", event.getAsString("description"));
        assertEquals(punched.start.getTime() / 1000, event.getAsLong("dtstart") / 1000);
        assertEquals(punched.end.getTime() / 1000, event.getAsLong("dtend") / 1000);
        // "1" is the calendarId that calendarFor gave job 0.
        assertEquals("1", event.getAsString("calendar_id"));

        // Replaces the provider with one whose inserts throw; the punch is still stored and
        // closed, and a toast reports the failure.
        Robolectric.setupContentProvider(FailingCalendar.class, "com.android.calendar");
        activity.punchInButton.performClick();
        activity.punchOutButton.performClick();
        // idle runs the work posted by the punch-out before the toast is read.
        idle();
        assertEquals(app.getString(R.string.calendar_sync_failed), ShadowToast.getTextOfLatestToast());
        // Both punches are stored, and element 0, the latest, is closed.
        assertEquals(2, punches().size());
        assertFalse(punches().get(0).open);
    }
}
