/*
 * Stores work time entries in a WorkTimes table and job settings in a Projects table of an SQLite
 * database, converting rows to and from TimeEntry and Project objects. The nested DatabaseHelper
 * builds the schema at version 3 on a fresh install, or migrates older files step by step, inside
 * a transaction. The constructor opens one writable connection that every instance method shares.
 * Query methods hand their cursor to readPunches or readProjects, which map each row and always
 * close the cursor. Each instance write method broadcasts a database-update action to the two
 * home-screen widget classes afterwards, so widgets can redraw.
 */
package app.punch.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import common.ui.compat.AndroidVersion;
import app.util.TimeFrameUtils;
import sp.app.myWorkClock.PreferencesActivity;
import sp.app.myWorkClock.R;
import sp.app.myWorkClock.Widget;
import sp.app.myWorkClock.Widget1x1;

/**
 * Timestamps are written with formatTimestamp, inherited from DatabaseBackup, and read back by
 * readPunches with the pattern yyyy-MM-dd HH:mm:ss, so the two formats have to agree.
 */
public class PunchDatabase extends DatabaseBackup {

    /**
     * Opens PunchClock.db at schema version 3; Android calls onCreate for a missing file and
     * onUpgrade for a file with a lower stored version.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Used to read string resources and default preferences while the schema is built or
         * migrated.
         */
        public Context context;

        public DatabaseHelper(Context context) {
            // Raising this version number needs a matching step in onUpgrade, since each step
            // there is chosen by comparing old and new versions.
            super(context, "PunchClock.db", null, 3);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // If createSchema throws, setTransactionSuccessful is skipped and endTransaction rolls
            // back both tables and the default project; the exception is only logged here, not
            // rethrown.
            db.beginTransaction();
            try {
                this.createSchema(db);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("DataHelper", e.toString());
            } finally {
                db.endTransaction();
            }
        }

