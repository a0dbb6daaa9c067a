/*
 * Reads the user's date-format and 24-hour preferences and builds display and export
 * SimpleDateFormat objects from them. loadPreferences can be called again to rebuild every
 * formatter after the preferences change.
 */
package app.punch.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import sp.app.myWorkClock.R;

public class DateFormats {
    public String displayDateFormat;
    public String exportDateFormat;
    public String timeFormat;
    public SimpleDateFormat displayDateFormatter;
    public SimpleDateFormat timeFormatter;
    public SimpleDateFormat dateTimeFormatter;
    public SimpleDateFormat exportDateFormatter;
    public SimpleDateFormat exportDateTimeFormatter;

    public DateFormats(Context context) {
        loadPreferences(context);
    }

    public void loadPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        displayDateFormat = preferences.getString(context.getString(R.string.pref_display_date_format_key), "yyyy-MM-dd");
        // The default is 24-hour. When false, "h:mm a" with Locale.US formats 13:05 as "1:05 PM".
        boolean use24HourTime = preferences.getBoolean(context.getString(R.string.pref_use_24hour_format_key), true);
        timeFormat = use24HourTime ? "HH:mm" : "h:mm a";
        exportDateFormat = preferences.getString(context.getString(R.string.pref_export_date_format_key), "yyyy-MM-dd");

        // A fixed Locale.US keeps month names and AM/PM markers the same whatever the device
        // locale.
        displayDateFormatter = new SimpleDateFormat(displayDateFormat, Locale.US);
        timeFormatter = new SimpleDateFormat(timeFormat, Locale.US);
        // The display pattern is the date and time patterns joined by a space, for example
        // "yyyy-MM-dd HH:mm".
        dateTimeFormatter = new SimpleDateFormat(displayDateFormat + " " + timeFormat, Locale.US);
        exportDateFormatter = new SimpleDateFormat(exportDateFormat, Locale.US);
        // Export timestamps always use 24-hour time with seconds and ignore the time preference.
        exportDateTimeFormatter = new SimpleDateFormat(exportDateFormat + " HH:mm:ss", Locale.US);
    }

    public SimpleDateFormat getExportDateFormatter() {
        return exportDateFormatter;
    }
}
