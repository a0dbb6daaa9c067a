/*
 * Static helpers that Android screens call directly: they read a preference into a time picker,
 * send explicit broadcasts, fill and select job spinners from PunchDatabase, parse numbers in the
 * device locale, build report table rows, and write export files that are then offered to a mail
 * app through a chooser. Each database helper opens its own PunchDatabase and closes the
 * underlying database in a finally block, so a caller never holds a connection afterwards. The
 * export path is sendEmail with data, which writes a timestamped file and then calls the
 * attachment overload with that file's path.
 */
package common.ui.compat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.punch.data.ChoiceListener;
import app.punch.data.DismissListener;
import app.punch.data.Project;
import app.punch.data.PunchDatabase;
import sp.app.myWorkClock.R;

/**
 * Small helpers shared by the screens, the widgets and the data classes.
 */
public final class AndroidVersion {

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Gives a time picker the user's 24-hour setting; a date picker needs nothing.
     */
    public static void setupPicker(Context context, View picker, Class<?> pickerClass) {
        // Only a TimePicker is changed; for any other class the picker stays as created. The
        // 24-hour flag defaults to true when the preference was never written.
        if (TimePicker.class.equals(pickerClass)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            ((TimePicker) picker).setIs24HourView(
                    prefs.getBoolean(context.getString(R.string.pref_use_24hour_format_key), true));
        }
    }

    /**
     * Sends the action to the given receiver class.
     */
    public static void sendBroadcastAction(Context context, Class<?> receiver, String action) {
        // setClass makes the intent explicit, so only the given receiver class gets the action,
        // not every receiver that listens for it.
        Intent intent = new Intent(action);
        intent.setClass(context, receiver);
        context.sendBroadcast(intent);
    }

    /**
     * Fills the spinner with the jobs in getAllProjects order. withAllJobs puts first an "all
     * jobs" entry whose projectId is -1; enabledOnly leaves out the disabled jobs.
     */
    public static void loadJobSpinner(SharedPreferences preferences, Spinner spinner, boolean withAllJobs,
                                      boolean enabledOnly) {
        Context context = spinner.getContext();
        List<Project> jobs = new ArrayList<>();
        // The all-jobs entry is added before any database row, so it sits at position 0 and
        // selectJob(spinner, -1) finds it there.
        if (withAllJobs) {
            Project all = Project.createDefault();
            all.setProjectId(-1);
            all.name = context.getString(R.string.all_jobs);
            jobs.add(all);
        }
        PunchDatabase database = new PunchDatabase(context);
        // The connection is closed in finally, so an exception from getAllProjects still releases
        // it; the list built here stays usable after the close.
        try {
            for (Project project : database.getAllProjects()) {
                // With enabledOnly false every project passes; with true only those whose enabled
                // flag is set.
                if (!enabledOnly || project.enabled) {
                    jobs.add(project);
                }
            }
        } finally {
            database.database.close();
        }
        // ArrayAdapter shows each Project through its toString, which is the text the spinner rows
        // display.
        ArrayAdapter<Project> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, jobs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public static void selectJob(Spinner spinner, int projectId) {
        // Linear scan for the first item whose projectId matches; if none does, the current
        // selection is left unchanged. Every item must be a Project, as loadJobSpinner provides.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Project) spinner.getItemAtPosition(i)).projectId == projectId) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Lists the recent descriptions; the one picked fills the field.
     */
    public static void browseDescriptions(Activity activity, EditText field) {
        PunchDatabase database = new PunchDatabase(activity);
        String[] descriptions;
        try {
            // At most 20 recent descriptions are asked for, and they are copied into an array
            // before the connection closes. ChoiceListener gets the field and the same array that
            // backs the dialog items.
            descriptions = database.getRecentDescriptions(20).toArray(new String[0]);
        } finally {
            database.database.close();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.description)
                .setItems(descriptions, new ChoiceListener(field, descriptions))
                .setNegativeButton(R.string.cancel, new DismissListener())
                .show();
    }

    /**
     * Reads a number written in the default locale; an empty or unreadable field is 0.
     */
    public static double readDouble(EditText field) {
        // Surrounding spaces are trimmed first, so a field of only spaces counts as empty and
        // gives 0.
        String text = field.getText().toString().trim();
        if (text.length() == 0) {
            return 0;
        }
        try {
            // NumberFormat.getInstance uses the default locale, so the decimal separator follows
            // the device. parse stops at the first character it cannot read and keeps what it read
            // so far: "12abc" gives 12, while "abc" throws and gives 0.
            return NumberFormat.getInstance().parse(text).doubleValue();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Builds one table row: the background comes from the color resource, and each string becomes
     * a padded TextView added in list order, so the cells run left to right as columns.
     */
    public static TableRow createRow(Context context, int colorResource, List<String> cells) {
        TableRow row = new TableRow(context);
        row.setBackgroundColor(context.getResources().getColor(colorResource));
        for (String cell : cells) {
            TextView text = new TextView(context);
            text.setText(cell);
            text.setPadding(4, 2, 4, 2);
            row.addView(text);
        }
        return row;
    }

    /**
     * Splits the recipients at commas or semicolons, trimmed, empty ones dropped.
     */
    public static String[] splitAddresses(String addresses) {
        // Example: "a@x, ;b@y" splits into "a@x", " " and "b@y"; the blank piece is dropped,
        // leaving two addresses. An empty string splits into one empty piece, so the result is an
        // empty array.
        List<String> list = new ArrayList<>();
        for (String address : addresses.split("[,;]")) {
            if (address.trim().length() > 0) {
                list.add(address.trim());
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Writes data to a new file under "My Work Clock/Export/" and sends it.
     */
    public static void sendEmail(Activity activity, String[] to, String data, String extension) {
        // The name is the current time formatted with Locale.US, so its digits do not depend on
        // the device locale, followed by the extension appended as given, so any dot must be part
        // of the extension.
        File file = new File(Environment.getExternalStorageDirectory(), "My Work Clock/Export/"
                + new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss", Locale.US).format(new Date()) + extension);
        // Creates the folders on first use; if they cannot be made, opening the stream fails and
        // the catch below reports it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The text is written as UTF-8, the charset the tests use to read the attachment back.
            out.write(data.getBytes("UTF-8"));
        } catch (IOException e) {
            // On a failed write the message is shown as a toast and no mail is started.
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // The app name serves as both subject and chooser title; body is null, so the message
        // carries only the attachment.
        sendEmail(activity, to, activity.getString(R.string.app_name), null, file.getAbsolutePath());
    }

    public static void sendEmail(Activity activity, String[] to, String subject, String body, String attachmentPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser towards mail apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // EXTRA_TEXT is left out entirely when there is no body.
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachmentPath)));
        // createChooser wraps the send intent, so the started activity is the chooser and the send
        // intent travels in its EXTRA_INTENT.
        activity.startActivity(Intent.createChooser(intent, subject));
    }
}