        /**
         * WorkTimes has no primary key or autoincrement, so punch ids come from insertPunch. The
         * Projects definition repeats the one in upgradeProjectsTable and
         * createProjectsFromPreferences, and the three must keep the same column list and order.
         */
        public final void createSchema(SQLiteDatabase db) {
            //punchId 0:int; startTime 1:date; endTime 2:date; description 3:string; projectId 4:int; income 5:float; openRecord 6:int[0,1]
            String sql = "CREATE TABLE WorkTimes (punchId INTEGER, startTime DATETIME, endTime DATETIME, description TEXT, projectId INTEGER, income REAL, openRecord INTEGER)";
            db.execSQL(sql);
            String sql2 = "CREATE TABLE Projects (projectId INTEGER, name TEXT, state INTEGER, firstHourOfDay INTEGER, firstDayOfWeek INTEGER, firstDayOfMonth INTEGER, biWeekShift INTEGER, fourWeekShift INTEGER, overTimePeriod TEXT, hourlyCompensation REAL," +
                    " minutesBeforeOverTime1 REAL, hourlyCompensationOverTime1 REAL, minutesBeforeOverTime2 REAL, hourlyCompensationOverTime2 REAL, syncCalendar TEXT, roundMinutesType INTEGER, roundMinutesValue INTEGER)";
            db.execSQL(sql2);

            // The seeded project gets its name from a localized string resource; insertProject is
            // static so it can write through the database handle being created.
            Project p = Project.createDefault();
            p.name = context.getResources().getString(R.string.defaultS);
            PunchDatabase.insertProject(db, p);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Steps are cumulative: opening a version 1 file runs both, first creating Projects
            // from preferences and then rebuilding it. Any failure rolls the whole migration back
            // and is rethrown, so opening the database fails instead of leaving a half-migrated
            // schema.
            db.beginTransaction();
            try {
                // createProjectsFromPreferences issues a plain CREATE TABLE, so this path expects
                // no Projects table below version 2.
                if (oldVersion < 2 && newVersion >= 2)
                    this.createProjectsFromPreferences(db);
                // After a version 1 to 3 upgrade, the project just created from preferences is
                // copied here with syncCalendar NULL and both rounding columns 0.
                if (oldVersion < 3 && newVersion >= 3)
                    this.upgradeProjectsTable(db);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("DataHelper", e.toString());
                throw new RuntimeException("Failed to upgrade database: " + e.getMessage());
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Rebuilds Projects by copying into a new table and swapping names. Projects2 is dropped
         * first so that a leftover copy from an earlier rolled-back or interrupted run does not
         * make the CREATE fail.
         */
        public final void upgradeProjectsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS Projects2");
            String createSqlV3 = "CREATE TABLE Projects2 (projectId INTEGER, name TEXT, state INTEGER, firstHourOfDay INTEGER, firstDayOfWeek INTEGER, firstDayOfMonth INTEGER, biWeekShift INTEGER, fourWeekShift INTEGER, overTimePeriod TEXT, hourlyCompensation REAL," +
                    " minutesBeforeOverTime1 REAL, hourlyCompensationOverTime1 REAL, minutesBeforeOverTime2 REAL, hourlyCompensationOverTime2 REAL, syncCalendar TEXT, roundMinutesType INTEGER, roundMinutesValue INTEGER)";
            // The new table ends with the three columns syncCalendar, roundMinutesType and
            // roundMinutesValue.
            db.execSQL(createSqlV3);
            //copy old table
            String sql = "INSERT INTO Projects2 SELECT projectId, name, state, firstHourOfDay, firstDayOfWeek, firstDayOfMonth, biWeekShift, fourWeekShift, overTimePeriod, hourlyCompensation, minutesBeforeOverTime1, hourlyCompensationOverTime1, minutesBeforeOverTime2, " +
                    "hourlyCompensationOverTime2, NULL, 0, 0 FROM Projects";
            // INSERT ... SELECT matches columns by position, so this select list must follow the
            // Projects2 column order: the 14 copied columns, then NULL for the calendar and 0, 0
            // for rounding type and value.
            db.execSQL(sql);
            //exchange tables
            db.execSQL("DROP TABLE Projects");
            // Dropping the old table before the rename frees the name Projects; all of this runs
            // inside onUpgrade's transaction.
            db.execSQL("ALTER TABLE Projects2 RENAME TO Projects");
        }

        /**
         * Builds the first project from settings stored as strings in default SharedPreferences. A
         * non-numeric hour or day value throws NumberFormatException, which onUpgrade turns into a
         * failed open. A bad wage string falls back to the default wage instead.
         */
        public final void createProjectsFromPreferences(SQLiteDatabase db) {
            String sql2 = "CREATE TABLE Projects (projectId INTEGER, name TEXT, state INTEGER, firstHourOfDay INTEGER, firstDayOfWeek INTEGER, firstDayOfMonth INTEGER, biWeekShift INTEGER, fourWeekShift INTEGER, overTimePeriod TEXT, hourlyCompensation REAL," +
                    " minutesBeforeOverTime1 REAL, hourlyCompensationOverTime1 REAL, minutesBeforeOverTime2 REAL, hourlyCompensationOverTime2 REAL, syncCalendar TEXT, roundMinutesType INTEGER, roundMinutesValue INTEGER)";
            db.execSQL(sql2);


            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Missing preferences default to hour 0, day-of-week 2 and day-of-month 1, parsed from
            // these default strings.
            int firstHourOfDay = Integer.parseInt(preferences.getString(context.getResources().getString(R.string.pref_first_hour_of_day_key1), "0"));
            int firstDayOfWeek = Integer.parseInt(preferences.getString(context.getResources().getString(R.string.pref_first_day_of_week_key1), "2"));
            int firstDayOfMonth = Integer.parseInt(preferences.getString(context.getResources().getString(R.string.pref_first_day_of_month_key1), "1"));
            boolean biWeekly = preferences.getBoolean(context.getResources().getString(R.string.pref_shift_biweekly_time_key1), false);
            String defaultWage_value = preferences.getString(context.getResources().getString(R.string.pref_wage_per_hour_key1), Double.toString(PreferencesActivity.defaultWage));
            double defaultWage;
            try {
                defaultWage = Double.parseDouble(defaultWage_value);
            } catch (Exception e) {
                defaultWage = PreferencesActivity.defaultWage;
            }

            // The migrated project has id 0, is enabled, and uses a four-week shift of 0, a
            // monthly period, zero overtime thresholds and rates, no calendar and NearestValue
            // rounding of 0 minutes.
            PunchDatabase.insertProject(db, new Project(0, context.getResources().getString(R.string.defaultS), true, firstHourOfDay, firstDayOfWeek, firstDayOfMonth, biWeekly,
                    0, TimeFrameUtils.TimeFrame.Monthly, defaultWage, 0.0, 0.0, 0.0, 0.0, null, Project.Rounding.NearestValue, 0));

        }
    }

