/*
 * Reaches the device calendar content provider. It picks the authority by SDK level and builds the
 * events and calendars URIs once, when the class loads. It lists calendars and inserts events
 * built by CalendarEvent. Every member is static, so the only state is those two URIs.
 */
package app.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;

import common.ui.compat.AndroidVersion;

public class CalendarProvider {
    public static Uri eventsUri;
    public static Uri calendarsUri;

    public static void openCalendarView(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens whatever activity handles a view of the calendar's time URI; nothing here handles
        // the case where no activity does.
        intent.setData(Uri.parse(getBaseUri() + "/time"));
        context.startActivity(intent);
    }

    public static String getBaseUri() {
        // Devices below FROYO (API 8) use the older calendar authority.
        if(AndroidVersion.getSdkVersion() < Build.VERSION_CODES.FROYO) {
            return "content://calendar";
        } else {
            return "content://com.android.calendar";
        }
    }

    static {
        // Built once at class load, so both URIs keep the authority chosen then.
        eventsUri = Uri.parse(getBaseUri() + "/events");
        calendarsUri = Uri.parse(getBaseUri() + "/calendars");
    }

    /**
     * Returns an empty list when the provider has no calendar rows or gives no cursor. Ids are read
     * as strings.
     */
    public static ArrayList<CalendarInfo> listCalendars(Context context) {
        String[] projection = new String[] {
            "_id",
            "name"
        };
        ArrayList<CalendarInfo> calendars = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(calendarsUri, projection, null, null, null);
        try {
            // When moveToFirst returns false there are no rows, and the list stays empty.
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex("name");
                int idIndex = cursor.getColumnIndex("_id");

                do {
                    String name = cursor.getString(nameIndex);
                    String id = cursor.getString(idIndex);

                    calendars.add(new CalendarInfo(id, name));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return calendars;
    }

    public static void insertEvent(Context context, CalendarEvent event) {
        ContentValues cv = event.toContentValues();
        // toContentValues always puts event_id, even when it is null, so it is removed here to
        // keep it out of the inserted row.
        if(cv.containsKey("event_id")) {
            cv.remove("event_id");
        }
        ContentResolver cr = context.getContentResolver();
        // The URI returned for the new row is not kept.
        cr.insert(eventsUri, cv);
    }
}
