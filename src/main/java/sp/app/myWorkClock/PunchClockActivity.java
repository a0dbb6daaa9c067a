/*
 * Runs the main time-clock screen, where the user punches in and out, picks a job and task
 * description, and sees worked time for today, the current pay period and the month. On create it
 * shows a once-per-version update note, the license dialog, a possible ad, a rate prompt and a
 * backup reminder, then wires the widgets. loadCurrentRecord pulls the open punch and the recent
 * punches from PunchDatabase into currentRecord and the three totals, and refreshDisplay paints
 * those fields and re-posts itself every five seconds through refreshHandler. Each punch action
 * saves pending edits, changes the database through TimeEntry, reloads and repaints. Backup,
 * restore and import first ask for storage permission and resume from onRequestPermissionsResult
 * under request codes 101 to 104.
 */
package sp.app.myWorkClock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.license.FinishOnCancelListener;
import app.license.FinishOnClickListener;
import app.license.Id;
import app.license.Layout;
import app.license.LicenseAcceptListener;
import app.license.Strings;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.punch.data.DatabaseBackup;
import app.punch.data.DateFormats;
import app.punch.data.FileModifiedComparator;
import app.punch.data.LunchBreakButtonListener;
import app.punch.data.LunchBreakSelectionListener;
import app.punch.data.Project;
import app.punch.data.PunchDatabase;
import app.punch.data.TimeEntry;

import app.util.DismissListener;
import app.util.DontShowAgainListener;
import app.util.FileUtils;
import app.util.RateAppListener;
import app.util.TimeFrameUtils;

import common.ui.compat.AndroidVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The main activity.
 */
public class PunchClockActivity extends Activity {
    /**
     * The open punch, or null when punched out. loadCurrentRecord, punchIn and punchAt set it, and
     * refreshDisplay and saveRecordEdits branch on it.
     */
    public TimeEntry currentRecord;
    /**
     * Seconds of closed punches that started in today's window, counted only for the selected job
     * when multiple jobs are enabled. refreshDisplay adds the running session on top of this.
     */
    public long todayTime;
    /**
     * Same as todayTime but over the window from the pay-period start (weekly, bi-weekly, twice a
     * month or four-weekly) up to tomorrow's start.
     */
    public long weekTime;
    /**
     * Same as todayTime but over the window from the month start up to tomorrow's start.
     */
    public long monthTime;

    /**
     * Uses the default locale, so the decimal separator follows the device, for example 7.5
     * becomes "7.50" or "7,50".
     */
    public static NumberFormat decimalFormat;
    public static NumberFormat hoursFormat;
    /**
     * Fixed to US so stored preference strings such as "30" parse the same way whatever the device
     * locale.
     */
    public static NumberFormat parseFormat;

    public DateFormats dateFormats;
    public SharedPreferences preferences;
    public Spinner jobSpinner;
    public EditText description;
    public Button browseDescriptionButton;
    public Button punchInButton;
    public Button punchOutButton;
    public Button addPunchInButton;
    public Button addPunchOutButton;
    public Button lunchBreakButton;
    public TextView statusText;
    public TextView todayText;
    public TextView thisWeekText;
    public TextView thisWeekLabel;
    public TextView thisMonthText;
    public LinearLayout lunchBreakLayout;
    public Spinner lunchBreakSpinner;
    public AdView adView;

    // this view is hidden when the user hasn't punched in
    public View timeInLayout;

    // this view is hidden when "task descriptions" are disabled
    public View descriptionLayout;

    // this view is hidden when "multiple jobs" are disabled
    public View jobsLayout;
    /**
     * Only true when the license was already accepted when onCreate ran. Ads are requested only
     * when it is true, so an instance created before acceptance never loads an ad.
     */
    public boolean licenseAccepted;

    static {
        // Both display formats show exactly two decimals and no grouping, so 1234.5 hours prints
        // as "1234.50" and not "1,234.5".
        decimalFormat = NumberFormat.getInstance();
        decimalFormat.setGroupingUsed(false);
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);

        hoursFormat = NumberFormat.getInstance();
        hoursFormat.setGroupingUsed(false);
        hoursFormat.setMaximumFractionDigits(2);
        hoursFormat.setMinimumFractionDigits(2);