    /**
     * Used to send the widget broadcasts in notifyWidgets.
     */
    public Context context;
    /**
     * Single writable connection opened in the constructor and used by every instance query and
     * write.
     */
    public SQLiteDatabase database;
    /**
     * Tries to open the database up to five times: tries drops from 5 to 4 before the first
     * attempt and reaches 0 on the fifth, whose SQLiteException is rethrown. Failed attempts are
     * followed by a 50 ms sleep, four sleeps at most. An interrupt during the sleep is ignored and
     * the loop goes on.
     */
    public PunchDatabase(Context context) {
        SQLiteOpenHelper helper = new PunchDatabase.DatabaseHelper(context);
        this.context = context;
        int tries = 5;
        while (true) {
            try {
                tries--;
                database = helper.getWritableDatabase();
                return;
            } catch(SQLiteException x) {
                if(tries <= 0)
                    throw x;
                try {
                    Thread.sleep(50);
                } catch(InterruptedException y) { }
            }
        }
    }

    /**
     * Returns entries whose start lies in the half-open range from startTime inclusive to endTime
     * exclusive, newest first; end times are not checked, so an entry may run past endTime.
     */
    public ArrayList<TimeEntry> getPunchesBetween(final Date startTime, final Date endTime) {
        //"WorkTimes" : punchId 0:int; startTime 1:date; endTime 2:date; description 3:string; projectId 4:int; income 5:float; openRecord 6:int[0,1]
        String[] columns_worktime = new String[] {
                "punchId",      "startTime",    "endTime",      "description",  "projectId",    "income",   "openRecord"    };
        // Bounds are bound as formatted strings, so the comparison runs on the stored text of
        // startTime.
        Cursor cursor = database.query("WorkTimes",
                columns_worktime,
                "(startTime >= ?)AND(startTime < ?)",
                new String[] { formatTimestamp(startTime), formatTimestamp(endTime) },
                null, null, "startTime DESC");
        return PunchDatabase.readPunches(cursor);
    }

    /**
     * Removes every row with this id; an unknown id deletes nothing, but widgets are still
     * notified.
     */
    public void deletePunch(final int punchId){
        String sql = "DELETE FROM WorkTimes WHERE punchId = ?";
        database.execSQL(sql, new Object[] { punchId });

        notifyWidgets();
    }

    /**
     * Same as getPunchesBetween with no upper bound on the start time.
     */
    public ArrayList<TimeEntry> getPunchesSince(final Date startTime){
        String[] columns_worktime = new String[] {
                "punchId",      "startTime",    "endTime",      "description",  "projectId",    "income",   "openRecord"    };
        Cursor cursor = database.query("WorkTimes",
                columns_worktime,
                "(startTime >= ?)",
                new String[] { formatTimestamp(startTime)},
                null, null, "startTime DESC");
        return PunchDatabase.readPunches(cursor);

    }
    /**
     * Called after each instance write; insertProject is static and has no context, so it sends
     * nothing.
     */
    public final void notifyWidgets(){
        AndroidVersion.sendBroadcastAction(context, Widget.class, "sp.app.myWorkClock.DATABASE_UPDATE");
        AndroidVersion.sendBroadcastAction(context, Widget1x1.class, "sp.app.myWorkClock.DATABASE_UPDATE");
    }

