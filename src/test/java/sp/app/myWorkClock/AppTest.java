/*
 * Abstract Robolectric base that the app tests extend: before each test it clears the widget
 * statics that a new process would not have, loads the default preferences, and launches the main
 * activity with the licence accepted; after each test it closes the WorkManager test database.
 * Subclasses then use the helpers to click dialog buttons and run the paused main looper, to set
 * up external storage with or without the write permission, and to read or write punches and
 * projects. Every database helper opens its own PunchDatabase and closes it in finally, so tests
 * never share a connection with the screens.
 */
package sp.app.myWorkClock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.punch.data.ClockWidgetProvider;
import app.punch.data.Project;
import app.punch.data.PunchDatabase;
import app.punch.data.TimeEntry;
import app.punch.data.TodayTotalWidgetProvider;

/**
 * What the tests share: the app as Android starts it, a fresh process for each test, the user's
 * answer to the licence dialog, and the device's storage where a test needs it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The Robolectric application, set in freshProcess; the helpers use it as the Context for
     * databases, permissions and the data directory.
     */
    protected Application app;
    /**
     * The app's default preferences; tests edit and commit them before building an activity so
     * that the activity reads the new values.
     */
    protected SharedPreferences prefs;
    /**
     * Controller of the most recent main activity; every startMain call replaces it.
     */
    protected ActivityController<PunchClockActivity> main;

    @Before
    public void freshProcess() {
        // A device starts every process with these statics unset; the test sandbox keeps them.
        Widget.appWidgetManager = null;
        Widget.pendingIntent = null;
        Widget.registered = false;
        Widget1x1.appWidgetManager = null;
        Widget1x1.pendingIntent = null;
        Widget1x1.registered = false;
        TodayTotalWidgetProvider.lastLoad = null;
        ClockWidgetProvider.lastUpdateTime = 0;
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Every test begins behind the licence: the user has accepted it on the main screen. */
    @Before
    public void acceptLicence() {
        // Runs startMain so the licence is handled before any test body; a test that calls
        // startMain again gets a second main activity.
        startMain();
    }

    @After
    public void closeWorkDatabase() {
        // Closes the database that the WorkManager test setup opened, so its connection does not
        // carry into the next test.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** Starts the launcher activity and, where it asks, accepts the licence as the user does. */
    protected PunchClockActivity startMain() {
        // setup drives the activity through create, start and resume, so a licence dialog shown on
        // launch is already present when it is looked for.
        main = Robolectric.buildActivity(PunchClockActivity.class).setup();
        // When no licence dialog is showing, nothing is clicked and the activity is returned as it
        // is.
        if (licenceDialog() != null) {
            click(licenceDialog(), AlertDialog.BUTTON_POSITIVE);
        }
        return main.get();
    }

    protected static AlertDialog licenceDialog() {
        // Goes through every dialog Robolectric recorded as shown and returns the first one still
        // showing that contains the licence text view, or null if none does.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.textViewLicense) != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    protected static void click(AlertDialog dialog, int which) {
        // The main looper is idled after the click, so work the click posted has run before the
        // caller checks the result.
        dialog.getButton(which).performClick();
        idle();
    }

    protected static void idle() {
        // The main looper is paused, so posted work such as spinner selection callbacks runs only
        // when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Mounted external storage, the storage permission, and /data/data/<package> as on a device. */
    protected void deviceStorage(boolean granted) throws Exception {
        // Reports external storage as mounted, so code that checks the storage state goes on to
        // use it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // granted picks whether the write-storage permission is granted or denied, so a test can
        // take either path.
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Makes ANDROID_DATA/data/<package> a symbolic link to the app's real data directory, so
        // code that builds that device path reaches the same files. Any existing link is deleted
        // first because createSymbolicLink fails on an existing path, and the parent folders are
        // created for the first call.
        Path link = Paths.get(System.getenv("ANDROID_DATA"), "data", app.getPackageName());
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, app.getDataDir().toPath());
    }

    protected static File backupFolder() {
        // Resolved against the external storage directory at call time, so it follows the storage
        // that the test has set up.
        return new File(Environment.getExternalStorageDirectory(), "My Work Clock/Backup/DB/");
    }

    protected static Date minutesAgo(long minutes) {
        // Cuts now down to whole minutes before going back: at 10:37:42, minutesAgo(10) gives
        // 10:27:00, so equal arguments within a minute give equal dates.
        return new Date((System.currentTimeMillis() / 60000 - minutes) * 60000);
    }

    protected TimeEntry insertPunch(Date start, Date end, int jobId, String note, boolean open) {
        PunchDatabase database = new PunchDatabase(app);
        try {
            // The returned entry is what the database insert gives back; tests read its entryId
            // and times from it.
            return database.insertPunch(new TimeEntry(0, start, end, note, jobId, 0, open));
        } finally {
            database.database.close();
        }
    }

    protected List<TimeEntry> punches() {
        PunchDatabase database = new PunchDatabase(app);
        try {
            // new Date(0) is the epoch, so every stored punch comes back, open ones included.
            return database.getPunchesSince(new Date(0));
        } finally {
            database.database.close();
        }
    }

    protected List<Project> projects() {
        PunchDatabase database = new PunchDatabase(app);
        try {
            // Copied into a new ArrayList so the caller may change the list after the connection
            // has closed.
            return new ArrayList<>(database.getAllProjects());
        } finally {
            database.database.close();
        }
    }

    protected void saveProject(Project project, boolean insert) {
        PunchDatabase database = new PunchDatabase(app);
        try {
            // An insert goes through the static insertProject on the raw database handle, an
            // update through the instance method; either way the connection is closed afterwards.
            if (insert) {
                PunchDatabase.insertProject(database.database, project);
            } else {
                database.updateProject(project);
            }
        } finally {
            database.database.close();
        }
    }
}