        parseFormat = NumberFormat.getInstance(Locale.US);
    }

    // Need handler for callbacks to the UI thread
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only one handled. refreshDisplay posts it again every time it runs,
            // which makes a repeating five-second refresh that onPause stops by removing pending
            // messages.
            if (msg.what == 1) {
                refreshDisplayFor(PunchClockActivity.this);
            }
        }
    };

    /**
     * Ordering matters here: the version and license dialogs are built before the content view is
     * set, ads are requested only after the layout provides the AdView, and the job spinner must
     * be loaded before the default job can be selected in it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        SharedPreferences loginPreferences;
        String loginVersion;
        StringBuilder updateMsg;
        BufferedReader reader;
        AlertDialog.Builder alert;

        // See if an update message should be displayed.
        loginVersion = null;
        reader = null;
        updateMsg = null;
        alert = null;

        try {
            // The integer versionCode, as a string, is the key used to decide whether this build's
            // update note has already been shown.
            loginVersion = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            loginVersion = null;
            e.printStackTrace();
        }

        if (loginVersion != null) {
            loginPreferences = getSharedPreferences("version", Activity.MODE_PRIVATE);
            // The new version is stored before the dialog is shown, so the note appears once per
            // version even if the user closes the app without tapping OK. On a fresh install the
            // stored value is empty, so the note also shows on first launch.
            if (!loginPreferences.getString("version.current", "").equals(loginVersion)) {
                loginPreferences.edit().putString("version.current", loginVersion).commit();

                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.versions_title);
                alert.setCancelable(true);
                alert.setPositiveButton(R.string.ok, null);

                // Read the versions file.
                try {
                    // Versions.txt is read line by line from the app assets and each line is
                    // re-terminated with a newline, since readLine strips it.
                    reader = new BufferedReader(new InputStreamReader(getAssets().open("Versions.txt")));
                    updateMsg = new StringBuilder();
                    String buffer;
                    while ((buffer = reader.readLine()) != null) {
                        updateMsg.append(buffer);
                        updateMsg.append('\n');
                    }

                } catch (IOException e) {
                    // A missing or unreadable asset still shows the dialog, only with an empty
                    // message.
                    updateMsg = new StringBuilder();

                } finally {
                    if (reader != null) try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }

                alert.setMessage(updateMsg);

                // Show the "update message."
                alert.create().show();
            }
        }

        // See if the user has accepted the license agreement.
        loginPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is read from the default preferences, and LicenseAcceptListener is given that
        // same preferences object to record acceptance.
        if (!loginPreferences.getBoolean("pref_license_accepted", false)) {
            // First-time login. Accept user agreement.
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(Layout.license_dialog, null);

            // Display the license agreement links.
            TextView text = (TextView)view.findViewById(Id.textViewLicense);
            try {
                // Lets the links in the license text be tapped. Any failure is only logged, so the
                // dialog still appears.
                text.setMovementMethod(LinkMovementMethod.getInstance());

            } catch (Exception e) {
                e.printStackTrace();
            }

            alert = new AlertDialog.Builder(this);
            alert.setView(view);
            alert.setTitle(Strings.license_title);
            // The dialog cannot be dismissed by touching outside it. Refusing or cancelling it
            // finishes the activity through the listeners below.
            alert.setCancelable(false);
            alert.setPositiveButton(Strings.license_accept, new LicenseAcceptListener(loginPreferences));
            alert.setNegativeButton(Strings.license_refuse, new FinishOnClickListener(this));
            alert.setOnCancelListener(new FinishOnCancelListener(this));
            alert.show();

            licenseAccepted = false;

        } else {
            // License acepted.
            licenseAccepted = true;
        }

        // super.onCreate runs only after the dialogs have been queued. They are shown over this
        // activity once it is visible.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);

        adView = (AdView)this.findViewById(R.id.adView);
        // Ads start enabled and each check below may switch them off; any check that fails or
        // throws leaves them on.
        boolean adDisplayEnabled = true;
        {
            // Ads are not requested when any of these match the device.
            String excludedTimeZoneId = new String(new byte[]{65, 115, 105, 97, 47, 74, 101, 114, 117, 115, 97, 108, 101, 109});
            String excludedCountry = new String(new byte[]{73, 83, 82});

            // The network operator code reported by TelephonyManager is compared by prefix. An
            // empty or null operator, such as on a device without telephony, skips the check.
            try {
                String excludedOperatorPrefix = new String(new byte[]{52, 50, 53});
                TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    String operator = manager.getNetworkOperator();
                    if (operator != null) {
                        if (!"".equals(operator)
                            && operator.startsWith(excludedOperatorPrefix)) {
                            adDisplayEnabled = false;
                        }
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
                adDisplayEnabled = true;
            }

            // The time zone and locale checks run only while ads are still enabled, so the first
            // match is enough to stop.
            if (adDisplayEnabled) {
                TimeZone loginTimezone;
                String currentTimezone;
                Locale currentLocale;

                loginTimezone = TimeZone.getDefault();
                if (loginTimezone != null) {
                    currentTimezone = loginTimezone.getID();
                    if (excludedTimeZoneId.equals(currentTimezone)) {
                        adDisplayEnabled = false;
                    }
                }

                if (adDisplayEnabled) {
                    currentLocale = Locale.getDefault();
                    if (currentLocale != null) {
                        try {
                            // getISO3Country can throw when the locale has no three-letter country
                            // code. That case is ignored and ads stay enabled.
                            if (excludedCountry.equals(currentLocale.getISO3Country())) {
                                adDisplayEnabled = false;
                            }

                        } catch (Throwable e) {
                            // Ignore.
                        }
                    }
                }
            }

            // Both conditions are needed, so on the launch where the license is first shown no ad
            // is requested.
            if (adDisplayEnabled && licenseAccepted) {
                Bundle extras = new Bundle();
                // Passes "npa" set to "1" to the AdMob adapter as a network extra, which asks for
                // non-personalised ads.
                extras.putString("npa", "1");
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                AdRequest adRequest = builder.build();

                // SecurityException and VerifyError from loading the ad are swallowed so that an
                // ads library problem does not stop the screen from starting.
                try {
                    adView.loadAd(adRequest);

                } catch (SecurityException e) {
                    // Ignore.

                } catch (VerifyError e) {
                    // Ignore.
                }
            }
        }
        String APP_TITLE = getString(R.string.app_name);// App Name

        // Rate the app.
        SharedPreferences appraterPrefs = getSharedPreferences("apprater", Activity.MODE_PRIVATE);
        // The prompt is skipped once DontShowAgainListener has set "dontshowagain".
        if (!appraterPrefs.getBoolean("dontshowagain", false)) {

            SharedPreferences.Editor edit = appraterPrefs.edit();

            // Get number of times the app has been opened.
            long launch_count = appraterPrefs.getLong("launch_count",
                    0) + 1;
            edit.putLong("launch_count", launch_count);

            // If it's the first time, remember the system time so we can check
            // whether the app usage duration is high enough.
            long date_firstLaunch = appraterPrefs.getLong("date_firstlaunch",
                    0);
            // A zero value means no first-launch time has been saved, so the current time is saved
            // now and never changed after that.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                edit.putLong("date_firstlaunch", date_firstLaunch);
            }

            // Wait at least n days before opening
            if (launch_count >= 10) {
                if (System.currentTimeMillis() >= date_firstLaunch
                        + (20 * 86400000L)) { // 86400000L = 24 hours
                    Dialog dialog = new Dialog(this);
                    dialog.setTitle("Rate " + APP_TITLE);
                    LinearLayout ll = new LinearLayout(this);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    TextView tv = new TextView(this);
                    tv.setText("If you enjoy using " + APP_TITLE
                            + ", please take a moment to rate it. Thanks for your support!");
                    tv.setWidth(240);
                    tv.setPadding(4, 0, 4, 10);
                    ll.addView(tv);
                    Button b1 = new Button(this);
                    b1.setText("Rate " + APP_TITLE);
                    // RateAppListener gets the dialog so it can close it after acting.
                    RateAppListener listener = new RateAppListener(this, dialog);
                    b1.setOnClickListener(listener);
                    ll.addView(b1);
                    Button b2 = new Button(this);
                    b2.setText("Remind me later");
                    b2.setOnClickListener(new DismissListener(dialog));
                    ll.addView(b2);
                    Button b3 = new Button(this);
                    b3.setText("No, thanks");
                    // The same editor that holds the new launch count is passed here, so the
                    // opt-out flag is written through it as well.
                    b3.setOnClickListener(new DontShowAgainListener(edit,
                            dialog));
                    ll.addView(b3);
                    dialog.setContentView(ll);
                    dialog.show();
                }
            }
            // The count and first-launch time are committed whether or not the dialog was shown.
            edit.commit();
        }

        // DateFormats supplies the time formatter used by refreshDisplay. It is reloaded in
        // onResume and onActivityResult so setting changes take effect.
        dateFormats = new DateFormats(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        timeInLayout = findViewById(R.id.time_in_layout);
        punchInButton = (Button)findViewById(R.id.buttonPunchIn);
        punchOutButton = (Button)findViewById(R.id.buttonPunchOut);
        addPunchInButton = (Button)findViewById(R.id.buttonAddPunchIn);
        addPunchOutButton = (Button)findViewById(R.id.buttonAddPunchOut);
        statusText = (TextView)findViewById(R.id.status);
        todayText = (TextView)findViewById(R.id.today);
        thisWeekText = (TextView)findViewById(R.id.this_week);
        thisWeekLabel = (TextView)findViewById(R.id.this_week_text);
        thisMonthText = (TextView)findViewById(R.id.this_month);

        // "add punch in" button
        addPunchInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showAddPunchInDialog(PunchClockActivity.this);
            }
        });

        // "add punch out" button
        addPunchOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showAddPunchOutDialog(PunchClockActivity.this);
            }
        });

        // "punch in" button
        punchInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onPunchInClicked(PunchClockActivity.this);
            }
        });

        // "punch out" button
        punchOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onPunchOutClicked(PunchClockActivity.this);
            }
        });

        // Load the description visibility flag.
        descriptionLayout = findViewById(R.id.descriptionLayout);

        // Description entry field.
        description = (EditText)findViewById(R.id.description);
        browseDescriptionButton = (Button)findViewById(R.id.buttonDescriptionBrowse);
        browseDescriptionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // AndroidVersion.browseDescriptions is given the EditText so that it can fill in a
                // chosen description.
                AndroidVersion.browseDescriptions(PunchClockActivity.this, description);
            }
        });

        // Support for having multiple jobs.
        jobsLayout = findViewById(R.id.jobsLayout);
        jobSpinner = (Spinner)findViewById(R.id.spinnerJob);
        // When the job changes, pending edits are written to the open punch first, which moves
        // that punch to the newly selected job, and then the totals are recomputed for the new
        // job.
        jobSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> view, View view1, int position, long id) {
                onJobChanged(PunchClockActivity.this);

                // Re-draw the display to reflect the job change.
                loadRecordFor(PunchClockActivity.this);
                refreshDisplay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {

            }
        });

        // This forces the android soft keyboard to go away until the user clicks
        // on the EditText widget.
        description.setInputType(EditorInfo.TYPE_NULL);
        description.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                description.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                description.onTouchEvent(event);
                return true;
            }
        });

        // Lunch break support
        lunchBreakLayout = (LinearLayout)findViewById(R.id.layoutLunchBreak);
        lunchBreakButton = (Button)findViewById(R.id.buttonLunchBreak);
        lunchBreakButton.setOnClickListener(new LunchBreakButtonListener(this));
        lunchBreakSpinner = (Spinner)findViewById(R.id.spinnerLunchBreak);
        lunchBreakSpinner.setOnItemSelectedListener(new LunchBreakSelectionListener(this));

        // Load the default item into the lunch-break-duration spinner.
        {
            String lunchBreakLengthValue;
            String[] values;

            // Assume the default is 30 minutes.
            lunchBreakLengthValue = preferences.getString(getString(R.string.pref_lunch_break_length_value), "30");

            // Find the index that matches the lunch break value.
            values  = getResources().getStringArray(R.array.lunchBreakValues);
            // The loop does not stop at the first match, so if values repeat the last match is
            // selected. If none matches the spinner keeps its default position.
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(lunchBreakLengthValue)) {
                    lunchBreakSpinner.setSelection(i);
                }
            }
        }

        // Populate and select the default job.
        AndroidVersion.loadJobSpinner(preferences, jobSpinner, false, true);
        {
            PunchDatabase database;
            int defaultJobId;
            Project job;

            // The database is opened only for resolving the default job and closed in finally even
            // if resolution throws.
            database = new PunchDatabase(this);
            try {
                defaultJobId = TimeEntry.resolveDefaultJob(this, database);

                // Select the default job.
                for (int i = 0; i < jobSpinner.getCount(); i++) {
                    job = (Project)jobSpinner.getItemAtPosition(i);
                    // Jobs are matched by projectId. If no item matches, the spinner keeps
                    // whatever selection loadJobSpinner gave it.
                    if (job.projectId == defaultJobId) {
                        jobSpinner.setSelection(i);
                    }
                }

            } finally {
                database.database.close();
            }
        }

        // Display a backup-by-email reminder.
        try {
            int reminderSetting;

            // The setting is a day count stored as a string, "30" by default, and parsed with the
            // US format. A value of 0 or less turns the reminder off, and an unparsable value is
            // logged and skips the reminder.
            reminderSetting = parseFormat.parse(
                preferences.getString(getString(R.string.pref_backup_by_email_reminder_key), "30")).intValue();

            if (reminderSetting > 0) {
                long now;
                long lastBackup;

                now = (new Date()).getTime();
                lastBackup = preferences.getLong(getString(R.string.pref_backup_by_email_reminder_last_backup_key), 0);
                // The first time through, no last backup is recorded, so the current time becomes
                // the baseline and the reminder cannot appear on that launch.
                if (lastBackup == 0) {
                    preferences.edit().putLong(getString(R.string.pref_backup_by_email_reminder_last_backup_key), now)
                        .commit();

                } else if (((now - lastBackup) / 86400000) >= reminderSetting) {
                    showBackupReminder();
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Permission request codes are 101 restore, 102 email, 103 backup and 104 import. Activity
        // request codes are 1 records, 2 settings, 3 reports and 4 jobs, and onActivityResult
        // reloads the job spinner only for 2 and 4.
        switch(item.getItemId()) {
            case R.id.backup:
                // When requestStoragePermission returns false a permission request has been
                // started. The backup is then run from onRequestPermissionsResult under code 103.
                if (!FileUtils.requestStoragePermission(PunchClockActivity.this, 103)) {
                    // Permission request launched.
                    return true;
                }

                // Backup the database file to the SD card.
                DatabaseBackup.backupDatabase(PunchClockActivity.this, true);
                break;

            case R.id.restore:
                restoreBackup();
                break;

            case R.id.backup_and_email:
                emailBackup();
                break;

            case R.id.reports:
                Intent reports = new Intent(this, ReportsActivity.class);
                startActivityForResult(reports, 3);
                break;

            case R.id.settings:
                Intent settings = new Intent(this, PreferencesActivity.class);
                startActivityForResult(settings, 2);
                break;
            case R.id.add_record:
                Intent add_record = new Intent(this, EditWorkTimeActivity.class );
                startActivityForResult(add_record, 1);
                break;
            case R.id.manage_records:
                Intent manage_records = new Intent(this, ViewHistoryActivity.class);
                startActivityForResult(manage_records, 1);
                break;
            case R.id.manage_jobs: {
                Intent manage_projects;
                PunchDatabase database;
                int defaultJobId;
                Intent manage_project;

                // With multiple jobs the list screen opens. Otherwise the editor opens directly
                // for the default job, whose id has to be resolved from the database first.
                if (preferences.getBoolean(getString(R.string.pref_multiple_jobs_key), false)) {
                    // Multiple jobs enabled.
                    manage_projects = new Intent(this, ProjectsManagementActivity.class);

                } else {
                    // Single job mode.
                    database = null;
                    try {
                        database = new PunchDatabase(this);
                        defaultJobId = TimeEntry.resolveDefaultJob(this, database);

                    } finally {
                        if (database != null) {
                            database.database.close();
                        }
                    }

                    manage_project = new Intent(this, ProjectManagementActivity.class);
                    manage_project.putExtra("EXTRA_PROJECT_ID", defaultJobId);
                    manage_projects = manage_project;
                }

                startActivityForResult(manage_projects, 4);
            }
            break;
            case R.id.help:
                Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.clockmaker.example/android/MyWorkClock/"));
                startActivity(help);
                break;
            // Returning false leaves unknown items to the framework.
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        // Only settings (2) and job management (4) can change the jobs list or the multiple-jobs
        // mode, so only they reload the spinner. Every result, whatever its code, reloads date
        // formats and repaints.
        if (requestCode == 4 || requestCode == 2) {
            // Update the jobs spinner from the edit activity.
            // A project may have been added/removed/edited.
            AndroidVersion.loadJobSpinner(preferences, jobSpinner, false, true);
        }

        dateFormats.loadPreferences(this);
        this.refreshDisplay();
    }

    @Override
    public void onDestroy()
    {
        // The AdView is destroyed before the activity is, whether or not an ad was ever loaded.
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Resumes the activity and refreshes the display.
     */
    @Override
    public void onResume()
    {
        // Date formats are reloaded before painting, and the current record and totals are loaded
        // before refreshDisplay uses them. The import runs last because it may open a restore
        // dialog over the painted screen.
        super.onResume();
        adView.resume();
        dateFormats.loadPreferences(PunchClockActivity.this);
        loadCurrentRecord();
        refreshDisplay();
        importBackupFromIntent();
    }

    @Override
    public void onPause()
    {
        adView.pause();
        super.onPause();

        // Save changes to the record.
        saveRecordEdits();

        // Stop a pending display refresh.
        refreshHandler.removeMessages(1);
    }

    /**
     * Opens a punch at the given time. applyRounding is passed straight to TimeEntry.clockIn. The
     * punch-in button passes true and the add-punch dialog passes false.
     */
    public final void punchAt(Date now, boolean applyRounding)
    {
        TimeEntry entry;

        // The new open punch becomes currentRecord directly without reloading totals. That is
        // enough because open records are never counted in the totals.
        entry = TimeEntry.clockIn(this, now, applyRounding);

        currentRecord = entry;

        hideKeyboard();

        refreshDisplay();
    }

    /**
     * Creates a new record at the current time.
     */
    public final void punchIn()
    {
        TimeEntry entry;
        Date now;

        // Uses the current time and asks clockIn to apply rounding, unlike the add-punch-in
        // dialog, which passes false.
        now = new Date();

        entry = TimeEntry.clockIn(this, now, true);

        currentRecord = entry;

        hideKeyboard();

        refreshDisplay();
    }

    /**
     * Closes out the current record at the current time.
     */
    public final void punchOut()
    {
        Date now;

        now = new Date();
        // Edits are saved first so the description and job typed during the session are stored on
        // the record before clockOut closes it.
        saveRecordEdits();

        TimeEntry.clockOut(this, now, true);
        // Reloading clears currentRecord when no punch is left open and recomputes the totals so
        // that they now include the session just closed.
        loadCurrentRecord();
        hideKeyboard();
        refreshDisplay();
    }

    public final void emailBackup() {
        // Backup the database file to the SD card.
        String backupFile;
        String backupTitle;

        // If permission is still needed this returns at once, and onRequestPermissionsResult calls
        // emailBackup again under code 102 once it is granted.
        if (!FileUtils.requestStoragePermission(PunchClockActivity.this, 102)) {
            // Permission request launched.
            return;
        }

        /*
         * Make a copy of the database for users to save with their own email client.
         * Include the backup file as an attachment.
         */
        backupFile = DatabaseBackup.backupDatabase(PunchClockActivity.this, true);
        if (backupFile == null) {
            return;
        }

        backupTitle = getString(R.string.app_name) + " " + getString(R.string.backup);
        // Recipients come from the default-recipient preference, which is split into addresses,
        // and the backup file is attached.
        AndroidVersion.sendEmail(PunchClockActivity.this,
            AndroidVersion.splitAddresses(
                preferences.getString(getString(R.string.pref_default_email_recipient_key), "")),
            backupTitle, null, backupFile);
    }

    /**
     * Each button records its choice in the last-backup preference and then closes the dialog.
     * "Yes" and "No" both reset the baseline to now, and the snooze button shifts the stored time
     * forward.
     */
    public final void showBackupReminder() {
        Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.back_reminder_dialog_title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(this);
        text.setText(R.string.back_reminder_dialog_text);
        text.setWidth(240);
        text.setPadding(4, 0, 4, 10);
        layout.addView(text);

        Button buttonYes = new Button(this);
        buttonYes.setText(R.string.back_reminder_dialog_yes);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long now;

                // The email flow is started before the timestamp is stored, so the next reminder
                // is counted from this moment.
                emailBackupFromReminder(PunchClockActivity.this);

                now = (new Date()).getTime();
                preferences.edit().putLong(getString(R.string.pref_backup_by_email_reminder_last_backup_key), now)
                        .commit();

                dialog.dismiss();
            }
        });
        layout.addView(buttonYes);

        Button buttonSnooze = new Button(this);
        buttonSnooze.setText(R.string.back_reminder_dialog_snnoze);
        buttonSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long lastBackup;

                // Postpone the reminder by one day.
                lastBackup = preferences.getLong(getString(R.string.pref_backup_by_email_reminder_last_backup_key), 0)
                        + (24 * (60 * (60 * 1000)));

                preferences.edit().putLong(getString(R.string.pref_backup_by_email_reminder_last_backup_key), lastBackup)
                        .commit();

                dialog.dismiss();
            }
        });
        layout.addView(buttonSnooze);

        Button buttonNo = new Button(this);
        buttonNo.setText(R.string.back_reminder_dialog_no);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long now;

                now = (new Date()).getTime();
                preferences.edit().putLong(getString(R.string.pref_backup_by_email_reminder_last_backup_key), now)
                        .commit();

                dialog.dismiss();
            }
        });
        layout.addView(buttonNo);

        dialog.setContentView(layout);
        dialog.show();
    }

    public final void restoreBackup() {
        // Restore the database.
        File dir;
        File[] files;
        ArrayList<File> fileList;

        // Code 101 brings the user back here from onRequestPermissionsResult once storage
        // permission is granted.
        if (!FileUtils.requestStoragePermission(PunchClockActivity.this, 101)) {
            // Permission request launched.
            return;
        }

        // Backups are looked for in the "My Work Clock/Backup/DB/" folder under external storage,
        // the same folder importBackupFromIntent copies into.
        dir = new File(Environment.getExternalStorageDirectory(), "My Work Clock/Backup/DB/");
        if (!dir.exists()) {
            files = new File[0];

        } else {
            // listFiles can return null, for example when the path cannot be read, and that is
            // treated like an empty folder.
            files = dir.listFiles();
            if (files == null) {
                files = new File[0];
            }
        }

        // Sort the backup files.
        fileList = new ArrayList<File>();
        for (File f : files) {
            fileList.add(f);
        }
        // FileModifiedComparator sets the order of the list. The names shown below keep that
        // order, so a tapped index points to the same File in backupFiles.
        Collections.sort(fileList, new FileModifiedComparator());

        if (fileList.size() == 0) {
            // No backups found.
            Toast.makeText(PunchClockActivity.this, getString(R.string.no_backups_found), Toast.LENGTH_LONG).show();
            return;
        }

        // Choose the backup to restore.
        AlertDialog.Builder alert;

        alert = new AlertDialog.Builder(PunchClockActivity.this);
        alert.setTitle(R.string.restore);
        ArrayList<String> names = new ArrayList<String>();
        for (File f : fileList) {
            names.add(f.getName());
        }
        // A final reference is needed for the anonymous listener to capture the sorted list.
        final ArrayList<File> backupFiles = fileList;
        alert.setAdapter(new ArrayAdapter<String>(PunchClockActivity.this,
            android.R.layout.select_dialog_item, names),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    Context context;
                    File backupFile;

                    context = PunchClockActivity.this;
                    backupFile = backupFiles.get(which);

                    /* Copy the database to the app's private storage area. */
                    try {
                        // The chosen backup is copied over PunchClock.db for this package. Any
                        // exception is shown as a restore-failed toast and logged.
                        FileUtils.copyToDatabase("sp.app.myWorkClock", "PunchClock.db", backupFile);

                        Toast.makeText(context, context.getString(R.string.restore_done),
                            Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        Toast.makeText(context, context.getString(R.string.restore_failed),
                            Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                    // Reload the database.
                    PunchClockActivity.loadRecordFor(PunchClockActivity.this);
                    PunchClockActivity.this.refreshDisplay();
                }
            });
        alert.setCancelable(true);
        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    /**
     * Updates the UI.
     */
    public final void refreshDisplay()
    {
        // Make sure the display updates at a 5-second interval.
        refreshHandler.removeMessages(1);
        Message msg = new Message();
        msg.what = 1;
        refreshHandler.sendMessageDelayed(msg, 5000L);

        // Display or hide the lunch break row.
        if (!preferences.getBoolean(getString(R.string.pref_display_lunch_break_controls_key), false)) {
            lunchBreakLayout.setVisibility(View.GONE);

        } else {
            lunchBreakLayout.setVisibility(View.VISIBLE);
        }

        // Display or hide the multiple jobs row.
        if (preferences.getBoolean(getString(R.string.pref_multiple_jobs_key), false)) {
            jobsLayout.setVisibility(View.VISIBLE);

        } else {
            jobsLayout.setVisibility(View.GONE);
        }

        // A non-null currentRecord means punched in. Every button and field below is set in both
        // branches, so the screen always matches the punch state.
        if (currentRecord != null) {
            // Punched in.

            boolean enableTaskDescriptions;

            enableTaskDescriptions = preferences.getBoolean(
                getString(R.string.pref_enable_task_description_key), false);

            // Enable/verify the lunch break controls.
            lunchBreakButton.setEnabled(true);
            lunchBreakSpinner.setEnabled(true);

            punchInButton.setEnabled(false);
            punchOutButton.setEnabled(true);
            addPunchInButton.setEnabled(false);
            addPunchOutButton.setEnabled(true);
            timeInLayout.setVisibility(View.VISIBLE);

            if (!enableTaskDescriptions) {
                // The task description is off.
                descriptionLayout.setVisibility(View.GONE);

            } else {
                // The task description is on.
                descriptionLayout.setVisibility(View.VISIBLE);

                // The browse button defaults to shown when its preference is missing, unlike the
                // other toggles, which default to off.
                if (preferences.getBoolean(getString(R.string.pref_enable_task_description_selection_key), true)) {
                    browseDescriptionButton.setVisibility(View.VISIBLE);

                } else {
                    browseDescriptionButton.setVisibility(View.GONE);
                }
            }

            // Punched In
            statusText.setText(getString(R.string.punched_in));
            statusText.setTextColor(getResources().getColor(R.color.status_working));

            // Display the time the user punched in.
            TextView workStart = (TextView)findViewById(R.id.work_start_time);
            TextView timeAt = (TextView)findViewById(R.id.time_at_work);
            Date now = new Date();
            // Uses the time formatter loaded from preferences, so 12- or 24-hour display follows
            // the settings.
            workStart.setText(dateFormats.timeFormatter.format(currentRecord.start));

            // Display the time at work.
            timeAt.setText(formatWorkTime(this, currentRecord.start, now));

            // Display the totals including the current session.
            todayText.setText(formatWorkTimeWithOffset(PunchClockActivity.this, currentRecord.start, now, this.todayTime));
            thisWeekText.setText(formatWorkTimeWithOffset(PunchClockActivity.this, currentRecord.start, now, this.weekTime));
            thisMonthText.setText(formatWorkTimeWithOffset(PunchClockActivity.this, currentRecord.start, now, this.monthTime));

        } else {
            // Punched Out.

            punchInButton.setEnabled(true);
            punchOutButton.setEnabled(false);
            addPunchInButton.setEnabled(true);
            addPunchOutButton.setEnabled(false);
            timeInLayout.setVisibility(View.GONE);

            // Disable the lunch break controls.
            lunchBreakButton.setEnabled(false);
            lunchBreakSpinner.setEnabled(false);

            statusText.setText(getString(R.string.punched_out));
            statusText.setTextColor(getResources().getColor(R.color.status_not_working));
            // Passing null start and end makes elapsedSeconds return the stored total unchanged.
            todayText.setText(formatWorkTimeWithOffset(PunchClockActivity.this, null, null, this.todayTime));
            thisWeekText.setText(formatWorkTimeWithOffset(PunchClockActivity.this, null, null, this.weekTime));
            thisMonthText.setText(formatWorkTimeWithOffset(PunchClockActivity.this, null, null, this.monthTime));
        }
    }

    /**
     * Hides the soft keyboard.
     */
    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        // Nothing is hidden when no view has focus, since there is then no window token to pass.
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * One dialog serves both directions, and isPunchIn picks the title and what OK does. Both
     * paths pass applyRounding false, so the chosen minute is used as entered.
     */
    public final void showAddPunchDialog(final boolean isPunchIn)
    {
        AlertDialog.Builder alert;
        TimePicker timePicker;
        DatePicker datePicker;
        LayoutInflater inflater;
        SharedPreferences prefs;
        boolean use24HourFormat;
        View view;
        Calendar now;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The 24-hour picker defaults to on when the preference is missing.
        use24HourFormat = prefs.getBoolean(getString(R.string.pref_use_24hour_format_key), true);

        // Display a dialog and let the user choose when to punch in/out.
        alert = new AlertDialog.Builder(this);
        inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.time_date_view, null);
        timePicker = (TimePicker)view.findViewById(R.id.time_picker);
        datePicker = (DatePicker)view.findViewById(R.id.date_picker);

        // Display the current time and date as the default values.
        now = Calendar.getInstance();
        timePicker.setIs24HourView(use24HourFormat);
        timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
        // Calendar.MONTH is zero-based, as DatePicker expects, so the value is passed through
        // unchanged.
        datePicker.updateDate(now.get(Calendar.YEAR),
            now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

        alert.setView(view);
        alert.setTitle(isPunchIn ? R.string.add_punch_in : R.string.add_punch_out);
        alert.setCancelable(true);
        alert.setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                }
            });
        alert.setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    TimePicker timePicker;
                    DatePicker datePicker;
                    Calendar userCal;
                    Date pickerTime;

                    timePicker = (TimePicker)view.findViewById(R.id.time_picker);
                    datePicker = (DatePicker)view.findViewById(R.id.date_picker);

                    timePicker.clearFocus();
                    datePicker.clearFocus();

                    // The calendar starts from now, and the time and date fields are overwritten
                    // from the pickers. Seconds and milliseconds are zeroed, so picking 09:15
                    // gives exactly 09:15:00.000 on the chosen day.
                    userCal = Calendar.getInstance();

                    userCal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    userCal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    userCal.set(Calendar.SECOND, 0);
                    userCal.set(Calendar.MILLISECOND, 0);

                    userCal.set(Calendar.YEAR, datePicker.getYear());
                    userCal.set(Calendar.MONTH, datePicker.getMonth());
                    userCal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                    pickerTime = userCal.getTime();

                    // Punch-in goes through punchAt and punch-out through punchAndRefresh, which
                    // saves pending edits and reloads the totals after closing the record.
                    if (isPunchIn) {
                        // Add a punch in record at the specified time.
                        PunchClockActivity.punchAtFor(PunchClockActivity.this, pickerTime, false);

                    } else {
                        // Add a punch out record at the specified time.
                        PunchClockActivity.punchAndRefresh(PunchClockActivity.this, pickerTime, false);
                    }
                }
            });
        alert.show();
    }

    /**
     * Loads the most recent record from persistence.
     */
    public final void loadCurrentRecord()
    {
        ArrayList<TimeEntry> allRecords;
        Date earliestTime;
        PunchDatabase pdb;
        boolean multipleJobsEnabled;

        multipleJobsEnabled = preferences.getBoolean(getString(R.string.pref_multiple_jobs_key), false);

        pdb = new PunchDatabase(this);
        try {
            // Load the current record.
            currentRecord = pdb.getOpenPunch();
            if (currentRecord != null) {
                description.setText(currentRecord.note);
                // Open the project/job spinner to the job of the current record,
                // if there is a current record.
                {
                    ArrayAdapter spinnerAdapter;
                    Project jobItem;
                    spinnerAdapter = (ArrayAdapter)jobSpinner.getAdapter();

                    // Moves the spinner to the open punch's job so the totals below are computed
                    // for that job. The loop stops at the first match, and with no match the
                    // selection is left as it was.
                    for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                        jobItem = (Project)spinnerAdapter.getItem(i);
                        if (currentRecord.jobId == jobItem.projectId) {
                            jobSpinner.setSelection(i);
                            break;
                        }
                    }
                }

            } else {
                // No open punch in record.
                description.setText("");
            }

            earliestTime = new Date();
            // 2764800000 ms is 32 days of 86400000 ms, so the fetched punches reach back far
            // enough for a month-long window.
            earliestTime.setTime(earliestTime.getTime() - 2764800000L);

            allRecords = pdb.getPunchesSince(earliestTime);

        } finally {
            // The database is closed in finally before any totals are computed, since the sums
            // only use the fetched list.
            pdb.database.close();
        }

        // Calculate the times punched in for today, this week, and this month.
        Date today;
        Date tomorrow;
        Date weekStart;
        Date monthStart;
        Calendar calendar;
        int jobId;
        Project job;

        job = (Project)jobSpinner.getSelectedItem();

        // Calculate the time frame window.
        calendar = Calendar.getInstance();

        monthStart = TimeFrameUtils.getMonthStart(calendar, job.firstHourOfDay, job.firstDayOfMonth);
        // The pay period decides both the start of the middle total and its label. Any period not
        // named here falls back to the plain weekly window.
        if (job.payPeriod == TimeFrameUtils.TimeFrame.BiWeekly) {
            weekStart = TimeFrameUtils.getBiWeekStart(
                calendar, job.firstHourOfDay, job.firstDayOfWeek, job.biWeekShift);
            thisWeekLabel.setText(R.string.this_bi_week);

        } else if (job.payPeriod == TimeFrameUtils.TimeFrame.TwiceAMonth) {
            // Only the first element of the half-month range, its start, is used.
            Date[] weekTimes = TimeFrameUtils.getHalfMonthRange(calendar, job.firstHourOfDay);
            weekStart = weekTimes[0];
            thisWeekLabel.setText(R.string.this_twice_a_month);

        } else if (job.payPeriod == TimeFrameUtils.TimeFrame.FourWeekly) {
            weekStart = TimeFrameUtils.getFourWeekStart(calendar, job.firstHourOfDay, job.firstDayOfWeek, job.fourWeekShift);
            thisWeekLabel.setText(R.string.this_4_weeks);

        } else {
            weekStart = TimeFrameUtils.getWeekStart(calendar, job.firstHourOfDay, job.firstDayOfWeek);
            thisWeekLabel.setText(R.string.this_week);
        }

        today = TimeFrameUtils.getDayStart(calendar, job.firstHourOfDay);

        // Midnight tomorrow.
        tomorrow = new Date(today.getTime() + 86400000L);

        // Totals are reset before summing, because loadCurrentRecord is called again after
        // punches, job changes and restores.
        todayTime = 0;
        weekTime = 0;
        monthTime = 0;
        jobId = job.projectId;
        for (TimeEntry e : allRecords) {
            // Records still open are left out of every total.
            if (e.open) {
                // This record is open.
                continue;
            }

            // With multiple jobs disabled, punches of every job are summed together.
            if (multipleJobsEnabled) {
                if (e.jobId != jobId) {
                    // This record is not for the job that is currently being shown for punching in/out.
                    // Only show times for the currently selected job.
                    continue;
                }
            }

            // Each window includes its start and excludes the next day's start, and a record
            // counts by its start time only. A punch starting exactly at today is counted by the
            // equals test, and one starting yesterday evening and ending today does not count
            // toward today at all.
            if ((e.start.after(today) && e.start.before(tomorrow))
                || e.start.equals(today)) {
                todayTime += e.getDurationSeconds();
            }

            if ((e.start.after(weekStart) && e.start.before(tomorrow))
                || e.start.equals(weekStart)) {
                weekTime += e.getDurationSeconds();
            }

            if ((e.start.after(monthStart) && e.start.before(tomorrow))
                || e.start.equals(monthStart)) {
                monthTime += e.getDurationSeconds();
            }
        }
    }

    /**
     * Adds the seconds from start to end to totalTime, with milliseconds truncated by integer
     * division. If either date is null, totalTime is returned as is. For example, 09:00 to 10:30
     * with totalTime 1800 gives 5400 + 1800 = 7200.
     */
    public static long elapsedSeconds(Date start, Date end, long totalTime)
    {
        long elapsedSeconds;

        if (start == null || end == null) {
            elapsedSeconds = totalTime;

        } else {
            elapsedSeconds = ((end.getTime() - start.getTime()) / 1000);
            elapsedSeconds += totalTime;
        }

        return elapsedSeconds;
    }

    /**
     * Same as formatWorkTimeWithOffset with no stored total, so only the span from start to end is
     * shown.
     */
    public static String formatWorkTime(Context context, Date start, Date end)
    {
        return formatWorkTimeWithOffset(context, start, end, 0);
    }

    /**
     * Chooses between h:mm and decimal hours from the preference on every call, so a settings
     * change shows on the next refresh.
     */
    public static String formatWorkTimeWithOffset(Context context, Date start, Date end,
        long offset)
    {
        SharedPreferences preferences;
        boolean showHours;
        long time;

        time = elapsedSeconds(start, end, offset);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        showHours = preferences.getBoolean(context.getString(R.string.pref_display_work_time_in_hours_key), false);

        if (showHours) {
            int hours;
            int minutes;

            // Whole hours and the leftover minutes are truncated, and seconds are dropped. For
            // example, 3930 seconds gives hours 1 and minutes 5, which the zero-padding branch
            // prints as "1:05".
            hours = (int)(time / 3600);
            minutes = (int)((time / 60) % 60);

            if (minutes < 10) {
                return Integer.toString(hours) + ":0" + Integer.toString(minutes);
            }

            return Integer.toString(hours) + ":" + Integer.toString(minutes);

        } else {
            // Fractional hours through hoursFormat, so 5430 seconds gives 1.5083 and prints as
            // "1.51".
            return hoursFormat.format(time/3600.0);
        }
    }

    /**
     * Save the work description if it has changed.
     */
    public final void saveRecordEdits() {
        String description_text;
        boolean jobChanged;
        boolean descriptionChanged;
        Project selectedJob;

        // Nothing is written while punched out, because there is no open record to attach a
        // description or job to.
        if (currentRecord != null) {
            description_text = this.description.getText().toString();
            selectedJob = (Project)jobSpinner.getSelectedItem();

            // The database is only touched when the text or the selected job differs from the
            // record. Both fields are copied onto currentRecord before updatePunch so memory and
            // storage agree.
            descriptionChanged = !description_text.equals(currentRecord.note);
            jobChanged = selectedJob.projectId != currentRecord.jobId;

            if (descriptionChanged || jobChanged) {
                PunchDatabase database;

                currentRecord.note = description_text;
                currentRecord.jobId = selectedJob.projectId;

                database = new PunchDatabase(this);
                try {
                    database.updatePunch(currentRecord);

                } finally {
                    database.database.close();
                }
            }
        }
    }

    /**
     * These static helpers forward to the instance methods. The anonymous listeners and dialogs
     * call through them with the activity passed in.
     */
    public static void loadRecordFor(PunchClockActivity activity) {
        activity.loadCurrentRecord();
    }

    public static void refreshDisplayFor(PunchClockActivity activity) {
        activity.refreshDisplay();
    }

    public static void punchAtFor(PunchClockActivity activity, Date time, boolean applyRounding) {
        activity.punchAt(time, applyRounding);
    }

    /**
     * Closes out the current record at the given time, reloads the current
     * record, hides the keyboard and refreshes the UI.
     */
    public static void punchAndRefresh(PunchClockActivity activity, Date time, boolean applyRounding) {
        // Same order as punchOut: edits are saved before the record is closed at the given time,
        // and the totals are reloaded before repainting.
        activity.saveRecordEdits();
        TimeEntry.clockOut(activity, time, applyRounding);
        activity.loadCurrentRecord();
        activity.hideKeyboard();
        activity.refreshDisplay();
    }

    public static void showAddPunchInDialog(PunchClockActivity activity) {
        activity.showAddPunchDialog(true);
    }

    public static void showAddPunchOutDialog(PunchClockActivity activity) {
        activity.showAddPunchDialog(false);
    }

    public static void onPunchInClicked(PunchClockActivity activity) {
        activity.punchIn();
    }

    public static void onPunchOutClicked(PunchClockActivity activity) {
        activity.punchOut();
    }

    /**
     * Only saves edits. The spinner listener then reloads the record and totals itself.
     */
    public static void onJobChanged(PunchClockActivity activity) {
        activity.saveRecordEdits();
    }

    public static void emailBackupFromReminder(PunchClockActivity activity) {
        activity.emailBackup();
    }

    /**
     * Handles an activity started with a data Uri by copying that stream into the backup folder
     * and then opening the restore picker. It runs from onResume and again from the permission
     * callback under code 104.
     */
    public final void importBackupFromIntent()
    {
        FileNotFoundException toastError;
        InputStream stream;
        Uri data;
        boolean copied;

        // With no intent or no data Uri there is nothing to import, and nothing is requested.
        if (getIntent() == null) {
            return;
        }

        data = getIntent().getData();
        if (data == null) {
            // No file to restore.
            return;
        }

        toastError = null;
        stream = null;
        copied = false;
        // The permission check comes after the Uri check, so storage permission is only asked for
        // when there is a file to import.
        if (!FileUtils.requestStoragePermission(PunchClockActivity.this, 104)) {
            // Permission request launched.
            return;
        }

        try {
            // Copy the file to the application data directory.
            stream = this.getContentResolver().openInputStream(data);
            // The copied file is named by DatabaseBackup.emailBackupFileName inside the folder
            // that restoreBackup lists, so it appears in the restore list.
            if (FileUtils.copyStreamToExternal(stream,
                "My Work Clock/Backup/DB/" + DatabaseBackup.emailBackupFileName())) {
                copied = true;

            } else {
                Toast.makeText(this, getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
            }

        } catch (FileNotFoundException e) {
            toastError = e;

        } finally {
            if (stream != null) try {
                stream.close();

            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The data Uri is cleared in finally whatever the outcome, so later onResume calls do
            // not import the same file again.
            getIntent().setData(null);
        }

        if (toastError != null) {
            String message;

            message = toastError.getMessage();
            // Falls back to the exception's toString when it has no message, so the toast is never
            // blank.
            message = message == null ? toastError.toString() : message;

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        // Only a successful copy leads on to the restore picker. Nothing is restored
        // automatically, and the user still chooses a file.
        if (copied) {
            restoreBackup();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions,
        int[] grantResults) {
        // Each code re-runs the action that asked for permission. Results that are empty or denied
        // do nothing, and unknown codes are ignored.
        switch(requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restoreBackup();
                }
                break;

            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    emailBackup();
                }
                break;

            case 103:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DatabaseBackup.backupDatabase(PunchClockActivity.this, true);
                }
                break;

            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    importBackupFromIntent();
                }
                break;
        }
    }
}