    /**
     * Sorted by name, ignoring case. readProjects looks up each of these column names, so the list
     * must stay complete when columns are added.
     */
    public ArrayList<Project> getAllProjects(){
        String[] columns_projects = new String[] {
                "projectId",     "name",     "state",     "firstHourOfDay",   "firstDayOfWeek",   "firstDayOfMonth",  "biWeekShift",  "fourWeekShift",    "overTimePeriod",
                "hourlyCompensation", "minutesBeforeOverTime1",   "hourlyCompensationOverTime1",   "minutesBeforeOverTime2",
                "hourlyCompensationOverTime2",
                "syncCalendar",
                "roundMinutesType", "roundMinutesValue"
        };
        Cursor cursor = database.query("Projects",
                columns_projects,
                null, null, null, null, "name COLLATE NOCASE");
        return PunchDatabase.readProjects(cursor);
    }
    
    /**
     * The id is formatted with integerFormat for the selection argument. Returns null when no row
     * matches, and the lowest-ordered match if ids repeat.
     */
    public Project getProject(final int projectId){
        String[] columns_projects = new String[] {
                "projectId",     "name",     "state",     "firstHourOfDay",   "firstDayOfWeek",   "firstDayOfMonth",  "biWeekShift",  "fourWeekShift",    "overTimePeriod",
                "hourlyCompensation", "minutesBeforeOverTime1",   "hourlyCompensationOverTime1",   "minutesBeforeOverTime2",
                "hourlyCompensationOverTime2",
                "syncCalendar",
                "roundMinutesType", "roundMinutesValue"
        };
        Cursor cursor = database.query("Projects",
                columns_projects,
                "(projectId = ?)",
                new String[] { integerFormat.format(projectId) },
                null, null, "projectId");
        ArrayList<Project> projects = PunchDatabase.readProjects(cursor);
        if (projects.size() == 0) return null;
        return projects.get(0);
    }
    /**
     * Keys each project by projectId; when two rows share an id, the one later in name order
     * replaces the earlier one.
     */
    public SparseArray<Project> getProjectsById(){
        SparseArray<Project> projectsSparseArray = new SparseArray<>();
        for (Project p : getAllProjects()) {
            projectsSparseArray.put(p.projectId,p);
        }
        return projectsSparseArray;
    }

    /**
     * Returns null for an unknown id; if the id occurs more than once, the row with the latest
     * start wins.
     */
    public TimeEntry getPunch(final int punchId) {
        //"WorkTimes" : punchId 0:int; startTime 1:date; endTime 2:date; description 3:string; projectId 4:int; income 5:float; openRecord 6:int[0,1]
        String[] columns_worktime = new String[] {
                "punchId",      "startTime",    "endTime",      "description",  "projectId",    "income",   "openRecord"    };
        Cursor cursor = database.query("WorkTimes",
                columns_worktime,
                "(punchId = ?)",
                new String[] { integerFormat.format(punchId) },
                null, null, "startTime DESC");

        ArrayList<TimeEntry> punches = PunchDatabase.readPunches(cursor);
        if (punches.size() == 0) return null;
        return punches.get(0);
    }
    /**
     * Returns the latest-starting row with openRecord 1, a column written from TimeEntry.open.
     * Null when there is none.
     */
    public TimeEntry getOpenPunch(){
        String[] columns_worktime = new String[] {
                "punchId",      "startTime",  "endTime",      "description",  "projectId",    "income",     "openRecord"    };
        Cursor cursor = database.query("WorkTimes",
                columns_worktime,
                "(openRecord = 1)",
                null,
                null, null, "startTime DESC");

        ArrayList<TimeEntry> punches = PunchDatabase.readPunches(cursor);
        if (punches.size() == 0) return null;
        return punches.get(0);
    }
    /**
     * The projectId is taken from the object, not generated, so callers must choose an unused id.
     * Widgets are not notified, which lets DatabaseHelper call this while the schema is still
     * being built.
     */
    public static void insertProject(SQLiteDatabase database, Project project) {
        ContentValues values = new ContentValues();
        values.put("projectId", project.projectId);
        values.put("name", project.name);
        values.put("state", project.enabled ? 1 : 0);
        values.put("firstHourOfDay", project.firstHourOfDay);
        values.put("firstDayOfWeek", project.firstDayOfWeek);
        values.put("firstDayOfMonth", project.firstDayOfMonth);
        values.put("biWeekShift", project.biWeekShift);
        values.put("fourWeekShift", project.fourWeekShift);
        // Stored as the enum constant name; readProjects restores it with valueOf, so renaming a
        // TimeFrame constant breaks reading existing rows.
        values.put("overTimePeriod", project.payPeriod.name());
        values.put("hourlyCompensation", project.rate);
        values.put("minutesBeforeOverTime1", project.minutesBeforeOvertime1);
        values.put("hourlyCompensationOverTime1", project.overtimeRate1);
        values.put("minutesBeforeOverTime2", project.minutesBeforeOvertime2);
        values.put("hourlyCompensationOverTime2", project.overtimeRate2);
        values.put("syncCalendar", project.calendarId);
        // readProjects decodes 1 as RoundDown, 2 as RoundUp and any other code as NearestValue, so
        // stored codes round-trip only if getRoundingCode uses the same numbers.
        values.put("roundMinutesType", project.getRoundingCode());
        values.put("roundMinutesValue", project.roundingMinutes);
        database.insert("Projects", null, values);
    }

