/*
 * Tests job management and the job calculations under Robolectric. Through the UI, it covers menu
 * routing to the single-job editor or the job list, the editor's save and reload round trip,
 * calendar permission handling, deletion with a backup, the bulk wage update and the settings
 * screen. It then calls the logic directly for default-job resolution, tiered overtime pay, time
 * rounding and bi-weekly ranges, and ends with upgrades from hand-built older databases. As
 * aNewInstallHoldsOneEnabledDefaultJob checks, each test starts with one enabled default job with
 * id 0, and job() adds further rows. Tests that change the default time zone or open their own
 * PunchDatabase undo this in finally blocks, so later tests start from the same state.
 */
package sp.app.myWorkClock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import app.calendar.CalendarProvider;
import app.calendar.standin.CalendarContentProvider;
import app.punch.data.Project;
import app.punch.data.PunchDatabase;
import app.punch.data.TimeEntry;
import app.util.TimeFrameUtils;

public class JobsTest extends AppTest {

    /**
     * Starts from Project.createDefault, so any field not set here keeps its default before the
     * job is stored. New rows are saved with true, while tests that re-save a job that is already
     * stored pass false.
     */
    private Project job(int id, String name, boolean enabled) {
        Project project = Project.createDefault();
        project.setProjectId(id);
        project.name = name;
        project.setEnabled(enabled);
        saveProject(project, true);
        return project;
    }

    /**
     * Runs ProjectManagementActivity through its whole setup. With a null id, EXTRA_PROJECT_ID is
     * left out and the editor creates a job; in the round-trip test that new job gets id 1, next
     * to the default 0. With an id, the editor loads that stored job.
     */
    private ProjectManagementActivity editor(Integer projectId) {
        Intent intent = new Intent(app, ProjectManagementActivity.class);
        if (projectId != null) {
            intent.putExtra("EXTRA_PROJECT_ID", projectId.intValue());
        }
        return Robolectric.buildActivity(ProjectManagementActivity.class, intent).setup().get();
    }

