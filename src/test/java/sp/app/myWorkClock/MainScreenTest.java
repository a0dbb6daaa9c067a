/*
 * Drives PunchClockActivity from launch to its data tools. It covers the licence and version notes
 * on a fresh install, the rate and backup-reminder prompts, punching in and out with the buttons
 * or at picked times, lunch breaks, descriptions, moving the open punch to another job and the
 * period totals. It also covers backup, restore, backup by email and opening a received backup
 * file. acceptLicence is overridden to do nothing, so every test begins with the licence
 * unanswered and the licence tests answer it themselves.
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
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.punch.data.Project;
import app.punch.data.TimeEntry;
import app.util.TimeFrameUtils;

public class MainScreenTest extends AppTest {

    /** These tests start from a fresh install and answer the licence dialog themselves. */
    @Override
    public void acceptLicence() {
    }

    @Test
    public void licenceAcceptedOnceAndVersionNotesShownOncePerVersion() {
        PunchClockActivity activity = Robolectric.buildActivity(PunchClockActivity.class).setup().get();
        // On a fresh install the version notes are the first dialog shown. The licence stays
        // unaccepted until its positive button is pressed.
        AlertDialog notes = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.versions_title), shadowOf(notes).getTitle());
        assertTrue(shadowOf(notes).getMessage().toString().startsWith("Version 1.0"));
        assertFalse(prefs.getBoolean("pref_license_accepted", false));

        click(licenceDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("pref_license_accepted", false));
        assertFalse(activity.isFinishing());

        // A second launch after acceptance adds no dialogs: the licence and these version notes
        // are shown once.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(PunchClockActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void licenceRefusedOrCancelledFinishesTheActivity() {
        PunchClockActivity refused = Robolectric.buildActivity(PunchClockActivity.class).setup().get();
        click(licenceDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());

        PunchClockActivity cancelled = Robolectric.buildActivity(PunchClockActivity.class).setup().get();
        // Cancelling is treated like refusing. idle() lets the cancel callback run before the
        // activity is checked.
        licenceDialog().cancel();
        idle();
        assertTrue(cancelled.isFinishing());
        assertFalse(prefs.getBoolean("pref_license_accepted", false));
    }

    @Test
    public void rateDialogOnTenthLaunchOnceTwentyDaysHavePassed() {
        long day = 86400000L;
        // 8 launches are stored. The first start is refused although 30 days have passed, so the
        // launch count is still too low. The second start is refused because only 5 days have
        // passed. The third, at 21 days, shows the prompt.
        app.getSharedPreferences("apprater", 0).edit()
                .putLong("launch_count", 8).putLong("date_firstlaunch", System.currentTimeMillis() - 30 * day).commit();
        startMain();
        assertNull(rateDialog());

        app.getSharedPreferences("apprater", 0).edit().putLong("date_firstlaunch", System.currentTimeMillis() - 5 * day).commit();
        startMain();
        assertNull(rateDialog());

        app.getSharedPreferences("apprater", 0).edit().putLong("date_firstlaunch", System.currentTimeMillis() - 21 * day).commit();
        startMain();
        Dialog rate = rateDialog();
        // The prompt's buttons sit in the first child of the content view: rate at index 1 and
        // remind at index 2. The one at index 3 sets dontshowagain and closes the dialog.
        ViewGroup buttons = (ViewGroup) rate.findViewById(android.R.id.content);
        buttons = (ViewGroup) buttons.getChildAt(0);
        assertEquals("Rate My Work Clock", ((Button) buttons.getChildAt(1)).getText().toString());
        assertEquals("Remind me later", ((Button) buttons.getChildAt(2)).getText().toString());
        buttons.getChildAt(3).performClick();
        assertTrue(app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
        assertFalse(rate.isShowing());
    }

    /**
     * Returns the first shown dialog that is not an AlertDialog and is still showing. The rate
     * prompt and the backup reminder are both such plain dialogs, so the reminder test finds its
     * dialog this way too. Returns null when none is open.
     */
    private static Dialog rateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!(dialog instanceof AlertDialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void backupReminderSnoozesResetsAndEmails() throws Exception {
        String key = app.getString(R.string.pref_backup_by_email_reminder_last_backup_key);
        long day = 86400000L;
        // The last backup lies 31 days back, which is enough to show the reminder. The last start,
        // at 29 days, shows none.
        long due = System.currentTimeMillis() - 31 * day;
        prefs.edit().putLong(key, due).commit();
        startMain();
        Dialog reminder = rateDialog();
        reminderButton(reminder, R.string.back_reminder_dialog_snnoze).performClick();
        // Snooze moves the stored time forward by exactly one day, rather than to now.
        assertEquals(due + day, prefs.getLong(key, 0));

        prefs.edit().putLong(key, due).commit();
        startMain();
        reminderButton(rateDialog(), R.string.back_reminder_dialog_no).performClick();
        assertTrue(System.currentTimeMillis() - prefs.getLong(key, 0) < 60000);

        // The Yes button backs up and sends by email, so storage is needed. Like No, it resets the
        // stored time to now and starts a chooser that wraps an ACTION_SEND intent.
        deviceStorage(true);
        prefs.edit().putLong(key, due).commit();
        PunchClockActivity activity = startMain();
        reminderButton(rateDialog(), R.string.back_reminder_dialog_yes).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(System.currentTimeMillis() - prefs.getLong(key, 0) < 60000);

        prefs.edit().putLong(key, System.currentTimeMillis() - 29 * day).commit();
        startMain();
        assertNull(rateDialog());
    }

    /**
     * Searches the first child of the content view for the Button whose text equals the given
     * string resource. A missing button fails with an AssertionError that names it.
     */
    private Button reminderButton(Dialog dialog, int text) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button && ((Button) layout.getChildAt(i)).getText().equals(app.getString(text))) {
                return (Button) layout.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + app.getString(text));
    }

    @Test
    public void punchInAndOutWithTheButtonsRoundsByTheJob() {
        // The job rounds down to quarter hours, so both the stored start and the stored end must
        // be whole multiples of 900000 ms.
        Project job = projects().get(0);
        job.setRoundingMinutes(15);
        job.setRounding(1);
        saveProject(job, false);
        PunchClockActivity activity = startMain();

        // Punching in disables the in button, enables the out button and stores an open punch.
        // Punching out closes the same row instead of adding one.
        activity.punchInButton.performClick();
        assertEquals(app.getString(R.string.punched_in), activity.statusText.getText().toString());
        assertFalse(activity.punchInButton.isEnabled());
        assertTrue(activity.punchOutButton.isEnabled());
        TimeEntry open = punches().get(0);
        assertTrue(open.open);
        assertEquals(0, open.start.getTime() % (15 * 60000));

        activity.punchOutButton.performClick();
        assertEquals(app.getString(R.string.punched_out), activity.statusText.getText().toString());
        List<TimeEntry> stored = punches();
        assertEquals(1, stored.size());
        assertFalse(stored.get(0).open);
        assertEquals(0, stored.get(0).end.getTime() % (15 * 60000));
    }

    @Test
    public void addPunchInAndOutAtPickedTimesStoresThePay() {
        PunchClockActivity activity = startMain();
        Date in = minutesAgo(150);
        Date out = minutesAgo(30);

        activity.addPunchInButton.performClick();
        pick((AlertDialog) ShadowDialog.getLatestDialog(), in);
        assertEquals(in, punches().get(0).start);
        assertEquals(app.getString(R.string.punched_in), activity.statusText.getText().toString());

        activity.addPunchOutButton.performClick();
        pick((AlertDialog) ShadowDialog.getLatestDialog(), out);
        TimeEntry closed = punches().get(0);
        assertFalse(closed.open);
        assertEquals(out, closed.end);
        // The picked times are 120 minutes apart, which pays 20.0 at the default job's rate of 10
        // per hour.
        assertEquals(20.0, closed.pay, 0.001);
        assertEquals(app.getString(R.string.punched_out), activity.statusText.getText().toString());
    }

    /**
     * Sets the time pickers' hour and minute and the date picker from the given time, then
     * confirms with the positive button.
     */
    private static void pick(AlertDialog dialog, Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        TimePicker timePicker = dialog.findViewById(R.id.time_picker);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        DatePicker datePicker = dialog.findViewById(R.id.date_picker);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void lunchBreakSplitsTheOpenPunchOrIsRejectedBeforeItFits() {
        prefs.edit().putBoolean(app.getString(R.string.pref_display_lunch_break_controls_key), true).commit();
        // The open punch started 20 minutes ago, which is shorter than the default break. The
        // break is rejected with a message, and the punch stays open and unsplit.
        insertPunch(minutesAgo(20), minutesAgo(20), 0, "", true);
        PunchClockActivity activity = startMain();
        activity.lunchBreakButton.performClick();
        idle();
        assertEquals(app.getString(R.string.press_lunch_break_only_on_return_from_break),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(1, punches().size());
        assertTrue(punches().get(0).open);

        // Deleting the database file drops the first punch, so the second case starts with a
        // single open punch from 240 minutes ago.
        app.deleteDatabase("PunchClock.db");
        Date start = minutesAgo(240);
        insertPunch(start, start, 0, "", true);
        activity = startMain();
        // The spinner starts on the 30-minute break value.
        assertEquals("30", activity.getResources().getStringArray(R.array.lunchBreakValues)[activity.lunchBreakSpinner.getSelectedItemPosition()]);
        long pressed = System.currentTimeMillis();
        activity.lunchBreakButton.performClick();
        // Newest first: the press closes the old punch 30 minutes before the press and opens a new
        // one at the press. The 2000 ms tolerance covers the time between reading the clock and
        // the click.
        List<TimeEntry> stored = punches();
        assertEquals(2, stored.size());
        TimeEntry now = stored.get(0);
        TimeEntry before = stored.get(1);
        assertTrue(now.open);
        assertFalse(before.open);
        assertEquals(start, before.start);
        assertEquals(pressed - 30 * 60000, before.end.getTime(), 2000);
        assertEquals(pressed, now.start.getTime(), 2000);
        assertEquals(app.getString(R.string.punched_in), activity.statusText.getText().toString());
    }

    @Test
    public void descriptionIsSavedOnPauseAndPickedFromRecentOnes() {
        prefs.edit().putBoolean(app.getString(R.string.pref_enable_task_description_key), true).commit();
        insertPunch(minutesAgo(600), minutesAgo(540), 0, "Meeting", false);
        PunchClockActivity activity = startMain();
        activity.punchInButton.performClick();
        activity.description.setText("Coding");
        // Pausing writes the typed description into the open punch.
        main.pause();
        assertEquals("Coding", punches().get(0).note);

        main.resume();
        activity.browseDescriptionButton.performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Recent descriptions are listed newest first: "Coding" from the open punch, then the
        // older "Meeting". Picking one fills the field, and punching out stores it.
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals("Coding", list.getListView().getAdapter().getItem(0));
        shadowOf(list).clickOnItem(1);
        assertEquals("Meeting", activity.description.getText().toString());
        activity.punchOutButton.performClick();
        assertEquals("Meeting", punches().get(0).note);
    }

    @Test
    public void switchingTheJobOfTheOpenPunchMovesItAndItsTotals() {
        prefs.edit().putBoolean(app.getString(R.string.pref_multiple_jobs_key), true).commit();
        Project second = Project.createDefault();
        second.setProjectId(1);
        second.name = "Second";
        saveProject(second, true);
        Date dayStart = TimeFrameUtils.getDayStart(Calendar.getInstance(), 0);
        // Job 1 already has one hour today. The open punch starts on job 0 with a total of 0.00.
        // Choosing job 1 moves the punch, and today's total then shows job 1's hour. Commas are
        // replaced so a locale decimal comma does not matter.
        insertPunch(new Date(dayStart.getTime() + 60000), new Date(dayStart.getTime() + 61 * 60000), 1, "", false);

        PunchClockActivity activity = startMain();
        activity.punchInButton.performClick();
        assertEquals(0, punches().get(0).jobId);
        assertEquals("0.00", activity.todayText.getText().toString().replace(',', '.'));

        activity.jobSpinner.setSelection(1);
        idle();
        assertEquals(1, punches().get(0).jobId);
        assertEquals("1.00", activity.todayText.getText().toString().replace(',', '.'));
    }

    @Test
    public void totalsFollowThePayPeriodAndTheHoursSetting() {
        Date dayStart = TimeFrameUtils.getDayStart(Calendar.getInstance(), 0);
        // A 90-minute punch today shows as 1.50 decimal hours in every total. The middle label
        // follows the job's pay period.
        insertPunch(new Date(dayStart.getTime() + 60000), new Date(dayStart.getTime() + 91 * 60000), 0, "", false);
        Project job = projects().get(0);
        job.payPeriod = TimeFrameUtils.TimeFrame.BiWeekly;
        saveProject(job, false);

        PunchClockActivity activity = startMain();
        assertEquals("1.50", activity.todayText.getText().toString().replace(',', '.'));
        assertEquals("1.50", activity.thisWeekText.getText().toString().replace(',', '.'));
        assertEquals("1.50", activity.thisMonthText.getText().toString().replace(',', '.'));
        assertEquals(app.getString(R.string.this_bi_week), activity.thisWeekLabel.getText().toString());

        // With the hours setting on, the same 90 minutes are shown as 1:30.
        prefs.edit().putBoolean(app.getString(R.string.pref_display_work_time_in_hours_key), true).commit();
        job.payPeriod = TimeFrameUtils.TimeFrame.TwiceAMonth;
        saveProject(job, false);
        activity = startMain();
        assertEquals("1:30", activity.todayText.getText().toString());
        assertEquals(app.getString(R.string.this_twice_a_month), activity.thisWeekLabel.getText().toString());
    }

    @Test
    public void backupAsksForStorageAndCarriesOnWhenGranted() throws Exception {
        // Without storage the backup asks for permission under request code 103 and writes
        // nothing.
        deviceStorage(false);
        PunchClockActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.backup);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(103, request.requestCode);
        assertFalse(backupFolder().exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant, the result callback carries on with the backup. The file name holds a
        // date and time stamp, and its bytes match the live database exactly.
        activity.onRequestPermissionsResult(103, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        File[] backups = backupFolder().listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().matches("PunchClock_\\d{4}\\.\\d\\d\\.\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.db"));
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("PunchClock.db").toPath()), Files.readAllBytes(backups[0].toPath()));
        assertEquals(app.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreListsBackupsNewestFirstAndPutsTheChosenOneBack() throws Exception {
        deviceStorage(true);
        insertPunch(minutesAgo(120), minutesAgo(60), 0, "kept", false);
        PunchClockActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.backup);
        // The first backup is renamed and dated an hour back so that it sorts as older. The second
        // backup then also holds the "later" punch.
        File older = new File(backupFolder(), "PunchClock_2000.01.01_00.00.00.db");
        assertTrue(backupFolder().listFiles()[0].renameTo(older));
        older.setLastModified(System.currentTimeMillis() - 3600000);
        insertPunch(minutesAgo(50), minutesAgo(40), 0, "later", false);
        shadowOf(activity).clickMenuItem(R.id.backup);

        shadowOf(activity).clickMenuItem(R.id.restore);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        // The list shows the newest first, so the older backup is item 1. Restoring it brings back
        // only the "kept" punch.
        assertEquals(older.getName(), list.getListView().getAdapter().getItem(1));
        shadowOf(list).clickOnItem(1);
        assertEquals(app.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
        List<TimeEntry> restored = punches();
        assertEquals(1, restored.size());
        assertEquals("kept", restored.get(0).note);
    }

    @Test
    public void backupAndEmailSendsTheBackupToTheSetRecipients() throws Exception {
        deviceStorage(true);
        // Recipients are split on ';' and ','. Blank and empty parts are dropped, leaving two
        // addresses.
        prefs.edit().putString(app.getString(R.string.pref_default_email_recipient_key), "a@x.org; b@y.org,, ").commit();
        PunchClockActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.backup_and_email);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"a@x.org", "b@y.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The attachment is a fresh backup in the backup folder, sent through a chooser that wraps
        // ACTION_SEND.
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(attachment.getPath()).getParentFile().equals(backupFolder()));
        assertEquals("My Work Clock Backup", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void openingABackupFileCopiesItAndOffersTheRestoreList() throws Exception {
        deviceStorage(true);
        insertPunch(minutesAgo(120), minutesAgo(60), 0, "imported", false);
        File outside = File.createTempFile("sent", ".db");
        Files.copy(app.getDatabasePath("PunchClock.db").toPath(), new FileOutputStream(outside));
        File notDatabase = File.createTempFile("sent", ".txt");
        Files.write(notDatabase.toPath(), "not a database, only some text".getBytes());

        // A text file is not accepted as a backup. The failure toast is shown and nothing is
        // copied into the backup folder.
        Robolectric.buildActivity(PunchClockActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(notDatabase))).setup();
        assertEquals(app.getString(R.string.backup_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(backupFolder().exists() && backupFolder().list().length > 0);

        // A real database file is copied into the backup folder under a PunchClock_Email_ name.
        // The copy starts with the SQLite file header, and the restore list opens with it as the
        // first item.
        Robolectric.buildActivity(PunchClockActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside))).setup();
        File[] copied = backupFolder().listFiles();
        assertEquals(1, copied.length);
        assertTrue(copied[0].getName().startsWith("PunchClock_Email_"));
        byte[] header = new byte[16];
        new FileInputStream(copied[0]).read(header);
        assertEquals("SQLite format 3", new String(header, 0, 15));
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(copied[0].getName(), list.getListView().getAdapter().getItem(0));
    }
}