    /**
     * Overwrites every column except projectId for the row keyed by projectId; an unknown id
     * changes nothing.
     */
    public void updateProject(Project project) {
        SQLiteStatement statement = database.compileStatement(
                "UPDATE Projects " +
                        "SET name = ?, state = ?, firstHourOfDay = ?, firstDayOfWeek = ?, firstDayOfMonth = ?, biWeekShift = ?, fourWeekShift = ?, overTimePeriod = ?, hourlyCompensation = ?, " +
                        "minutesBeforeOverTime1 = ?, hourlyCompensationOverTime1 = ?, minutesBeforeOverTime2 = ?, hourlyCompensationOverTime2 = ?, syncCalendar = ?, roundMinutesType = ?, roundMinutesValue = ? " +
                        "WHERE projectId = ?");
        // Placeholders are 1-based and bound in order with index++, so the binds must follow the
        // SQL exactly: 16 SET values, then projectId as the 17th for the WHERE clause.
        int index = 1;
        statement.bindString(index++, project.name);
        statement.bindLong(index++, project.enabled ? 1 : 0);
        statement.bindLong(index++, project.firstHourOfDay);
        statement.bindLong(index++, project.firstDayOfWeek);
        statement.bindLong(index++, project.firstDayOfMonth);
        // biWeekShift is stored as 1 or 0, and readProjects treats only 1 as true.
        statement.bindLong(index++, project.biWeekShift?1:0);
        statement.bindLong(index++, project.fourWeekShift);
        statement.bindString(index++, project.payPeriod.name());
        statement.bindDouble(index++, project.rate);

        statement.bindDouble(index++, project.minutesBeforeOvertime1);
        statement.bindDouble(index++, project.overtimeRate1);
        statement.bindDouble(index++, project.minutesBeforeOvertime2);
        statement.bindDouble(index++, project.overtimeRate2);
        // bindString rejects null, so a missing calendar is bound as SQL NULL; index still
        // advances in both branches.
        if(project.calendarId != null) statement.bindString(index++, project.calendarId);
        else statement.bindNull(index++);

        statement.bindLong(index++, project.getRoundingCode());
        statement.bindLong(index++, project.roundingMinutes);

        // Last placeholder, used by the WHERE clause.
        statement.bindLong(index++, project.projectId);

        statement.executeInsert();
        // The compiled statement is closed before the broadcast so its resources are released even
        // though widgets are notified afterwards.
        statement.close();
        notifyWidgets();
    }
    /**
     * Every column is overwritten, keyed by entryId. A null note is stored as NULL, since
     * bindString rejects null.
     */
    public void updatePunch(TimeEntry punch) {
        SQLiteStatement statement = database.compileStatement(
                "UPDATE WorkTimes " +
                        "SET startTime = ?, endTime = ?, description = ?, projectId = ?, income = ?, " +
                        "openRecord = ? " +
                        "WHERE punchId = ?");
        statement.bindString(1, formatTimestamp(punch.start));
        statement.bindString(2, formatTimestamp(punch.end));
        if (punch.note != null) statement.bindString(3, punch.note);
        else statement.bindNull(3);
        statement.bindLong(4,punch.jobId);
        statement.bindDouble(5, punch.pay);
        // Stored as 1 for open and 0 otherwise; getOpenPunch selects rows where this column equals
        // 1.
        statement.bindLong(6, punch.open?1:0);
        statement.bindLong(7, punch.entryId);

        statement.executeInsert();
        statement.close();
        notifyWidgets();
    }