    @Test
    public void manageJobsOpensTheDefaultJobOrTheJobList() {
        PunchClockActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.manage_jobs);
        Intent single = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectManagementActivity.class.getName(), single.getComponent().getClassName());
        // The -1 fallback tells a missing extra apart from job 0, so this checks that the editor
        // was really sent to the default job.
        assertEquals(0, single.getIntExtra("EXTRA_PROJECT_ID", -1));

        // commit writes the preference synchronously, so the next menu click already sees
        // multiple-jobs mode and opens the list activity instead of the editor.
        prefs.edit().putBoolean(app.getString(R.string.pref_multiple_jobs_key), true).commit();
        shadowOf(activity).clickMenuItem(R.id.manage_jobs);
        assertEquals(ProjectsManagementActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editorSavesEveryFieldOfANewJobAndShowsThemAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        CalendarContentProvider calendars = Robolectric.setupContentProvider(CalendarContentProvider.class, "com.android.calendar");
        ContentValues work = new ContentValues();
        work.put("name", "Work");
        calendars.insert(CalendarProvider.calendarsUri, work);

        ProjectManagementActivity editor = editor(null);
        editor.nameEdit.setText("Night shift");
        editor.enabledCheck.setChecked(true);
        editor.firstHourSpinner.setSelection(4);
        editor.firstDaySpinner.setSelection(2);
        editor.firstMonthDaySpinner.setSelection(14);
        editor.biWeekShiftCheck.setChecked(true);
        editor.shiftWeekSpinner.setSelection(2);
        editor.hourlyCompensationEdit.setText("12.50");
        editor.overTimePeriodSpinner.setSelection(1);
        editor.timeBeforeOvertime1Edit.setText("40");
        editor.overtimeCompensation1Edit.setText("18.75");
        editor.timeBeforeOvertime2Edit.setText("10");
        editor.overtimeCompensation2Edit.setText("25");
        editor.roundingMinutesSpinner.setSelection(5);
        editor.roundingTypesSpinner.setSelection(2);
        assertEquals(2, editor.calendarSpinner.getCount());
        editor.calendarSpinner.setSelection(1);
        editor.findViewById(R.id.buttonOK).performClick();
        assertTrue(editor.isFinishing());

        // The new job is the second stored row. The checks pin the conversions between widgets and
        // stored fields: the day-of-week position 2 is stored as 3, and the month-day position 14
        // is stored as 15. Hours typed into the overtime fields are stored as minutes (40 → 2400,
        // 10 → 600). The calendar chosen at position 1 stores the id "1" of the single inserted
        // calendar row.
        Project saved = projects().get(1);
        assertEquals(1, saved.projectId);
        assertEquals("Night shift", saved.name);
        assertTrue(saved.enabled);
        assertEquals(4, saved.firstHourOfDay);
        assertEquals(3, saved.firstDayOfWeek);
        assertEquals(15, saved.firstDayOfMonth);
        assertTrue(saved.biWeekShift);
        assertEquals(2, saved.fourWeekShift);
        assertEquals(12.5, saved.rate, 0);
        assertEquals(TimeFrameUtils.TimeFrame.Weekly, saved.payPeriod);
        assertEquals(2400, saved.minutesBeforeOvertime1, 0);
        assertEquals(18.75, saved.overtimeRate1, 0);
        assertEquals(600, saved.minutesBeforeOvertime2, 0);
        assertEquals(25, saved.overtimeRate2, 0);
        assertEquals(15, saved.roundingMinutes);
        assertEquals(Project.Rounding.RoundUp, saved.rounding);
        assertEquals("1", saved.calendarId);

        // Reopening the job shows the reverse conversion. Stored values come back formatted with
        // two decimals: 2400 minutes is shown as "40.00", and the typed "25" as "25.00". Each
        // spinner returns to the position it was given.
        ProjectManagementActivity again = editor(1);
        assertEquals("Night shift", again.nameEdit.getText().toString());
        assertTrue(again.enabledCheck.isChecked());
        assertEquals(4, again.firstHourSpinner.getSelectedItemPosition());
        assertEquals(2, again.firstDaySpinner.getSelectedItemPosition());
        assertEquals(14, again.firstMonthDaySpinner.getSelectedItemPosition());
        assertTrue(again.biWeekShiftCheck.isChecked());
        assertEquals(2, again.shiftWeekSpinner.getSelectedItemPosition());
        assertEquals("12.50", again.hourlyCompensationEdit.getText().toString());
        assertEquals(1, again.overTimePeriodSpinner.getSelectedItemPosition());
        assertEquals("40.00", again.timeBeforeOvertime1Edit.getText().toString());
        assertEquals("18.75", again.overtimeCompensation1Edit.getText().toString());
        assertEquals("10.00", again.timeBeforeOvertime2Edit.getText().toString());
        assertEquals("25.00", again.overtimeCompensation2Edit.getText().toString());
        assertEquals(5, again.roundingMinutesSpinner.getSelectedItemPosition());
        assertEquals(2, again.roundingTypesSpinner.getSelectedItemPosition());
        assertEquals(1, again.calendarSpinner.getSelectedItemPosition());
    }

    @Test
    public void theOnlyEnabledJobCannotBeUnticked() {
        // While the default is the only enabled job, its checkbox is disabled so it cannot be
        // switched off. A second enabled job makes the checkbox editable.
        assertFalse(editor(0).enabledCheck.isEnabled());
        job(1, "Second", true);
        assertTrue(editor(0).enabledCheck.isEnabled());
    }

    @Test
    public void calendarListAsksForThePermissionsFirst() {
        String[] calendarPermissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        shadowOf(app).grantPermissions(calendarPermissions);
        // With permissions held but no provider registered, the list keeps only its disabled
        // entry, and loading fails quietly without the failure toast.
        assertEquals(1, editor(0).calendarSpinner.getCount()); // a device with no calendar provider
        assertFalse(ShadowToast.showedToast(app.getString(R.string.failed_to_load_calendars_list)));
        // Permissions are now denied before the provider and the job's calendar "1" are set up.
        // Opening the editor must therefore ask for them rather than read the provider.
        shadowOf(app).denyPermissions(calendarPermissions);
        CalendarContentProvider calendars = Robolectric.setupContentProvider(CalendarContentProvider.class, "com.android.calendar");
        ContentValues work = new ContentValues();
        work.put("name", "Work");
        calendars.insert(CalendarProvider.calendarsUri, work);
        Project project = projects().get(0);
        project.calendarId = "1";
        saveProject(project, false);

        ProjectManagementActivity editor = editor(0);
        // Both permissions are requested together, in this order, under request code 101. Until
        // the answer arrives, the spinner offers only the disabled entry, even though the job
        // names a calendar.
        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(calendarPermissions, request.requestedPermissions);
        assertEquals(1, editor.calendarSpinner.getCount());
        assertEquals(app.getString(R.string.disabled), editor.calendarSpinner.getSelectedItem().toString());

        // The grant is applied at app level before the result callback is called by hand with the
        // same code. This way the reload in the callback can read the provider, and the saved id
        // "1" selects "Work".
        shadowOf(app).grantPermissions(request.requestedPermissions);
        editor.onRequestPermissionsResult(101, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(2, editor.calendarSpinner.getCount());
        assertEquals("Work", editor.calendarSpinner.getSelectedItem().toString());
    }

    @Test
    public void deletingAJobAsksThenRemovesItAndItsPunchesAfterABackup() throws Exception {
        // Deleting a job writes a backup first, so storage is made available here. The one file
        // found in backupFolder() afterwards is that backup.
        deviceStorage(true);
        job(1, "Second", true);
        // One punch on each job lets the test show that only the deleted job's punches go.
        insertPunch(minutesAgo(90), minutesAgo(60), 0, "stays", false);
        insertPunch(minutesAgo(50), minutesAgo(40), 1, "goes", false);
        ProjectsManagementActivity list = Robolectric.buildActivity(ProjectsManagementActivity.class).setup().get();
        assertEquals(2, list.listView.getCount());

        // Row 1 is job "Second". Its options list has two items, and item 1 leads to the
        // confirmation dialog.
        clickRow(list.listView, 1);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, options.getListView().getCount());
        shadowOf(options).clickOnItem(1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.are_you_sure_you_want_to_delete_item), shadowOf(confirm).getMessage().toString());
        click(confirm, AlertDialog.BUTTON_POSITIVE);

        // Confirming removes job 1, its "goes" punch and its list row, while the default job and
        // the "stays" punch remain.
        assertEquals(1, projects().size());
        assertEquals(1, punches().size());
        assertEquals("stays", punches().get(0).note);
        assertEquals(1, list.listView.getCount());
        assertEquals(1, backupFolder().listFiles().length);

        // With one job left, its options list shrinks to a single item, so delete is no longer
        // offered.
        clickRow(list.listView, 0);
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void deletingTheLastEnabledJobIsRefused() {
        Project off = job(1, "Off", false);
        ProjectsManagementActivity list = Robolectric.buildActivity(ProjectsManagementActivity.class).setup().get();
        // The default is the only enabled job, and the other job is disabled. Deleting the default
        // would leave no enabled job, so an error dialog is shown and both rows remain. Deleting
        // the disabled job is allowed, because an enabled one is still left.
        list.deleteProject(projects().get(0));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.at_least_one_project_should_be_enabled_after_deletion),
                shadowOf(error).getMessage().toString());
        assertEquals(2, projects().size());

        list.deleteProject(off);
        assertEquals(1, projects().size());
    }

    /**
     * Passes a null view and uses the position as the row id, then calls idle() before the caller
     * looks for the resulting dialog.
     */
    private static void clickRow(ListView listView, int position) {
        listView.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void bulkWageUpdateSetsTheRateOfEnabledJobsOnly() {
        // The disabled job is first given a rate of 5 so that an unchanged rate can be seen after
        // the update.
        Project off = job(1, "Off", false);
        off.setRate(5);
        saveProject(off, false);
        ProjectsManagementActivity list = Robolectric.buildActivity(ProjectsManagementActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.bulk_wage_update);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("15.5");
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        List<Project> jobs = projects();
        assertEquals(15.5, jobs.get(0).rate, 0);
        assertEquals(5, jobs.get(1).rate, 0);
    }

    @Test
    public void settingsShowSummariesTheDefaultJobChoicesAndTheIntervalSwitch() {
        // Job 1 is disabled and job 2 is enabled. The default-job choices are "Last used" (-1),
        // the default job (0) and enabled jobs only, so "Off" is missing from both arrays.
        job(1, "Off", false);
        job(2, "Second", true);
        prefs.edit().putString(app.getString(R.string.pref_default_email_recipient_key), "boss@example.org").commit();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        assertEquals(Arrays.asList("Last used", "Default", "Second"), Arrays.asList(settings.jobPreference.getEntries()));
        assertEquals(Arrays.asList("-1", "0", "2"), Arrays.asList(settings.jobPreference.getEntryValues()));
        assertEquals("Last used", settings.jobPreference.getSummary().toString());
        assertEquals("boss@example.org", settings.recipientPreference.getSummary().toString());
        // Each dependent list preference shows its current entry as its summary. The second one
        // holds a date format.
        for (ListPreference dependent : settings.dependentPreferences) {
            assertEquals(dependent.getEntry(), dependent.getSummary());
        }
        assertEquals("yyyy-MM-dd", settings.dependentPreferences.get(1).getSummary().toString());
        // The interval preference is enabled only while the notification value is non-zero. 28800
        // is eight hours in seconds (8 × 3600), which matches the summary's first line, "8 hours".
        assertFalse(settings.intervalPreference.isEnabled());

        settings.notificationPreference.setValue("28800");
        assertTrue(settings.intervalPreference.isEnabled());
        assertTrue(settings.notificationPreference.getSummary().toString().startsWith("8 hours\n"));
        settings.notificationPreference.setValue("0");
        assertFalse(settings.intervalPreference.isEnabled());
        settings.jobPreference.setValue("2");
        assertEquals("Second", settings.jobPreference.getSummary().toString());
    }

    @Test
    public void defaultJobFollowsTheModeAndTheSetting() {
        job(1, "A job", true);
        job(2, "Second", true);
        PunchDatabase database = new PunchDatabase(app);
        try {
            // In single-job mode the default is job 0 while it is enabled. Once it is disabled,
            // resolveDefaultJob returns enabled job 1.
            assertEquals(0, TimeEntry.resolveDefaultJob(app, database));
            Project first = database.getProject(0);
            first.setEnabled(false);
            database.updateProject(first);
            assertEquals(1, TimeEntry.resolveDefaultJob(app, database));

            // In multiple-jobs mode the setting decides. "2" gives job 2, and "0" names the now
            // disabled job, so the result falls back to 1. "-1" means last used and returns the
            // stored last-selected id 2.
            prefs.edit().putBoolean(app.getString(R.string.pref_multiple_jobs_key), true)
                    .putString(app.getString(R.string.pref_default_job_key), "2").commit();
            assertEquals(2, TimeEntry.resolveDefaultJob(app, database));
            prefs.edit().putString(app.getString(R.string.pref_default_job_key), "0").commit();
            assertEquals(1, TimeEntry.resolveDefaultJob(app, database));
            prefs.edit().putString(app.getString(R.string.pref_default_job_key), "-1")
                    .putInt(app.getString(R.string.pref_default_job_last_selected_key), 2).commit();
            assertEquals(2, TimeEntry.resolveDefaultJob(app, database));
        } finally {
            // This test opened its own PunchDatabase next to the app's, so the underlying
            // SQLiteDatabase is closed even when an assertion fails.
            database.database.close();
        }
    }

    /**
     * Stores a finished punch that starts at start and lasts the given minutes, converted at 60000
     * ms each; for example, 100 minutes ends 6,000,000 ms later.
     */
    private TimeEntry closed(int jobId, Date start, long minutes) {
        return insertPunch(start, new Date(start.getTime() + minutes * 60000), jobId, "", false);
    }

    @Test
    public void payIsSplitOverTheOvertimeTiersOfThePayPeriod() {
        // The entry and the two punches a day earlier fall in the same monthly pay period of the
        // default job. The 600-minute punch in the previous month lies outside that period and
        // never counts.
        Date earlier = new GregorianCalendar(2026, 2, 9, 9, 0).getTime();
        Date punch = new GregorianCalendar(2026, 2, 10, 9, 0).getTime();
        Date lastMonth = new GregorianCalendar(2026, 1, 20, 9, 0).getTime();
        job(1, "Other", true);
        closed(0, earlier, 100);
        closed(1, earlier, 100);
        closed(0, lastMonth, 600);
        TimeEntry entry = closed(0, punch, 120);

        // With no tiers set, the 120-minute entry pays 20.0, so the default rate is 10 per hour.
        TimeEntry.computePay(app, entry);
        assertEquals(20.0, entry.pay, 1e-9);

        Project project = projects().get(0);
        // Tier thresholds add up: tier 1 starts after 220 minutes in the period and tier 2 after
        // another 60, at minute 280. The entry covers minutes 200 to 320: 3.33 + 15 + 13.33 =
        // 31.67.
        project.minutesBeforeOvertime1 = 220;
        project.overtimeRate1 = 15;
        project.minutesBeforeOvertime2 = 60;
        project.overtimeRate2 = 20;
        saveProject(project, false);
        TimeEntry.computePay(app, entry);
        // 200 minutes of both jobs came before: 20 at the rate, 60 at tier 1, 40 at tier 2.
        assertEquals(20 / 60.0 * 10 + 15 + 40 / 60.0 * 20, entry.pay, 1e-9);

        prefs.edit().putBoolean(app.getString(R.string.pref_multiple_jobs_key), true).commit();
        TimeEntry.computePay(app, entry);
        assertEquals(20.0, entry.pay, 1e-9); // only this job's 100 minutes count

        // An id with no stored job leaves no rate to apply, so the pay is 0.
        entry.jobId = 7;
        TimeEntry.computePay(app, entry);
        assertEquals(0, entry.pay, 0);
    }

    @Test
    public void roundingGoesToTheNearestDownOrUp() {
        Project project = Project.createDefault();
        project.setRoundingMinutes(15);
        // base is 1000 whole quarters of an hour, so it lies exactly on a 15-minute boundary.
        long quarter = 15 * 60000L;
        long base = 1000 * quarter;
        // The default rounding is to the nearest quarter. 7 minutes past rounds down, and 7.5
        // minutes rounds up, so a tie goes up.
        assertEquals(base, project.applyRounding(new Date(base + 7 * 60000)).getTime());
        assertEquals(base + quarter, project.applyRounding(new Date(base + 7 * 60000 + 30000)).getTime());
        // Rounding type 1 always rounds down (14 minutes goes to base). Type 2 rounds up (1 minute
        // goes to the next quarter), but an exact boundary stays where it is.
        project.setRounding(1);
        assertEquals(base, project.applyRounding(new Date(base + 14 * 60000)).getTime());
        project.setRounding(2);
        assertEquals(base + quarter, project.applyRounding(new Date(base + 60000)).getTime());
        assertEquals(base, project.applyRounding(new Date(base)).getTime());
        // Zero rounding minutes turns rounding off, so the time is returned unchanged.
        project.setRoundingMinutes(0);
        assertEquals(base + 60000, project.applyRounding(new Date(base + 60000)).getTime());
    }

    @Test
    public void biWeeksFollowEachOtherAcrossADaylightSavingChange() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched so that the bi-week containing the November day spans the
        // autumn clock change. The finally block restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            Date november = new GregorianCalendar(2026, 10, 4, 12, 0).getTime();
            Date[] after = TimeFrameUtils.getRange(TimeFrameUtils.TimeFrame.BiWeekly, november, 0, Calendar.THURSDAY, 1, false, 0);
            Date[] before = TimeFrameUtils.getRange(TimeFrameUtils.TimeFrame.BiWeekly, new Date(after[0].getTime() - 1), 0, Calendar.THURSDAY, 1, false, 0);
            // The range runs from a Thursday midnight to the last millisecond of the Wednesday 13
            // days later. The previous range starts at the Thursday midnight 14 days before and
            // ends 1 ms before this one begins. Across the change, stepping 14 × 24 fixed hours
            // would miss these local midnights by an hour.
            assertEquals(new GregorianCalendar(2026, 9, 22).getTime(), after[0]);
            assertEquals(new GregorianCalendar(2026, 10, 4, 23, 59, 59).getTime().getTime() + 999, after[1].getTime());
            assertEquals(new GregorianCalendar(2026, 9, 8).getTime(), before[0]);
            assertEquals(after[0].getTime() - 1, before[1].getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aNewInstallHoldsOneEnabledDefaultJob() {
        List<Project> jobs = projects();
        assertEquals(1, jobs.size());
        assertEquals(0, jobs.get(0).projectId);
        assertEquals(app.getString(R.string.defaultS), jobs.get(0).name);
        assertTrue(jobs.get(0).enabled);
        assertFalse(jobs.get(0).biWeekShift);
        assertEquals(TimeFrameUtils.TimeFrame.Monthly, jobs.get(0).payPeriod);
    }

    /** The database an older version of the app left behind. */
    private SQLiteDatabase oldDatabase(int version) {
        // Deletes the app's database so startMain finds only this hand-built file. The app's
        // upgrade code sees its one closed WorkTimes punch (note "old", job 0) and the given
        // version number. The handle is returned open so callers can add tables, and they must
        // close it before starting the app.
        app.deleteDatabase("PunchClock.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("PunchClock.db"), null);
        db.execSQL("CREATE TABLE WorkTimes (punchId INTEGER, startTime DATETIME, endTime DATETIME, description TEXT, projectId INTEGER, income REAL, openRecord INTEGER)");
        db.execSQL("INSERT INTO WorkTimes VALUES (1, '2026-03-10 09:00:00', '2026-03-10 17:00:00', 'old', 0, 80, 0)");
        db.setVersion(version);
        return db;
    }

    @Test
    public void version1SettingsFromPreferencesBecomeTheDefaultJob() {
        // Version 1 kept the job settings in preferences under the *_key1 keys. The upgrade must
        // move them into default job 0 and give it no calendar.
        prefs.edit().putString(app.getString(R.string.pref_first_hour_of_day_key1), "4")
                .putString(app.getString(R.string.pref_first_day_of_week_key1), "1")
                .putString(app.getString(R.string.pref_first_day_of_month_key1), "15")
                .putBoolean(app.getString(R.string.pref_shift_biweekly_time_key1), true)
                .putString(app.getString(R.string.pref_wage_per_hour_key1), "12.5").commit();
        // Closed before startMain so the app can open and upgrade the file itself.
        oldDatabase(1).close();
        startMain();

        Project migrated = projects().get(0);
        assertEquals(0, migrated.projectId);
        assertTrue(migrated.enabled);
        assertEquals(4, migrated.firstHourOfDay);
        assertEquals(1, migrated.firstDayOfWeek);
        assertEquals(15, migrated.firstDayOfMonth);
        assertTrue(migrated.biWeekShift);
        assertEquals(12.5, migrated.rate, 0);
        assertNull(migrated.calendarId);
        // The old description column comes through as the punch note.
        assertEquals("old", punches().get(0).note);
    }

    @Test
    public void version2JobsGainTheCalendarAndRoundingColumns() {
        SQLiteDatabase db = oldDatabase(2);
        // Version 2 already had a Projects table but no calendar or rounding columns. The row uses
        // a non-zero id and state 1.
        db.execSQL("CREATE TABLE Projects (projectId INTEGER, name TEXT, state INTEGER, firstHourOfDay INTEGER, firstDayOfWeek INTEGER, firstDayOfMonth INTEGER, biWeekShift INTEGER, fourWeekShift INTEGER, overTimePeriod TEXT, hourlyCompensation REAL,"
                + " minutesBeforeOverTime1 REAL, hourlyCompensationOverTime1 REAL, minutesBeforeOverTime2 REAL, hourlyCompensationOverTime2 REAL)");
        db.execSQL("INSERT INTO Projects VALUES (3, 'Shop', 1, 2, 2, 1, 0, 1, 'Weekly', 11.5, 2400, 17, 0, 0)");
        db.close();
        startMain();

        // After the upgrade the row keeps its id, name and pay settings, and state 1 reads as
        // enabled. The added columns come out as no calendar, 0 rounding minutes and nearest-value
        // rounding.
        Project upgraded = projects().get(0);
        assertEquals(3, upgraded.projectId);
        assertEquals("Shop", upgraded.name);
        assertTrue(upgraded.enabled);
        assertEquals(TimeFrameUtils.TimeFrame.Weekly, upgraded.payPeriod);
        assertEquals(2400, upgraded.minutesBeforeOvertime1, 0);
        assertNull(upgraded.calendarId);
        assertEquals(0, upgraded.roundingMinutes);
        assertEquals(Project.Rounding.NearestValue, upgraded.rounding);
        assertEquals(1, punches().size());
    }
}