    /**
     * Assigns the next id as one more than the largest stored punchId, e.g. ids 3 and 7 present
     * give 8; the value 1 is used if the query yields no row. The given entry is changed in place
     * and returned.
     */
    public TimeEntry insertPunch(TimeEntry entry) {
        int punchId=1;
        Cursor cursor = database.query("WorkTimes", new String[] { "MAX(punchId) as  maxPunchId" }, null,null, null, null, null);
        try {
            if (cursor.moveToNext()) {
                punchId = 1+cursor.getInt(0);
            }
        } finally {
            // A failure while closing is ignored, so it cannot hide the id that was already read.
            try { cursor.close(); } catch(Exception x) { }
        }
        ContentValues values = new ContentValues();

        values.put("punchId", punchId);
        values.put("startTime", formatTimestamp(entry.start));
        values.put("endTime", formatTimestamp(entry.end));
        values.put("description", entry.note);
        values.put("projectId", entry.jobId);
        values.put("income", entry.pay);
        values.put("openRecord", entry.open?1:0);
        database.insert("WorkTimes", null, values);

        // The caller's object receives the new id, so later updatePunch or deletePunch calls can
        // find the row.
        entry.entryId=punchId;
        notifyWidgets();
        return entry;
    }

    /**
     * Column positions are looked up once by name, and each row becomes one Project. The cursor is
     * closed in every case, so callers must not use it afterwards. An overTimePeriod that is not a
     * TimeFrame constant name makes valueOf throw, and the exception propagates after the cursor
     * is closed.
     */
    public static ArrayList<Project> readProjects(Cursor cursor) {
        try {
            final int iProjectId = cursor.getColumnIndex("projectId");
            final int iName = cursor.getColumnIndex("name");
            final int iState = cursor.getColumnIndex("state");
            final int iFirstHourOfDay = cursor.getColumnIndex("firstHourOfDay");
            final int iFirstDayOfWeek = cursor.getColumnIndex("firstDayOfWeek");
            final int iFirstDayOfMonth = cursor.getColumnIndex("firstDayOfMonth");
            final int iBiWeekShift = cursor.getColumnIndex("biWeekShift");
            final int iFourWeekShift = cursor.getColumnIndex("fourWeekShift");
            final int iOverTimePeriod = cursor.getColumnIndex("overTimePeriod");

            final int iHourlyCompensation = cursor.getColumnIndex("hourlyCompensation");
            final int iMinutesBeforeOverTime1 = cursor.getColumnIndex("minutesBeforeOverTime1");
            final int iHourlyCompensationOverTime1 = cursor.getColumnIndex("hourlyCompensationOverTime1");
            final int iMinutesBeforeOverTime2 = cursor.getColumnIndex("minutesBeforeOverTime2");
            final int iHourlyCompensationOverTime2 = cursor.getColumnIndex("hourlyCompensationOverTime2");
            final int iCalendarName = cursor.getColumnIndex("syncCalendar");
            final int iRoundingType = cursor.getColumnIndex("roundMinutesType");
            final int iRoundingValue = cursor.getColumnIndex("roundMinutesValue");
            ArrayList<Project> projects = new ArrayList<>();
            Project p;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(iProjectId);
                String name = cursor.getString(iName);
                boolean enabled = cursor.getInt(iState) == 1;
                int firstHourOfDay = cursor.getInt(iFirstHourOfDay);
                int firstDayOfWeek = cursor.getInt(iFirstDayOfWeek);
                int firstDayOfMonth = cursor.getInt(iFirstDayOfMonth);
                // Only the value 1 counts as true, matching the 1 or 0 that updateProject writes.
                boolean biShift = cursor.getInt(iBiWeekShift) == 1;
                int fourShift = cursor.getInt(iFourWeekShift);
                TimeFrameUtils.TimeFrame payPeriod = TimeFrameUtils.TimeFrame.valueOf(cursor.getString(iOverTimePeriod));
                double hourlyCompensation = cursor.getDouble(iHourlyCompensation);
                double minutesBeforeOverTime1 = cursor.getDouble(iMinutesBeforeOverTime1);
                double hourlyCompensationOverTime1 = cursor.getDouble(iHourlyCompensationOverTime1);
                double minutesBeforeOverTime2 = cursor.getDouble(iMinutesBeforeOverTime2);
                double hourlyCompensationOverTime2 = cursor.getDouble(iHourlyCompensationOverTime2);
                String calendar = cursor.getString(iCalendarName);
                int roundingType = cursor.getInt(iRoundingType);
                Project.Rounding rounding;
                // Codes map as 1 to RoundDown and 2 to RoundUp; 0 or any unknown code falls back
                // to NearestValue, e.g. 7 reads as NearestValue.
                if(roundingType==1) rounding = Project.Rounding.RoundDown;
                else if(roundingType==2) rounding = Project.Rounding.RoundUp;
                else rounding = Project.Rounding.NearestValue;
                int roundingValue = cursor.getInt(iRoundingValue);
                p = new Project(id, name, enabled, firstHourOfDay, firstDayOfWeek, firstDayOfMonth,
                        biShift, fourShift, payPeriod, hourlyCompensation, minutesBeforeOverTime1, hourlyCompensationOverTime1,
                        minutesBeforeOverTime2, hourlyCompensationOverTime2, calendar, rounding, roundingValue);
                projects.add(p);
            }
            return projects;
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps each row to a TimeEntry and always closes the cursor. A row whose start or end text
     * does not parse is logged and skipped, so the list can be shorter than the row count while
     * the remaining rows keep their order.
     */
    public static ArrayList<TimeEntry> readPunches(Cursor cursor) {
        try {
            final int iPunchId = cursor.getColumnIndex("punchId");
            final int iStartTime = cursor.getColumnIndex("startTime");
            final int iEndTime = cursor.getColumnIndex("endTime");
            final int iDescription = cursor.getColumnIndex("description");
            final int iProjectId = cursor.getColumnIndex("projectId");
            final int iIncome = cursor.getColumnIndex("income");
            final int iOpenRecord = cursor.getColumnIndex("openRecord");

            ArrayList<TimeEntry> punches = new ArrayList<>();
            while (cursor.moveToNext()) {
                try {
                    int id = cursor.getInt(iPunchId);
                    // The pattern and US locale must match what formatTimestamp writes, or every
                    // row fails to parse and is dropped.
                    Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(cursor.getString(iStartTime));
                    Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(cursor.getString(iEndTime));
                    String note = cursor.getString(iDescription);
                    int projectId = cursor.getInt(iProjectId);
                    double income = cursor.getDouble(iIncome);
                    // Only the value 1 marks an open entry.
                    boolean open = cursor.getInt(iOpenRecord) == 1;
                    punches.add(new TimeEntry(id, start, end, note, projectId, income, open));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return punches;
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Walks entries newest first and collects distinct, non-empty descriptions until limit is
     * reached. For example, descriptions A, empty, B, A, C with limit 2 give [A, B]. A limit of 0
     * or less returns an empty list.
     */
    public ArrayList<String> getRecentDescriptions(int limit){
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = database.query("WorkTimes", new String[] { "description"}, null,null, null, null, "startTime DESC");
        try {
            int description = cursor.getColumnIndex("description");
            // moveToNext runs before the size check, so the cursor moves one row further before
            // the loop stops; the cursor is closed in the finally block.
            while(cursor.moveToNext() && list.size()<limit){
                String text = cursor.getString(description);
                if(text!=null && text.length()!=0 && !list.contains(text))list.add(text);
            }
            return list;
        } finally {
            try { cursor.close(); } catch(Exception x) { }
        }
    }


    /**
     * Shared by getProject and getPunch to format ids; e.g. 12345 becomes "12345" rather than
     * "12,345".
     */
    public static NumberFormat integerFormat;
    static {
        // Grouping is off and the locale fixed so ids format as plain ASCII digits in query
        // arguments.
        integerFormat = NumberFormat.getIntegerInstance(Locale.US);
        integerFormat.setGroupingUsed(false);
    }
}
